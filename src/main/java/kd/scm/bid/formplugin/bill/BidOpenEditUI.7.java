package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 开标记录 单据
 *
 */

public class BidOpenEditUI extends BidBillEdit implements BeforeF7SelectListener, UploadListener, CellClickListener {

    private IBidOpenService bidOpenService = new BidOpenServiceImpl();




    private void setDataColStatus() {

        Long id = (Long) this.getModel().getValue("id");
        DynamicObject bidopen = bidOpenService.getBidOpenById(id);
        DynamicObject bidProject = bidopen.getDynamicObject("bidproject");
        DynamicObject data = getModel().getDataEntity(true);
        data = bidOpenService.getBidOpenById(data.getLong("id"));
        String billStatus = data.getString("billStatus");
        String sourcebillStatus = data.getString("sourcebillstatus");
        DynamicObject bidProjectdata = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
        boolean isMaterialPur = bidProject.getBoolean("ismaterialpur");// 物资采购项目
        int bidtype = bidProjectdata.getInt("bidtype");//招标种类
        boolean isratebidding = bidProject.getBoolean("isratebidding");//利率招标
        boolean enable = SystemParamHelper.getSystemParameter(this.getOpenAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
        String openType = (String) this.getModel().getValue("opentype");
        String openSelctType = bidProject.getString("bidopentype");
        String docTypeStr = bidProject.getString("doctype");
        EntryGrid supdetailGrid = (EntryGrid) this.getControl("supplierentry");
        EntryGrid proficientGrid = (EntryGrid) this.getControl("bidopen_proficient");
        EntryGrid evalitemEntry = (EntryGrid) this.getControl("bidopen_evalitementry");
        if (enable) {
            if (bidtype == 1) {
                this.getView().setVisible(false, new String[]{"supplier_workday", "supplier_manager", "supplier_rate"});
                if ("O".equals(billStatus) || "O".equals(sourcebillStatus)) {
                    if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                    } else {
                        this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "float_scale"});
                    }
                } else {
                    this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "float_scale"});
                }
            } else {
                if (isratebidding) {
                    this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale"});
                    if ("O".equals(billStatus) || "O".equals(sourcebillStatus)) {
                        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                            this.getView().setVisible(true, new String[]{"supplier_workday", "supplier_manager"});
                        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
                            this.getView().setVisible(true, new String[]{"supplier_rate", "purdetail"});
                        } else {
                            this.getView().setVisible(true, new String[]{"supplier_rate", "purdetail", "supplier_workday", "supplier_manager"});
                        }
                    } else {
                        this.getView().setVisible(false, new String[]{"supplier_rate", "purdetail", "supplier_workday", "supplier_manager"});
                    }
                } else {
                    this.getView().setVisible(false, new String[]{"supplier_rate"});
                    if ("O".equals(billStatus) || "O".equals(sourcebillStatus)) {
                        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                            this.getView().setVisible(true, new String[]{"supplier_workday", "supplier_manager"});
                        } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
                            this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "float_scale"});
                        } else {
                            this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_workday", "supplier_manager", "float_scale"});
                        }
                    } else {
                        this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_workday", "supplier_manager", "float_scale"});
                    }
                }
            }
            supdetailGrid.setColumnProperty("supplier_workday", "l", 55);
            supdetailGrid.setColumnProperty("supplier_manager", "l", 55);
            supdetailGrid.setColumnProperty("supplier_tenderprice", "l", 55);
            supdetailGrid.setColumnProperty("supplier_taxrate", "l", 55);
            DynamicObject bidOpen = getModel().getDataEntity(true);
            boolean bidpublish = bidProject.getBoolean("bidpublish");
            DynamicObjectCollection sectionColl = bidOpen.getDynamicObjectCollection("bidsection");
            for (int i = 0; i < sectionColl.size(); i++) {
                DynamicObjectCollection entry = sectionColl.get(i).getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < entry.size(); j++) {
                    boolean isnew = entry.get(j).getBoolean("isnew");
                    if (bidpublish && !isnew) {
                        this.getView().setEnable(false, j, new String[]{"supplier_istender"});
                        this.getView().setEnable(false, j, new String[]{"supplier_tenderdate"});
                    }
                }
            }

        } else {
            this.getView().setVisible(true, new String[]{"purdetail"});
            if (bidtype == 1) {
                this.getView().setVisible(false, new String[]{"supplier_workday", "supplier_manager", "supplier_rate"});
                if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                } else {
                    this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale"});
                }
            } else {
                if (isratebidding) {
                    this.getView().setVisible(false, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale"});
                    if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                        this.getView().setVisible(true, new String[]{"supplier_workday", "supplier_manager"});
                    } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
                        this.getView().setVisible(true, new String[]{"supplier_rate", "purdetail"});
                    } else {
                        this.getView().setVisible(true, new String[]{"supplier_rate", "purdetail", "supplier_workday", "supplier_manager"});
                    }
                } else {
                    this.getView().setVisible(false, new String[]{"supplier_rate"});
                    if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
                        this.getView().setVisible(true, new String[]{"supplier_workday", "supplier_manager"});
                    } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
                        this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "float_scale"});
                    } else {
                        this.getView().setVisible(true, new String[]{"supplier_tenderprice", "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "supplier_workday", "supplier_manager", "float_scale"});
                    }
                }
            }
            if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(),
                    (String) this.getModel().getValue("billstatus")) ||
                    StringUtils.equals(BillStatusEnum.SAVE.getVal(),
                            (String) this.getModel().getValue("billstatus"))) {
                supdetailGrid.setColumnProperty("supplier_rate", "l", 0);
            } else {
                supdetailGrid.setColumnProperty("supplier_rate", "l", 55);
            }

            Package packageT = this.getClass().getPackage();
            String packageIDstr = packageT.getName();
            String[] packageIDstrArr = packageIDstr.split("\\.");
            String str = "bid";
            if (str.equals(packageIDstrArr[2])) {
                supdetailGrid.setColumnProperty("supplier_tenderprice", "l", 55);
                supdetailGrid.setColumnProperty("supplier_taxrate", "l", 55);

            }

        }

        if (StringUtils.equals(BillStatusEnum.DISBEGIN.getVal(),
                (String) this.getModel().getValue("billstatus")) ||
                StringUtils.equals(BillStatusEnum.SAVE.getVal(),
                        (String) this.getModel().getValue("billstatus"))) {
            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openSelctType)) {
                if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"isonlineeval", "evaluatedecideway",
                            "evaluatedmethod", "techweight", "comweight", "bidopenevaluateddate", "bidopenevaluatedplace"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_tenfile"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_otherfile"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"suppliertoolbarap"});
                    supdetailGrid.setColumnProperty("supplier_istender", "l", 55);
                    supdetailGrid.setColumnProperty("suppliercontact", "l", 55);
                    supdetailGrid.setColumnProperty("contactphone", "l", 55);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"extractproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"addproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleteproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bidopen_proficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"addentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"insertentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleteentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bidopen_evalitementry"});
                }

            } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openSelctType)) {
                if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_tenfile"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_otherfile"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"suppliertoolbarap"});
                    supdetailGrid.setColumnProperty("supplier_istender", "l", 55);
                    supdetailGrid.setColumnProperty("suppliercontact", "l", 55);
                    supdetailGrid.setColumnProperty("contactphone", "l", 55);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"extractproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"addproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleteproficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bidopen_proficient"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"addentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"insertentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleteentry"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"bidopen_evalitementry"});
                }
            }
        }

        if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openSelctType)) {
            if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{"supplier_tenfile", "supplier_otherfile", "supplier_deposittype", "supplier_deposit", "supplier_istender", "supplier_tenderdate"});
            }
        } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openSelctType)) {
            if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
                this.getView().setVisible(Boolean.FALSE,
                        new String[]{"supplier_tenfile", "supplier_otherfile", "supplier_deposittype", "supplier_deposit", "supplier_istender", "supplier_tenderdate"});
            }
        } else {
            // 设置技术商务区别隐藏控件
            if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {

            } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {

                this.getModel().setValue("techweight", new BigDecimal(1));
                this.getView().setEnable(Boolean.FALSE, new String[]{"techweight"});

                this.getView().setVisible(Boolean.FALSE, new String[]{"comweight", "proficient_commercial"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_comfile", "supplier_tenderprice", "supplier_rate",
                        "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration", "float_scale"});

                proficientGrid.setColumnProperty("proficient_technical", "l", 55);
            } else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
                this.getModel().setValue("comweight", new BigDecimal(1));
                this.getView().setEnable(Boolean.FALSE, new String[]{"comweight"});

                this.getView().setVisible(Boolean.FALSE, new String[]{"techweight", "proficient_technical"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"supplier_manager", "supplier_techattach", "supplier_workday"});

                evalitemEntry.setColumnProperty("type", "l", 55);
                proficientGrid.setColumnProperty("proficient_commercial", "l", 55);
            }
        }

        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"supplier_comfile", "supplier_tenderprice", "supplier_rate",
                            "supplier_taxrate", "supplier_pricevat", "supplier_exceptvat", "purdetail", "supplier_illustration", "float_scale"});
        } else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"supplier_manager", "supplier_techattach", "supplier_workday"});
        }
        supdetailGrid.setColumnProperty("supplier_pricevat", "l", 55);
        supdetailGrid.setColumnProperty("supplier_exceptvat", "l", 55);


    }

    /**
     * 获取当前单据所属业务AppId
     */
    private String getOpenAppId() {
        return this.getView().getFormShowParameter().getServiceAppId();
    }
    /**
     * 拦截invalid类型单据
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if(OperationStatus.EDIT.equals(operationStatus) || OperationStatus.ADDNEW.equals(operationStatus)){
            //在修改或新增状态
            Object id = ((BillShowParameter) formShowParameter).getPkId();
            if (id == null) {
                return;
            }
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(id)));
            DynamicObject object = QueryServiceHelper.queryOne("bid_bidopen", "billstatus", new QFilter[]{qFilter});
            if (object == null) {
                return;
            }
            boolean eFlag = BillStatusEnum.INVALID.getVal().equals(object.get("billstatus"));
            boolean xxFlag = BillStatusEnum.INVALIDXX.getVal().equals(object.get("billstatus"));
            if(eFlag || xxFlag){
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }
}
