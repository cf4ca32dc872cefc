/*
 * Builds a read-only view of a supplier's quotes from earlier rounds, with one collapsible panel
 * per history row. preOpenForm loads the bid-open record, gathers the history and stores it as a
 * JSON string in the custom parameters, together with the project's bid type and rate-bidding
 * flag. loadCustomControlMetas parses that string to add the panels under the content control.
 * afterBindData parses it again and opens a bid_quote_details_entry form inside each panel. Both
 * later steps depend on the parameters preOpenForm sets, and panel keys and target keys are built
 * the same way so that each form lands in its own panel.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuoteDetailsViewEdit extends AbstractFormPlugin {
    /**
     * Prefix of each round panel's key. createFlexAp and showHis both build
     * quote_<section>_<round> from it, e.g. quote_Lot1_2, and the two must agree for a form to
     * find its container.
     */
    private static final String FLEX_KEY = "quote_";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String serviceAppId = showParameter.getServiceAppId();
        // supplierid must arrive as a numeric String: the cast throws ClassCastException for any
        // other type, and parseLong throws on non-digits.
        Object  supplierId = Long.parseLong((String) showParameter.getCustomParam("supplierid"));
        Object sectionName = showParameter.getCustomParam("sectionName");
        Object bidOpenId = showParameter.getCustomParam("bidOpenId");
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, serviceAppId + "_bidopen");
        Long bidpublishid = bidOpen.getLong("bidpublishid");
        Object bidProjectId = bidOpen.getDynamicObject("bidproject").getPkValue();
        // Rounds are compared against the highest round the supplier has under this bid-open's
        // publish id, not against the project as a whole.
        List<TenderHisEntity> tenderHisList = getOnlineTenHis(serviceAppId, bidProjectId, supplierId, sectionName, bidpublishid);
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
                showParameter.getServiceAppId() + "_project", "bidtype, isratebidding");
        showParameter.setCustomParam("bidType", bidProject.get("bidtype"));
        showParameter.setCustomParam("isratebidding", bidProject.get("isratebidding"));
        showParameter.setCustomParam("tenderHisList", JSON.toJSONString(tenderHisList));
    }

    /**
     * Loads the supplier's online bid headers below the current round, then the ids of their
     * detail rows in the given section, then the full detail records. It groups the details by
     * header and emits one entry per detail, paired with its header's round. Headers with no
     * detail in the section contribute nothing.
     */
    public List<TenderHisEntity> getOnlineTenHis(Object serviceAppId, Object bidProjectId, Object supplierId, Object sectionName, Long bidpublishid) {
        Integer curRounds = getCurRounds(serviceAppId, supplierId, bidpublishid);
        List<TenderHisEntity> tenderHisList = new ArrayList<>();
        QFilter qFilter = new QFilter("bidproject", "=", bidProjectId);
        qFilter.and("supplier", "=", supplierId);
        qFilter.and("billstatus", "=", "XX");
        // Strict less-than keeps only earlier rounds: if the current round is 3, bids from rounds
        // 1 and 2 are listed. When getCurRounds returns 0, this matches only negative round
        // numbers.
        qFilter.and("rounds", "<", curRounds);
        String formId = "ten_online_bid";
        String detailFormId = "ten_online_bid_detail";
        // Service app rebm reads the resp_ forms and every other app reads the ten_ forms;
        // getCurRounds makes the same choice.
        if("rebm".equals(serviceAppId)){
            formId = "resp_online_bid";
            detailFormId = "resp_online_bid_detail";
        }
        DynamicObject[] onlineBidArr = BusinessDataServiceHelper.load(formId, "supplier, rounds, sectionname", qFilter.toArray());
        Object[] onlineBidIdArr = Arrays.stream(onlineBidArr).map(DataEntityBase::getPkValue).toArray();
        qFilter = new QFilter("onlinebidid", "in", onlineBidIdArr);
        qFilter.and("sectionname", "=", sectionName);
        // This query asks only for onlinebidid; its result serves to collect the ids for the full
        // reload on the next lines.
        DynamicObject[] detailArr = BusinessDataServiceHelper.load(detailFormId, "onlinebidid", qFilter.toArray());
        Object[] detailIdArr = Arrays.stream(detailArr).map(DataEntityBase::getPkValue).toArray();
        detailArr = BusinessDataServiceHelper.load(detailIdArr, EntityMetadataCache.getDataEntityType(detailFormId));
        // Keys are header primary keys read through onlinebidid, so looking up each header's id
        // below finds that header's details.
        Map<Long, List<DynamicObject>> detailMap = Arrays.stream(detailArr).collect(Collectors.groupingBy(detail -> {
            return detail.getLong("onlinebidid");
        }));
        Arrays.stream(onlineBidArr).forEach(onlineBid -> {
            List<DynamicObject> detailList = detailMap.get(onlineBid.getLong("id"));
            if (detailList == null || detailList.isEmpty()) {
                return;
            }
            detailList.forEach(detail -> {
                TenderHisEntity tenderHis = new TenderHisEntity();
                tenderHis.setSupplierId(onlineBid.getLong("id"));
                tenderHis.setSectionName(detail.getString("sectionname"));
                tenderHis.setRounds(onlineBid.getInt("rounds"));
                tenderHis.setOnlineDetailId(detail.getLong("id"));
                tenderHisList.add(tenderHis);
            });
        });
        return tenderHisList;
    }


    /**
     * Returns the largest rounds value among the supplier's online bids under the given publish
     * id, or 0 when there are none; e.g. rounds 1, 2 and 3 give 3.
     */
    public Integer getCurRounds(Object serviceAppId, Object supplierId, Long bidpublishid) {
        Integer curRounds = 0;
        QFilter qFilter = new QFilter("supplier", "=", supplierId);
        qFilter.and("bidpublishid", "=", bidpublishid);
        String formId = "ten_online_bid";
        if("rebm".equals(serviceAppId)){
            formId = "resp_online_bid";
        }
        DynamicObject[] onlineBidArr = BusinessDataServiceHelper.load(formId, "supplier, rounds", qFilter.toArray());
        if(onlineBidArr.length > 0){
            // get() cannot fail here because the array was checked to be non-empty.
            curRounds = Arrays.stream(onlineBidArr).max(Comparator.comparingInt(onlineBid -> {
                return onlineBid.getInt("rounds");
            })).map(onlineBid -> onlineBid.getInt("rounds")).get();
        }
        return curRounds;
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String tenderHisStr = (String) showParameter.getCustomParam("tenderHisList");
        List<TenderHisEntity> tenderHisList = JSONArray.parseArray(tenderHisStr, TenderHisEntity.class);

        // Sorting by round orders the panels from earliest to latest; comparingInt unboxes rounds,
        // so a null round would throw.
        tenderHisList = tenderHisList.stream().sorted(Comparator.comparingInt(TenderHisEntity::getRounds)).collect(Collectors.toList());

        FlexPanelAp flexAp  = createFlexAp(tenderHisList);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "content");
        // Only the child items of the generated panel are used, placed under the existing control
        // keyed content; the details_flex wrapper itself is not added.
        mapHead.put("items", flexAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    protected FlexPanelAp createFlexAp(List<TenderHisEntity> tenderHisList) {
        FlexPanelAp headAp = new FlexPanelAp();
        headAp.setKey("details_flex");
        for (int i = 0; i < tenderHisList.size(); i++) {
            TenderHisEntity tenderHis = tenderHisList.get(i);
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setKey(FLEX_KEY + tenderHis.getSectionName() + "_" + tenderHis.getRounds());
            String str = String.format(ResManager.loadKDString("第%s轮报价明细", "QuoteDetailsViewEdit_1", "scm-bid-formplugin", new Object[0]), tenderHis.getRounds());
            flexPanelAp.setName(new LocaleString(str));
            flexPanelAp.setCollapsible(true);
            flexPanelAp.setGrow(0);
            headAp.getItems().add(flexPanelAp);
        }
        return headAp;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast unboxes the flag, so it must be present and Boolean; preOpenForm copies it from
        // the project's isratebidding field.
        boolean isratebidding = (boolean)formShowParameter.getCustomParam("isratebidding");
        String bidType = (String)formShowParameter.getCustomParam("bidType");
        String tenderHisStr = (String) formShowParameter.getCustomParam("tenderHisList");
        // The list is parsed again unsorted, which is harmless because each form targets its own
        // panel by key.
        List<TenderHisEntity> tenderHisList = JSONArray.parseArray(tenderHisStr, TenderHisEntity.class);
        tenderHisList.forEach(item -> {
            showHis(item, isratebidding, bidType);
        });
    }

    /**
     * Opens the read-only entry form in the panel whose key matches this row's section and round,
     * passing the row as JSON together with the two project flags.
     */
    public void showHis(TenderHisEntity tenderHisEntity, boolean isratebidding, String bidType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bid_quote_details_entry");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_KEY + tenderHisEntity.getSectionName() + "_" + tenderHisEntity.getRounds());
        showParameter.setCustomParam("tenderHisEntity", JSON.toJSONString(tenderHisEntity));
        showParameter.setCustomParam("isratebidding", isratebidding);
        showParameter.setCustomParam("bidType", bidType);
        this.getView().showForm(showParameter);
    }
}
