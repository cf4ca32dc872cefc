/*
 * Section picker dialog. It fills an entry grid from the "sectionList" custom parameter passed by
 * the parent, using names in the user's language. On the "turnsection" operation it requires
 * exactly one selected row. It then returns that row's index, its section id, and the index of the
 * same-named section in the bid_decision bill to the parent, and closes.
 */
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BidAnnocumentSectionEditUI extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Each list entry must hold a "sectionname" map with zh_CN and en_US keys, plus a
        // "sectionPkid" value.
        List<Map<String, Object>> sectionList = (List<Map<String, Object>>)parameter.getCustomParam("sectionList");
        if (sectionList != null && sectionList.size() > 0) {
            // All rows are created first so that grid row i lines up with list position i in the
            // loop.
            model.batchCreateNewEntryRow("annosectionlist", sectionList.size());
            for (int i = 0; i < sectionList.size(); i++) {
                String sectionName = (String)((Map)sectionList.get(i).get("sectionname")).get("zh_CN");
                // 当前语言若不是中文使用英文
                Lang lang = RequestContext.get().getLang();
                // Simplified and traditional Chinese both use the zh_CN text; every other language
                // uses en_US.
                if (!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)) {
                    sectionName = (String)((Map)sectionList.get(i).get("sectionname")).get("en_US");
                }
                this.getModel().setValue("sectionname", sectionName, i);
                this.getModel().setValue("sectionid", sectionList.get(i).get("sectionPkid"), i);
            }
        }
    }

    // 选择标段后，将所选标段返回父页面
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (formOperate.getOperateKey().equals("turnsection")) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("annosectionlist");
            // Zero selected rows and more than one selected row each show a tip, and the dialog
            // stays open.
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择标段。", "BidAnnocumentSectionEditUI_1",
                    "scm-bid-formplugin", new Object[0]));
            } else if (rows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只允许选择一个标段。",
                    "BidAnnocumentSectionEditUI_0", "scm-bid-formplugin", new Object[0]));
            } else {
                int nowChose = rows[0];
                // realChonse defaults to the grid row index. It is replaced only when the decision
                // has more than one section and a section name matches.
                int realChonse = rows[0];
                Object sectionid = this.getView().getControl("annosectionlist").getModel().getValue("sectionid", nowChose);
                Object sectionname =
                    this.getView().getControl("annosectionlist").getModel().getValue("sectionname", nowChose);
                // If either value is null, nothing is returned and the dialog stays open without a
                // message.
                if (sectionid != null && sectionname != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("parameter", parameter);
                    // The "id" custom parameter must be present and hold a bid_decision primary
                    // key, since it is parsed without a null check.
                    Object id = this.getView().getFormShowParameter().getCustomParam("id");
                    DynamicObject bid_decision =
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(id.toString())), "bid_decision");
                    DynamicObjectCollection bidsection = bid_decision.getDynamicObjectCollection("bidsection");
                    if (bidsection.size() > 1) {
                        for (int i = 0; i < bidsection.size(); i++) {
                            String desection = bidsection.get(i).getString("sectionname");
                            // Sections are matched by name and the first match wins. For example,
                            // grid row 0 whose name equals decision section 2 returns nowChose 0
                            // and realChonse 2.
                            if (StringUtils.equals(sectionname.toString(), desection)) {
                                realChonse = i;
                                break;
                            }
                        }
                    }
                    map.put("nowChose", nowChose);
                    map.put("realChonse", realChonse);
                    map.put("sectionid", sectionid);
                    // The returned map also carries this dialog's own show parameter under
                    // "parameter".
                    this.getView().returnDataToParent(map);
                    this.getView().close();
                }
            }
        }
    }
}
