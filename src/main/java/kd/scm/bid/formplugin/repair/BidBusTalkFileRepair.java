/*
 * Repairs the supplier attachments of a business-negotiation bill by copying them from a bid-open
 * summary or a clarification when the repair form is audited. The user picks the negotiation
 * first; the bid-open and clarification selectors are then filtered to the negotiation's bid
 * project, and changing the negotiation clears both picks. On audit, beforeDoOperation loads the
 * full source and target bills using an entity prefix taken from the negotiation's entity type id,
 * fills the target attachment fields according to "filesource", and saves the negotiation.
 * afterDoOperation then records success or failure in the form's bizstatus field.
 */
package kd.scm.bid.formplugin.repair;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;

/**
 * 修复商务谈判供应商附件
 */
public class BidBusTalkFileRepair extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // This plugin listens to all three selectors, but beforeF7Select only filters bidopen and
        // questionclarify, so the negotiation list opens unfiltered.
        super.registerListener(e);
        // 注册开标一览表、商务谈判、澄清的F7选择监听
        BasedataEdit bidOpenF7 = (BasedataEdit) this.getView().getControl("bidopen");
        bidOpenF7.addBeforeF7SelectListener(this);
        BasedataEdit busTalkF7 = (BasedataEdit) this.getView().getControl("bustalk");
        busTalkF7.addBeforeF7SelectListener(this);
        BasedataEdit questionClarifyF7 = (BasedataEdit) this.getView().getControl("questionclarify");
        questionClarifyF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // The other two picks are filtered by the negotiation's bid project, so earlier picks
        // could belong to another project once the negotiation changes.
        if (StringUtils.equals(fieldKey, "bustalk")) {
            this.getModel().setValue("bidopen", null);
            this.getModel().setValue("questionclarify", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // 商务谈判
        DynamicObject busTalk = dataEntity.getDynamicObject("bustalk");

        // The cast assumes the selector opens a list form, whose filter parameter carries the
        // project restriction.
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "bidopen")) {
            // 商务谈判不能为空
            if (busTalk == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择商务谈判", "", "scm-bid-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            DynamicObject bidProject = busTalk.getDynamicObject("bidproject");
            // Only records whose bidproject primary key equals the negotiation's project are
            // offered.
            QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals(fieldKey, "questionclarify")) {
            // 商务谈判不能为空
            if (busTalk == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择商务谈判", "", "scm-bid-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            DynamicObject bidProject = busTalk.getDynamicObject("bidproject");
            QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // All repair work happens only for the audit operation; other operations pass through
        // untouched.
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject busTalk = dataEntity.getDynamicObject("bustalk");

            // 来源单据
            String fileSource = dataEntity.getString("filesource");
            // 开标一览表
            DynamicObject bidOpen = dataEntity.getDynamicObject("bidopen");
            // 澄清
            DynamicObject questionClarify = dataEntity.getDynamicObject("questionclarify");

            // The negotiation's entity type id supplies the prefix used to build related entity
            // names.
            String entityTypeId = busTalk.getString("entitytypeid");
            // 应用标识（实体编码前缀）
            String appId = entityTypeId.split("_")[0];

            if ("bidopen".equals(fileSource)) {
                // 开标一览表供应商附件拷贝到商务谈判
                HashMap<String, DynamicObject> supplierFileMap = new HashMap<>();
                // Loads the complete bid-open bill by primary key, reading its sections and
                // supplier entries with their attachment collections.
                DynamicObject realBidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(),
                        appId + "_bidopen");
                if (realBidOpen != null) {
                    DynamicObjectCollection bidSectionCol = realBidOpen.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidSection : bidSectionCol) {
                        String sectionName = bidSection.getString("sectionname");
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null) {
                                // The key joins section name and supplier primary key, for example
                                // "Section A_1001". A later entry with the same key overwrites the
                                // earlier one.
                                String key = String.format("%s_%s", sectionName, supplier.getPkValue());
                                supplierFileMap.put(key, supplierEntry);
                            }
                        }

                    }
                }

                // The negotiation is loaded in full as well, because its entries are changed and
                // saved here rather than through the form model.
                DynamicObject realBusTalk = BusinessDataServiceHelper.loadSingle(busTalk.getPkValue(),
                        appId + "_bustalk");
                if (realBusTalk != null) {
                    DynamicObjectCollection bidSectionCol = realBusTalk.getDynamicObjectCollection("bidsection");
                    for (DynamicObject bidSection : bidSectionCol) {
                        String sectionName = bidSection.getString("sectionname");
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            if (supplier != null) {
                                String key = String.format("%s_%s", sectionName, supplier.getPkValue());
                                // Only negotiation entries whose section name and supplier both
                                // match a bid-open entry receive attachments.
                                DynamicObject supplierFile = supplierFileMap.getOrDefault(key, null);
                                // 开标一览表中没有该供应商时跳过
                                if (supplierFile != null) {
                                    // Technical, commercial and other attachments each go into
                                    // their own negotiation field, replacing whatever was there.
                                    this.copyToEntryAttach(supplierFile, "supplier_techattach", supplierEntry, "technology_new");
                                    this.copyToEntryAttach(supplierFile, "supplier_comattach", supplierEntry, "business_new");
                                    this.copyToEntryAttach(supplierFile, "supplier_otherattach", supplierEntry, "otherfile_new");
                                }
                            }
                        }

                    }
                    // One save after all sections persists every changed entry together.
                    SaveServiceHelper.save(new DynamicObject[] { realBusTalk });
                }
            } else if ("bidquestionclarify".equals(fileSource)) {
                String clarifyFormIde = appId + "_questionclarify";
                DynamicObject clarifyQuestion = BusinessDataServiceHelper.loadSingle(questionClarify.getPkValue(),
                        clarifyFormIde);
                if (clarifyQuestion != null) {
                    DynamicObjectCollection sectionColl = clarifyQuestion.getDynamicObjectCollection("bidsection");
                    // 取第一个标段名称
                    String clarifySectionName = sectionColl.get(0).getString("sectionname");
                    String clarifySupplier = clarifyQuestion.getString("clarifysupplier");
                    // The text before the first "&&" is taken as the clarified supplier's id and
                    // compared with each negotiation supplier's id as a string.
                    String[] values = clarifySupplier.split("&&");
                    String clarifySupplierId = values[0];

                    // The three attachment lists are read from the clarification's attachment
                    // panels once and reused for every matching entry.
                    List<Map<String, Object>> techList =
                            AttachmentServiceHelper.getAttachments(clarifyFormIde,
                                    clarifyQuestion.getPkValue(), "techattachment");
                    List<Map<String, Object>> comList =
                            AttachmentServiceHelper.getAttachments(clarifyFormIde,
                                    clarifyQuestion.getPkValue(), "commercattachment");
                    List<Map<String, Object>> otherList =
                            AttachmentServiceHelper.getAttachments(clarifyFormIde,
                                    clarifyQuestion.getPkValue(), "otherattachment");
                    DynamicObject realBusTalk = BusinessDataServiceHelper.loadSingle(busTalk.getPkValue(),
                            appId + "_bustalk");
                    if (realBusTalk != null) {
                        DynamicObjectCollection bidSectionCol = realBusTalk.getDynamicObjectCollection("bidsection");
                        for (DynamicObject bidSection : bidSectionCol) {
                            String sectionName = bidSection.getString("sectionname");
                            if (clarifySectionName.equals(sectionName)) {
                                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                                for (DynamicObject supplierEntry : supplierEntryCol) {
                                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                    if (supplier != null) {
                                        if (clarifySupplierId.equals(supplier.getString("id"))) {
                                            // An empty or null list leaves the target field as it
                                            // was, unlike copyToEntryAttach, which always clears
                                            // first.
                                            this.copyToEntryAttachByAttachList(techList, supplierEntry, "technology_new");
                                            this.copyToEntryAttachByAttachList(comList, supplierEntry, "business_new");
                                            this.copyToEntryAttachByAttachList(otherList, supplierEntry, "otherfile_new");

                                        }
                                    }
                                }
                            }
                        }
                        // The negotiation is saved even when no entry matched.
                        SaveServiceHelper.save(new DynamicObject[] { realBusTalk });
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("audit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The outcome is written only to the form's data entity and refreshed on screen so the
            // user sees the repair status.
            if (operationResult.isSuccess()) {
                dataEntity.set("bizstatus", "success");
            } else {
                dataEntity.set("bizstatus", "fail");
            }
            this.getView().updateView("bizstatus");
        }
    }

    /**
     * Replaces one attachment field of a negotiation entry with copies of a bid-open entry's
     * attachments. The target collection is cleared first, so an empty source leaves the target
     * empty. Each source row gets a new target row pointing to a copied attachment, or to the
     * original attachment when BidFileHelper returns null.
     */
    protected void copyToEntryAttach(DynamicObject bidOpenSupplierEntry, String bidOpenEntryProperty,
                                     DynamicObject supplierEntry, String entryProperty) {

        DynamicObjectCollection bidOpenFileCol = bidOpenSupplierEntry.getDynamicObjectCollection(bidOpenEntryProperty);
        DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
        inviteAttachFiles.clear();

        bidOpenFileCol.stream().forEach(item -> {
            DynamicObject oldAttachment = item.getDynamicObject("fbasedataid");
            DynamicObject inviteAttach = inviteAttachFiles.addNew();
            // 复制开标一览表附件，复制失败时沿用原附件
            DynamicObject newAttachment = BidFileHelper.copyBdAttachment(oldAttachment);
            if (newAttachment != null) {
                inviteAttach.set("fbasedataid", newAttachment);
            } else {
                inviteAttach.set("fbasedataid", oldAttachment);
            }
        });
        // Writes the rebuilt collection back to the entry property.
        supplierEntry.set(entryProperty, inviteAttachFiles);
    }

    /**
     * Turns attachment-panel records into attachment objects through BidFileHelper, then replaces
     * the target field's rows with one row per object. A null or empty list skips all of this and
     * keeps the existing rows.
     */
    protected void copyToEntryAttachByAttachList(List<Map<String, Object>> attachList,
                                                 DynamicObject supplierEntry, String entryProperty) {
        if (attachList != null && attachList.size() > 0) {
            List<DynamicObject> attachments = BidFileHelper.copyToEntryAttachment(attachList);
            DynamicObjectCollection inviteAttachFiles = supplierEntry.getDynamicObjectCollection(entryProperty);
            inviteAttachFiles.clear();

            attachments.stream().forEach(item -> {
                DynamicObject inviteAttach = inviteAttachFiles.addNew();
                inviteAttach.set("fbasedataid", item);
            });
            supplierEntry.set(entryProperty, inviteAttachFiles);
        }

    }
}
