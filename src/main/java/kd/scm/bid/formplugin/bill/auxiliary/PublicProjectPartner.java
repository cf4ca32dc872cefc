/*
 * A bill form plug-in that keeps a project partner user on each supplier row under each bid
 * section of a publish bill. When a new bill is re-published from an earlier one, beforeBindData
 * copies the partners across by supplier pk. When a partner cell changes, the chosen user's pk is
 * stored in the page cache under "PARTNER_<supplier pk>", or "0" once a removal is confirmed.
 * updateEntity later reads those keys to rewrite partner, contact name and phone on every matching
 * row. Each refresh ends by setting the editability of tenderstrategy for the selected section.
 */
package kd.scm.bid.formplugin.bill.auxiliary;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 公告中项目合伙人
 *
 */
public class PublicProjectPartner extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Key of the bid section entry grid; its first selected row decides which section's supplier
     * rows setTenderStrategyEditable touches.
     */
    public static final String PAR_BID_SECTION = "bidsection";
    public static final String SUPPLIER_ENTRY = "supplierentry";
    /**
     * Prefix of page-cache keys "PARTNER_<supplier pk>", each holding the pending partner user pk
     * for that supplier, or "0" for a confirmed removal.
     */
    public static final String PAGE_CACHE_PRIX = "PARTNER";


    /**
     * Listens for row clicks on the bid section grid, so switching sections runs entryRowClick and
     * then updateEntity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid fakeSectionGrid = (EntryGrid)this.getView().getControl(PAR_BID_SECTION);
        fakeSectionGrid.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String sourId = this.getModel().getDataEntity(true).get("sourcepublish").toString();
        Object sourcePublishId = this.getView().getFormShowParameter().getCustomParam("sourcePublishId");
        String operateStatus = this.getView().getFormShowParameter().getStatus().name();
        // Partners are copied only when the form opens as ADDNEW, a sourcePublishId parameter is
        // present, and the bill's sourcepublish value is not "0".
        if(sourcePublishId != null 	&& operateStatus.equals("ADDNEW") && !sourId.equals("0")){
            sourcePublishId = this.getView().getFormShowParameter().getCustomParam("sourcePublishId");

            DynamicObject bidProject = this.getModel().getDataEntity(true).getDynamicObject("bidproject");

            // The part of the bid project's entitytypeid before the first underscore is used as
            // the app prefix. For example, a type id "a_b" gives "a", and the source bill is then
            // loaded from entity "a_bidpublish".
            String appID = bidProject.getString("entitytypeid").split("_")[0];

            if(sourcePublishId != null)
                firstSetRepublicPartner(Long.parseLong(sourcePublishId.toString()),appID);
        }
    }

    /**
     * 重新发标的时候，需要将项目合伙人从原采购公告中带过来
     * @param prvPublicLong
     * @param appId
     */
    public void firstSetRepublicPartner(Long prvPublicLong,String appId){
        /**
         * 查询原采购公告中项目合伙人
         */
        DynamicObject oldPublic = BusinessDataServiceHelper.loadSingle(
                prvPublicLong, appId+"_bidpublish");

        // Maps each supplier pk to its partner in the source publish. If a supplier appears in
        // several sections, the row read last wins, because a later put replaces an earlier one.
        Map<String, DynamicObject> supplierMap = new HashMap<String, DynamicObject>();

        DynamicObjectCollection bidsections = oldPublic.getDynamicObjectCollection("bidsection");

        Iterator<DynamicObject> bidIterator = bidsections.iterator();
        while(bidIterator.hasNext()){
            DynamicObject bidSectionNext = bidIterator.next();
            DynamicObjectCollection supplierentry = bidSectionNext.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> entryIterator = supplierentry.iterator();
            while(entryIterator.hasNext()){
                DynamicObject entryNext = entryIterator.next();
                String supplier = entryNext.getDynamicObject("supplier").getPkValue().toString();
                DynamicObject partner = entryNext.getDynamicObject("projectpartner");
                supplierMap.put(supplier, partner);
            }
        }

        // Second pass over the current bill. Every supplier row gets the mapped partner, or null
        // when the supplier was absent from the source. Contact name and phone are left as they
        // are.
        bidsections = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
        bidIterator = bidsections.iterator();
        while(bidIterator.hasNext()){
            DynamicObject bidSectionNext = bidIterator.next();
            DynamicObjectCollection supplierentry = bidSectionNext.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> entryIterator = supplierentry.iterator();
            while(entryIterator.hasNext()){
                DynamicObject entryNext = entryIterator.next();
                String supplier = entryNext.getDynamicObject("supplier").getPkValue().toString();
                DynamicObject object = supplierMap.get(supplier);
                entryNext.set("projectpartner", object);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        if (!field.equals("projectpartner")) {
            return;
        }

        // Only the first entry of the change set is handled, and its row index is used as a
        // position in this supplier entry collection.
        DynamicObjectCollection supplierEntryColl = this.getModel().getEntryEntity("supplierentry");
        if(supplierEntryColl == null || supplierEntryColl.isEmpty())
            return;

        // 供应商pk
        DynamicObject supplierEntry = supplierEntryColl.get(e.getChangeSet()[0].getRowIndex());
        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
        if (supplier == null) {
            return;
        }

        String supplierId = supplier.getPkValue().toString();

        // The key has the form PARTNER_<supplier pk>; updateEntity and confirmCallBack build the
        // same key.
        StringBuilder key = new StringBuilder();
        key.append(PAGE_CACHE_PRIX).append("_").append(supplierId);

        //用于删除提示
        DynamicObject projectpartner = supplierEntry.getDynamicObject("projectpartner");
        // When the partner is cleared, the supplier is remembered under "removepartner" and the
        // old partner pk is kept under the key before asking for confirmation. If the user
        // cancels, updateEntity finds the old pk and puts that partner back.
        if (null == projectpartner) {
            this.getView().getPageCache().put("removepartner", supplierId);
            ChangeData cd = e.getChangeSet()[0];
            DynamicObject oldVal = (DynamicObject) cd.getOldValue();// 旧值
            if (null != oldVal) {
                getPageCache().put(key.toString(), oldVal.getPkValue().toString());
            }

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("removepartner", this);
            String message = ResManager.loadKDString("删除后该用户将无法参与后续投标环节，确认删除吗？",
                    "BidPublishEditUI_57", "scm-bid-formplugin", new Object[0]);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
        } else {
            // A newly chosen partner is only cached here; the row's contact fields are filled when
            // updateEntity next runs.
            getPageCache().put(key.toString(), projectpartner.getPkValue().toString());
        }

        // Editability is re-applied for the first selected bid section row.
        EntryGrid sectionGrid = (EntryGrid) this.getControl(PAR_BID_SECTION);
        int[] selects = sectionGrid.getSelectRows();

        this.setTenderStrategyEditable(selects[0]);
    }

    @Override
    public void entryRowClick(RowClickEvent rowclickevent) {
        EntryGrid entryGrid = (EntryGrid) rowclickevent.getSource();
        String key = entryGrid.getKey();
        // Ignores clicks from any other grid.
        if (!this.PAR_BID_SECTION.equals(key)) {
            return;
        }
        int rowIndex = rowclickevent.getRow();
        // A negative row index means no data row was clicked, so nothing is refreshed.
        if (rowIndex <= -1) {
            return;
        }

        // Rebuilds supplier rows from the cached partner choices when the user moves to a section.
        this.updateEntity();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String fieldKey = messageBoxClosedEvent.getCallBackId();// 点击的按钮标识
        if ("removepartner".equals(fieldKey)) {
            // 判断点击的结果
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

                String supplierId = this.getView().getPageCache().get("removepartner");

                StringBuilder key = new StringBuilder();
                key.append(PAGE_CACHE_PRIX).append("_").append(supplierId);

                this.getView().getPageCache().put(key.toString(), "0");
            }

            // The marker is reset after either answer, then the rows are rebuilt.
            this.getView().getPageCache().put("removepartner", "0");
            this.updateEntity();
        }
    }

    // 更新分录
    @SuppressWarnings({"unused", "unchecked"})
    public void updateEntity() {
        //缓存查询出来的用户
        Map<String, DynamicObject> supplierUser = new HashMap<String, DynamicObject>();
        // Holds the administrator user found for suppliers whose partner was removed, keyed by
        // supplier pk; supplierUser holds chosen partner users.
        Map<String, DynamicObject> idAdmint = new HashMap<String, DynamicObject>();// 存储供应商pk与其管理员用户的对应关系

        DynamicObjectCollection sections = this.getModel().getDataEntity(true).getDynamicObjectCollection(PAR_BID_SECTION);
        Iterator<DynamicObject> sectionIterator = sections.iterator();
        while(sectionIterator.hasNext()){
            DynamicObject section = sectionIterator.next();
            DynamicObjectCollection supplierCollection = section.getDynamicObjectCollection(SUPPLIER_ENTRY);
            Iterator<DynamicObject> supplierItertor = supplierCollection.iterator();
            while(supplierItertor.hasNext()){
                DynamicObject row = supplierItertor.next();
                //供应商pk
                if(null == row.getDynamicObject("supplier"))
                    continue;
                String supplierPk = row.getDynamicObject("supplier").getPkValue().toString();
                StringBuilder key = new StringBuilder();
                key.append(PAGE_CACHE_PRIX).append("_").append(supplierPk);

                // A blank cache value means no partner choice was made for this supplier on the
                // page, so the row is left unchanged.
                String cachePk = this.getPageCache().get(key.toString());
                if (StringUtils.isBlank(cachePk))//未选择
                    continue;

                // 查询
                if (!supplierUser.containsKey(supplierPk) || !idAdmint.containsKey(supplierPk)) {
                    // 情况一 合伙人已删除，取供应商管理员
                    if (cachePk.equals("0")) {
                        // Removed partner: looks up bos_bizpartneruser rows of the supplier's
                        // business partner with isadmin "1" and keeps the first one's user. If
                        // none is found, no admin is stored and the row only has its partner
                        // cleared.
                        DynamicObject bizpartner = row.getDynamicObject("supplier").getDynamicObject("bizpartner");

                        QFilter partnerFile = new QFilter("bizpartner", "=", bizpartner.getPkValue());
                        QFilter manageFile = new QFilter("isadmin", "=", "1");// 是否管理员
                        DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser",
                                "user", new QFilter[] { partnerFile, manageFile });
                        if (bos_bizpartnerusers != null && bos_bizpartnerusers.length > 0) {
                            DynamicObject user = bos_bizpartnerusers[0].getDynamicObject("user");
                            idAdmint.put(supplierPk, user);
                        }
                        // 情况二 已选择合伙人用户
                    } else {
                        // Otherwise the cached value is a bos_user pk, so that user is loaded as
                        // the new partner.
                        DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(cachePk)),
                                "bos_user");
                        supplierUser.put(supplierPk, bosUser);
                    }
                }

                // 更新
                DynamicObject modify = supplierUser.get(supplierPk);
                if (modify != null) {
                    updateRow(row, modify);
                } else {
                    modify = idAdmint.get(supplierPk);
                    updateRowByAdmint(row, modify);
                }
            }
        }

        // After the loop, tenderstrategy editability is re-applied for the first selected section
        // and the supplier entry is redrawn.
        EntryGrid sectionGrid = (EntryGrid) this.getControl(PAR_BID_SECTION);
        int[] selects = sectionGrid.getSelectRows();
        this.setTenderStrategyEditable(selects[0]);

        this.getView().updateView(SUPPLIER_ENTRY);
    }

    public void updateRow(DynamicObject row,DynamicObject newUser){
        DynamicObject projectpartner = row.getDynamicObject("projectpartner");
        // Compares the row's current partner with newUser to decide which fields change.
        if (projectpartner == null && newUser == null) {
            return;
        }
        // The row had no partner, so it gets the new user plus that user's name as a LocaleString
        // contact and that user's phone.
        if (projectpartner == null && newUser != null) {
            row.set("projectpartner",newUser);
            row.set("suppliercontact", new LocaleString(newUser.getString("name")));
            row.set("contactphone", newUser.getString("phone"));
            return;
        }
        // Clearing a partner leaves suppliercontact and contactphone as they were.
        if (projectpartner != null && newUser == null) {
            row.set("projectpartner",newUser);
            return;
        }
        // The same user pk is already set, so hand-edited contact fields are not overwritten.
        if (projectpartner != null && newUser != null
                && projectpartner.getPkValue().toString().equals(newUser.getPkValue().toString())) {
            return;
        }

        row.set("projectpartner",newUser);
        row.set("suppliercontact", new LocaleString(newUser.getString("name")));
        row.set("contactphone", newUser.getString("phone"));
    }

    public void updateRowByAdmint(DynamicObject row,DynamicObject newUser){
        // The partner is always cleared here; the administrator, when found, only supplies the
        // contact name and phone.
        row.set("projectpartner",null);
        if (newUser == null) {
            return;
        }
        row.set("suppliercontact", new LocaleString(newUser.getString("name")));
        row.set("contactphone", newUser.getString("phone"));
    }

    /**
     * 判断是否启用多标段
     */
    public boolean isMulBidSection() {
        // Reads the enablemultisection flag of the bill's bid project.
        return this.getView().getModel().getDataEntity(true).getDynamicObject("bidproject")
                .getBoolean("enablemultisection");
    }

    /**
     * 供应商对应的竞争策略是否允许再编辑修改
     */
    public void setTenderStrategyEditable(int row) {

        DynamicObjectCollection sectionColl = getModel().getDataEntity(true)
                .getDynamicObjectCollection("bidsection");

        // Only the section at index row is processed; the supplier rows of other sections are not
        // touched.
        for(int i=0;i<sectionColl.size();i++) {

            if(i == row) {

                DynamicObject section = sectionColl.get(i);
                DynamicObjectCollection supplierEntryColl = section.getDynamicObjectCollection("supplierentry");
                for(int j=0; j<supplierEntryColl.size(); j++) {
                    DynamicObject supplierEntry = supplierEntryColl.get(j);
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    // The whole tenderstrategy column is disabled first, and then each supplier
                    // row is enabled or disabled on its own.
                    this.getView().setEnable(Boolean.FALSE, new String[]{"tenderstrategy"});// 默认禁用
                    String tenderStatus = supplierEntry.getString("tenderstatus");

                    // An empty status or PRETENDERED disables the row's strategy; any other
                    // non-empty status enables it. For example, statuses empty, PRETENDERED and
                    // another value give disabled, disabled and enabled for rows 0, 1 and 2.
                    if(!StringUtils.isEmpty(tenderStatus)){
                        //已预投标
                        if(tenderStatus.equals("PRETENDERED")) {
                            this.getView().setEnable(Boolean.FALSE, j, new String[]{"tenderstrategy"});
                        } else {
                            this.getView().setEnable(Boolean.TRUE, j, new String[]{"tenderstrategy"});
                        }
                    } else {

                        this.getView().setEnable(Boolean.FALSE, j, new String[]{"tenderstrategy"});
                    }
                }
            }
        }
    }
}
