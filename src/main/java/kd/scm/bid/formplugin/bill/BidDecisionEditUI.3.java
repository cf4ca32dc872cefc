package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {

    private IBidProjectService projectService = new BidProjectServiceImpl();

    @Override
    public void cellClick(CellClickEvent event) {
        String field = event.getFieldKey();
        int index = event.getRow();
        if (index == -1) {
            return;
        }
        if ("commentdetail".equals(field)) {
            Long id = (Long) this.getModel().getValue("id");
            //招标项目
            DynamicObject bidProjectf7 = (DynamicObject) this.getModel().getValue("bidproject");
            DynamicObject bidProject = projectService.getBidProjectAllById(bidProjectf7.getLong("id"));
            boolean isMaterialpur = bidProject.getBoolean("ismaterialpur");

            boolean isratebidding = bidProject.getBoolean("isratebidding");//是否税率报价拆分
            int bidType = bidProject.getInt("bidtype");
            Long bidprojectid = bidProject.getLong("id");//招标项目id

            EntryGrid grid = (EntryGrid) event.getSource();
            IEntryOperate operate = grid.getModel();
            int row = event.getRow();
            DynamicObject supplierEntry = (DynamicObject) operate.getEntryRowEntity(grid.getKey(), row);
            String supplierId = "";
            DynamicObject supplier = (DynamicObject) supplierEntry.getDynamicObject("supplier");
            supplierId = supplier.getString("id");

            // 分标
            EntryGrid sectionGrid = this.getView().getControl("bidsection");
            IEntryOperate sectionOperate = sectionGrid.getModel();
            String sectionId = "";
            int sectionRow = sectionOperate.getEntryCurrentRowIndex("bidsection");
            DynamicObject sectionEntry = (DynamicObject) sectionOperate.getEntryRowEntity("bidsection",sectionRow);
            sectionId = sectionEntry.getString("id");//标段id
            String sectionName = sectionEntry.getString("sectionname");//分标名称

            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
            String billStatus = (String) this.getModel().getValue("billstatus");
            if ("A".equals(billStatus) || "D".equals(billStatus)) {
                OperationStatus status = OperationStatus.EDIT;
                para.setStatus(status);
            } else {
                OperationStatus status = OperationStatus.VIEW;
                para.setStatus(status);
            }

            para.setFormId(FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()));

            para.setCustomParam("entryCurrentRowIndex", this.getModel().getEntryCurrentRowIndex("bidsection"));

            para.setCustomParam("supplierid", supplierId);
            para.setCustomParam("sectionId", sectionId);    //标段id
            para.setCustomParam("isMaterialpur", isMaterialpur);
            para.setCustomParam("isratebidding", isratebidding);
            para.setCustomParam("bidType", bidType);
            para.setCustomParam("bidDecisionModelPK", this.getModel().getDataEntity().getPkValue());

            para.setCustomParam("id", id);
            para.setCustomParam("amountMap", getBotControlAmountMap(sectionEntry, supplierId));//获取下面分录对应的采购项目明细内容的各个金额map (key为行id + 供应商id + 采购内容 + 采购项目 物料， value 为 金额)

            para.setCustomParam("sectionName", sectionName);//标段名称
            para.setCustomParam("bidprojectid", bidprojectid);//招标项目id
            CloseCallBack callBack = new CloseCallBack(this, FormTypeConstants.getFormConstant("decision_purdetail", this.getClass()));
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);

        }
    }

    /**
     * 获取下面分录所有数据的各个金额map (key为分标名称 + 采购内容 + 采购项目 + 物料， value 为 金额)
     */
    protected Map<String, Map<String, BigDecimal>> getAllBotAmountMap() {
        Map<String, Map<String, BigDecimal>> map = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
        if (bottomsection.size() > 0) {
            for (DynamicObject section : bottomsection) {
                String sectionName = section.getString("botsectionname");

                DynamicObjectCollection bottomentry = section.getDynamicObjectCollection("bottomentry");
                for (DynamicObject entry : bottomentry) {
                    BigDecimal botcontrolamount = entry.getBigDecimal("botcontrolamount");
                    BigDecimal finalauditamount = entry.getBigDecimal("finalauditamount");

                    String botpurentrycontent = entry.getString("botpurentrycontent");
                    long purProject = 0;
                    DynamicObject botpurentryproject = (DynamicObject) entry.getDynamicObject("botpurentryproject");
                    if (botpurentryproject != null) {
                        purProject = (Long) botpurentryproject.getPkValue();
                    }

                    DynamicObject material = entry.getDynamicObject("botmaterialid");
                    Object botmaterialid = "";
                    if (material != null) {
                        botmaterialid = material.getPkValue();
                    }

                    String key = sectionName + botpurentrycontent + purProject + botmaterialid;
                    //处理控制金额map数据
                    if (botcontrolamount.compareTo(BigDecimal.ZERO) > 0) {
                        if (map.get("control" + sectionName) == null) {
                            Map<String, BigDecimal> inMap = new HashMap<>(16);
                            inMap.put(key, botcontrolamount);
                            map.put("control" + sectionName, inMap);
                        } else {
                            Map<String, BigDecimal> inMap = map.get("control" + sectionName);
                            inMap.put(key, botcontrolamount);
                            map.put("control" + sectionName, inMap);
                        }
                    }
                    //处理最终审核金额map数据
                    if (finalauditamount.compareTo(BigDecimal.ZERO) > 0) {
                        if (map.get("final" + sectionName) == null) {
                            Map<String, BigDecimal> inMap = new HashMap<>(16);
                            inMap.put(key, finalauditamount);
                            map.put("final" + sectionName, inMap);
                        } else {
                            Map<String, BigDecimal> inMap = map.get("final" + sectionName);
                            inMap.put(key, finalauditamount);
                            map.put("final" + sectionName, inMap);
                        }
                    }
                }

            }
        }
        return map;
    }

    /**
     * 获取采购信息分录里对应行的采购项目明细内容的各个金额map (key为行id + 供应商id + 采购内容 + 采购项目 物料， value 为 金额)
     *
     * @param sectionEntry 采购信息分录行
     * @param supplierid   供应商id
     * @return 获取采购信息分录里对应行的采购项目明细内容的各个金额map (key为 行id+供应商id+采购内容+采购项目+物料， value 为 金额)
     */
    protected Map<String, Map<String, BigDecimal>> getBotControlAmountMap(DynamicObject sectionEntry, String supplierid) {
        Map<String, Map<String, BigDecimal>> map = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String sectionId = sectionEntry.getString("id");
        String sectionName = sectionEntry.getString("sectionname");

        DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
        if (bottomsection.size() > 0) {
            for (DynamicObject section : bottomsection) {
                String sectionname = section.getString("botsectionname");
                if (!sectionName.equals(sectionname)) {
                    continue;
                }
                DynamicObjectCollection bottomentry = section.getDynamicObjectCollection("bottomentry");
                for (DynamicObject entry : bottomentry) {
                    String botpurentrycontent = entry.getString("botpurentrycontent");

                    BigDecimal botcontrolamount = entry.getBigDecimal("botcontrolamount");
                    BigDecimal finalauditamount = entry.getBigDecimal("finalauditamount");

                    DynamicObject purproject = entry.getDynamicObject("botpurentryproject");
                    Object projectId = "123";
                    if (purproject != null) {
                        projectId = purproject.getPkValue();
                    }

                    Object materialId = "";
                    if (entry.getDynamicObject("botmaterialid") != null) {
                        materialId = entry.getDynamicObject("botmaterialid").getPkValue();
                    }

                    if (botcontrolamount.compareTo(BigDecimal.ZERO) == 0) {
                        botcontrolamount = null;
                    }
                    if (finalauditamount.compareTo(BigDecimal.ZERO) == 0) {
                        finalauditamount = null;
                    }

                    // 处理控制金额map数据
                    if (map.get("controlamount") == null) {
                        Map<String, BigDecimal> controlMap = new HashMap<>(16);
                        controlMap.put(sectionId + supplierid + botpurentrycontent + projectId + materialId, botcontrolamount);
                        map.put("controlamount", controlMap);
                    } else {
                        Map<String, BigDecimal> controlMap = map.get("controlamount");
                        controlMap.put(sectionId + supplierid + botpurentrycontent + projectId + materialId, botcontrolamount);
                    }

                    // 处理最终审核金额map数据
                    if (map.get("finalauditamount") == null) {
                        Map<String, BigDecimal> finalMap = new HashMap<>(16);
                        finalMap.put(sectionId + supplierid + botpurentrycontent + projectId + materialId, finalauditamount);
                        map.put("finalauditamount", finalMap);
                    } else {
                        Map<String, BigDecimal> finalMap = map.get("finalauditamount");
                        finalMap.put(sectionId + supplierid + botpurentrycontent + projectId + materialId, finalauditamount);
                    }
                }
            }
        }
        return map;
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }

}
