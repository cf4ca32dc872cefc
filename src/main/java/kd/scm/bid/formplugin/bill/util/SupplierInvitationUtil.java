/*
 * Static checks and helpers for the supplier shortlist bill and the supplementary shortlist
 * created from it. The bid and rebm variants are served from the same code. Most methods first
 * settle the application, either from the text before the first underscore of entitytypeid or from
 * an appId string, and then run existence queries against the matching "bid_" or "rebm_"
 * downstream entities: publish, open, evaluation, online evaluation, clarification and decision
 * bills. Check methods return a localized message when the action is blocked and null when it may
 * go on, so callers must treat null as a pass. The class holds no state between calls.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 描述：供方入围工具类
 * 类全名：kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil
 */
public class SupplierInvitationUtil {
    /**
     * 是否为重新入围单
     * @param supplierInvitation 供方入围单
     * @return 是否为重新入围单
     * */
    public static boolean isAgainSupplierInvitation(DynamicObject supplierInvitation) {
        // A null bill counts as an ordinary shortlist, so callers can pass an unloaded value
        // without guarding it first.
        if(supplierInvitation == null) {
            return false;
        }
        String sourceBillId = supplierInvitation.getString("sourcebillid");
        // The id is read as a string, so an unset long id that arrives as "0" counts the same as
        // an empty one. For example, "0" gives false and "100234" gives true.
        if(StringUtils.isEmpty(sourceBillId) || "0".equals(sourceBillId)) {
            return false;
        }
        return true;
    }

    /**
     * 检查是否允许增补入围
     * @return 不允许时的提示信息，允许时返回null
     */
    public static String checkAgainSupplierInvitation(DynamicObject supplierInvitation) {
        // 先检查该入围单据是否已创建新的增补入围
        DynamicObject[] againSupplierInvitations = BusinessDataServiceHelper.load("bid_supplierinvitation",
                "id", new QFilter[]{new QFilter("sourcebillid", QCP.equals, supplierInvitation.getPkValue()),
                new QFilter("billstatus", QCP.not_equals, "C")});
        // Any shortlist whose sourcebillid points at this bill and whose status is not "C" blocks
        // a further supplement from the same source. This query runs before the application branch
        // and always targets the bid_supplierinvitation entity.
        if (againSupplierInvitations != null && againSupplierInvitations.length > 0) {
            return ResManager.loadKDString("该招标立项已存在新的增补入围单据，请对新单进行操作。",
                    "SupplierInvitationUtil_0", "scm-bid-formplugin");
        }
        // 判断当前招标立项是否已进入定标环节
        String prefix = supplierInvitation.getString("entitytypeid").split("_")[0];
        // Only the prefix "bid" takes this branch; any other prefix, including rebm, falls through
        // to the rebm_ entities in the else branch.
        if ("bid".equals(prefix)) {
            DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
            // The two not_equals filters are combined with AND, so a decision bill for the project
            // blocks the supplement in every status except DISBEGIN and INVALIDXX. The bidproject
            // reference must be set, or the getPkValue call fails.
            if(QueryServiceHelper.exists("bid_decision", new QFilter[]{
                    new QFilter("bidproject", QCP.equals, bidProject.getPkValue()),
                    new QFilter("billstatus", QCP.not_equals, BillStatusEnum.DISBEGIN.getVal()),
                    new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal())})) {
                return ResManager.loadKDString("该招标立项已进入定标环节，不允许增补入围。",
                        "SupplierInvitationUtil_1", "scm-bid-formplugin");
            } else {
                // 当前入围单据状态为已审核才可以增补入围
                String billStatus = supplierInvitation.getString("billstatus");
                // The decision check runs before this status check, so a project already in
                // decision reports message _1 even when the shortlist is not yet audited.
                if (!BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
                    return ResManager.loadKDString("仅支持对已审核的供方入围进行增补入围。",
                            "SupplierInvitationUtil_2", "scm-bid-formplugin");
                }
                // 检查招标立项下是否存在审批中的业务单据
                QFilter bidProjectFilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
                // This OR filter of "B" and "I" is shared by the publish, evaluation, online
                // evaluation and clarification checks that follow. The first check that matches
                // returns, and all five checks return the same message key _3.
                QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "B").or(new QFilter("billstatus", QCP.equals, "I"));
                if (QueryServiceHelper.exists("bid_bidpublish",
                        new QFilter[]{bidProjectFilter, billStatusFilter})) {
                    // 招标项目处于审批中的发标单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
                // Bid open bills use a wider status list than the shared filter: "P" also blocks
                // the supplement.
                if (QueryServiceHelper.exists("bid_bidopen",
                        new QFilter[]{bidProjectFilter, new QFilter("billstatus", QCP.in, new String[]{"B", "I", "P"})})) {
                    // 招标项目处于审批中的开标单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
                if (QueryServiceHelper.exists("bid_bidevaluation",
                        new QFilter[]{bidProjectFilter, billStatusFilter})) {
                    // 招标项目存在审批中的评标单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
                if (QueryServiceHelper.exists("bid_onlinebideval",
                        new QFilter[]{bidProjectFilter, billStatusFilter})) {
                    // 招标项目存在审批中的在线评标单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
                if (QueryServiceHelper.exists("bid_questionclarify",
                        new QFilter[]{bidProjectFilter, billStatusFilter})) {
                    // 招标项目存在审批中的问题澄清单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
            }
        } else {
            // This branch repeats the bid branch step for step with rebm_ entity numbers, so a
            // change to one branch needs the same change in the other.
            DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
            if(QueryServiceHelper.exists("rebm_decision", new QFilter[]{
                    new QFilter("bidproject", QCP.equals, bidProject.getPkValue()),
                    new QFilter("billstatus", QCP.not_equals, BillStatusEnum.DISBEGIN.getVal()),
                    new QFilter("billstatus", QCP.not_equals, BillStatusEnum.INVALIDXX.getVal())})) {
                return ResManager.loadKDString("该招标立项已进入定标环节，不允许增补入围。",
                        "SupplierInvitationUtil_1", "scm-bid-formplugin");
            } else {
                // 当前入围单据状态为已审核才可以增补入围
                String billStatus = supplierInvitation.getString("billstatus");
                if (!BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
                    return ResManager.loadKDString("仅支持对已审核的供方入围进行增补入围。",
                            "SupplierInvitationUtil_2", "scm-bid-formplugin");
                }
                // 检查招标立项下是否存在审批中的业务单据
                QFilter bidProjectFilter = new QFilter("bidproject", QCP.equals, bidProject.getPkValue());
                // The same "B" or "I" filter as the bid branch is used for the rebm publish,
                // evaluation, online evaluation and clarification checks.
                QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "B").or(new QFilter("billstatus", QCP.equals, "I"));
                if (QueryServiceHelper.exists("rebm_bidpublish",
                        new QFilter[]{bidProjectFilter, billStatusFilter})) {
                    // 招标项目处于审批中的发标单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
                if (QueryServiceHelper.exists("rebm_bidopen",
                        new QFilter[]{bidProjectFilter, new QFilter("billstatus", QCP.in, new String[]{"B", "I", "P"})})) {
                    // 招标项目处于审批中的开标单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
                if (QueryServiceHelper.exists("rebm_bidevaluation",
                        new QFilter[]{bidProjectFilter, billStatusFilter})) {
                    // 招标项目存在审批中的评标单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
                if (QueryServiceHelper.exists("rebm_onlinebideval",
                        new QFilter[]{bidProjectFilter, billStatusFilter})) {
                    // 招标项目存在审批中的在线评标单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
                if (QueryServiceHelper.exists("rebm_questionclarify",
                        new QFilter[]{bidProjectFilter, billStatusFilter})) {
                    // 招标项目存在审批中的问题澄清单，不允许增补入围
                    return ResManager.loadKDString("存在处于审批中的业务单据，请处理完成后再进行增补入围。",
                            "SupplierInvitationUtil_3", "scm-bid-formplugin");
                }
            }
        }
        // This is reached only when every check in the chosen branch found nothing.
        return null;
    }

    /**
     * 判断是否存在下游业务单据处于审批中
     * @return 存在时的提示信息，否则返回null
     */
    public static String checkIsSubmitAudit(String supplierInvitationId, String appId) {
        // The id must parse as a long, so a null or non-numeric value throws
        // NumberFormatException. Bills are matched by their supplierinvitationid rather than by
        // project, so only bills downstream of this one shortlist count.
        QFilter longSupplierInvitationFilter = new QFilter("supplierinvitationid", QCP.equals, Long.parseLong(supplierInvitationId));
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "B").or(new QFilter("billstatus", QCP.equals, "I"));
        // The comparison is exact, so any other appId, including null, queries the rebm_ entities.
        if ("bid".equals(appId)) {
            if (QueryServiceHelper.exists("bid_bidpublish", new QFilter[]{longSupplierInvitationFilter, billStatusFilter})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
            if (QueryServiceHelper.exists("bid_bidopen", new QFilter[]{longSupplierInvitationFilter, new QFilter("billstatus", QCP.in, new String[]{"B", "I", "P"})})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
            // Unlike the other checks, evaluation bills are matched against the id as the raw
            // String rather than the parsed long.
            if (QueryServiceHelper.exists("bid_bidevaluation", new QFilter[]{new QFilter("supplierinvitationid", QCP.equals, supplierInvitationId), billStatusFilter})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
            if (QueryServiceHelper.exists("bid_onlinebideval", new QFilter[]{longSupplierInvitationFilter, billStatusFilter})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
            if (QueryServiceHelper.exists("bid_questionclarify", new QFilter[]{longSupplierInvitationFilter, billStatusFilter})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
        } else {
            // The rebm checks mirror the bid checks in the same order and with the same status
            // sets, including "P" for bid open.
            if (QueryServiceHelper.exists("rebm_bidpublish", new QFilter[]{longSupplierInvitationFilter, billStatusFilter})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
            if (QueryServiceHelper.exists("rebm_bidopen", new QFilter[]{longSupplierInvitationFilter, new QFilter("billstatus", QCP.in, new String[]{"B", "I", "P"})})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
            if (QueryServiceHelper.exists("rebm_bidevaluation", new QFilter[]{new QFilter("supplierinvitationid", QCP.equals, supplierInvitationId), billStatusFilter})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
            if (QueryServiceHelper.exists("rebm_onlinebideval", new QFilter[]{longSupplierInvitationFilter, billStatusFilter})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
            if (QueryServiceHelper.exists("rebm_questionclarify", new QFilter[]{longSupplierInvitationFilter, billStatusFilter})) {
                return ResManager.loadKDString("存在处于审批中的下游业务单据，请处理完成后再进行操作。",
                        "SupplierInvitationUtil_4", "scm-bid-formplugin");
            }
        }
        // A null result means no downstream bill for this shortlist is in one of the listed
        // statuses.
        return null;
    }

    /**
     * 处理单据上的供应商信息.
     * @param bdSupplierId 当前的供应商id
     * @param supplierEntry 当前的供应商信息行实体数据
     */
    public static void dealSupplierInfo(IDataModel dataModel, Long bdSupplierId, DynamicObject supplierEntry) {
        // The application of the model's entity type decides which supplier master is read. Only
        // "rebm" uses the official supplier entity; every other app uses bd_supplier and
        // bd_address.
        String appId = dataModel.getDataEntityType().getAppId();// 所属应用
        // The string form of the entity type is compared below against form numbers to decide
        // whether email and fax are copied.
        String parentFormId = dataModel.getDataEntityType().toString();// 父页面id，
        String supplierAddress = null;
        DynamicObjectCollection bdSupplierLinkmans = null;
        DynamicObject bdSupplierInfo;
        // rebm应用从正式供应商获取地址和联系人
        if("rebm".equals(appId)) {
            // Only the listed fields are loaded, so any other property read from bdSupplierInfo
            // later is not populated.
            bdSupplierInfo = BusinessDataServiceHelper.loadSingle(bdSupplierId,
                    "resm_official_supplier",
                    "name,company_address,entry_linkman.contactperson,entry_linkman.contactphone,entry_linkman.isdefault_linkman,entry_linkman.contactfax,entry_linkman.contactemail");
            bdSupplierLinkmans = bdSupplierInfo.getDynamicObjectCollection("entry_linkman");
            // Email and fax are copied except on the rebm publish, bustalk and bid-open forms, and
            // a null parentFormId turns them off. For example, "rebm_bidopen" gives false, so only
            // the contact and phone are filled.
            boolean emailAddressFaxFlag = parentFormId == null ? false : !parentFormId.equals("rebm_bidpublish") &&
                    !parentFormId.equals("rebm_bustalk") && !parentFormId.equals("rebm_bidopen");

            supplierAddress = bdSupplierInfo.getString("company_address");
            // The company address is written even when it is empty, so it overwrites any address
            // already on the row.
            supplierEntry.set("address", supplierAddress);
            if (bdSupplierLinkmans != null && bdSupplierLinkmans.size() > 0) {
                // The loop does not stop at the first match, so when several linkmen are marked
                // default the last one wins. The rebm branch does not look at any invalid flag.
                for (DynamicObject linkman : bdSupplierLinkmans) {
                    boolean isdefault_linkman = linkman.getBoolean("isdefault_linkman");
                    if (isdefault_linkman) {
                        supplierEntry.set("suppliercontact", linkman.get("contactperson"));
                        supplierEntry.set("contactphone", linkman.get("contactphone"));
                        if(emailAddressFaxFlag) {
                            supplierEntry.set("email", linkman.get("contactemail"));
                            supplierEntry.set("fax", linkman.get("contactfax"));
                        }
                    }
                }
            }
        } else {
            // The bd_supplier linkman uses phone, fax and email as field names, where the official
            // supplier uses contactphone, contactfax and contactemail.
            bdSupplierInfo = BusinessDataServiceHelper.loadSingle(bdSupplierId,
                    "bd_supplier",
                    "id,name,entry_linkman.contactperson,entry_linkman.isdefault_linkman,entry_linkman.phone,entry_linkman.fax,entry_linkman.email,entry_linkman.invalid");
            bdSupplierLinkmans = bdSupplierInfo.getDynamicObjectCollection("entry_linkman");
            if (bdSupplierLinkmans != null && bdSupplierLinkmans.size() > 0) {
                // The same email and fax rule as the rebm branch, applied to the bid publish,
                // bustalk and bid-open forms.
                boolean emailAddressFaxFlag = parentFormId == null ? false : !parentFormId.equals("bid_bidpublish") &&
                        !parentFormId.equals("bid_bustalk") && !parentFormId.equals("bid_bidopen");
                for (DynamicObject linkman : bdSupplierLinkmans) {
                    Boolean invalid = linkman.getBoolean("invalid");// 禁用
                    Boolean isDefaultLinkman = linkman.getBoolean("isdefault_linkman");// 默认联系人
                    // A linkman must be both the default and not disabled. The contact person is
                    // multilingual, so its value for the current locale is taken.
                    if (isDefaultLinkman && !invalid) {
                        supplierEntry.set("suppliercontact", linkman.getLocaleString("contactperson").getLocaleValue());
                        supplierEntry.set("contactphone", linkman.get("phone"));
                        if(emailAddressFaxFlag) {
                            supplierEntry.set("email", linkman.get("email"));
                            supplierEntry.set("fax", linkman.get("fax"));
                        }
                    }
                }
            }

            // 获取基础资料值
            QFilter[] qFilter = {new QFilter("supplierid", "=", bdSupplierId.toString())};
            // Addresses are looked up by supplierid, with the supplier id passed as a string.
            DynamicObject[] bdAddressInfo = BusinessDataServiceHelper.load("bd_address",
                    "number,name,detailaddress,invalid,default", qFilter);

            if (bdAddressInfo != null && bdAddressInfo.length > 0) {
                for (DynamicObject bdAddress : bdAddressInfo) {
                    Boolean invalid = bdAddress.getBoolean("invalid");//禁用
                    Boolean defaultAddress = bdAddress.getBoolean("default");//默认地址
                    // Only an enabled default address overwrites the row, and the last match wins.
                    // If none qualifies, the row keeps whatever address it already had.
                    if (!invalid && defaultAddress) {
                        supplierEntry.set("address", bdAddress.get("detailaddress"));
                    }
                }
            }
        }
        // The supplier reference is set to the loaded object, which carries only the fields
        // selected above.
        supplierEntry.set("supplier", bdSupplierInfo);
        // 供应商统计信息
        ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
        // The statistic entity number is built from the app id. For example, "bid" gives
        // "bid_supplierstatistic" and "rebm" gives "rebm_supplierstatistic".
        DynamicObject supplierStatistic = suppStatService.getSupplierStatistic(bdSupplierId, appId + "_supplierstatistic");
        supplierEntry.set("supplierstatistic", supplierStatistic);
        // The row is marked as not new after it has been filled from master data.
        supplierEntry.set("isnew", Boolean.FALSE);
    }

    /**
     * 增补入围文案提示.
     */
    public static String invalidTipMessage(final Object bidProjectPk, final Object sourceSupplierInvitationId) {
        // The header line is always appended, so the returned text is never empty even when
        // nothing will be voided.
        StringBuilder tipMessage = new StringBuilder();
        tipMessage.append(ResManager.loadKDString("增补入围后，将对以下单据执行作废操作，请确认是否继续？\r\n",
                "SupplierInvitationUtil_5", "scm-bid-formplugin"));
        // Only entitytypeid is loaded, and only to choose between the bid and rebm entities below.
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(sourceSupplierInvitationId,
                "bid_supplierinvitation", "id,entitytypeid");
        String prefix = tempObj.getString("entitytypeid").split("_")[0];
        // The source id's string form must parse as a long, or NumberFormatException is thrown.
        Long supplierInvitationId = Long.parseLong(sourceSupplierInvitationId.toString());
        // 构建查询条件（除評標單之外）
        QFilter[] qFilters = {
                new QFilter("bidproject", QCP.equals, bidProjectPk),
                new QFilter("supplierinvitationid", QCP.equals, supplierInvitationId),
                new QFilter("billstatus", QCP.not_equals, BillStatusEnum.DISBEGIN.getVal())
        };

        // 构建查询评标单的条件
        QFilter supplierInvitationIdFilter = new QFilter("supplierinvitationid", QCP.equals, supplierInvitationId.toString());
        // The evaluation filters match supplierinvitationid as a string, while the other filters
        // use the long. Both sets exclude only DISBEGIN, so bills in INVALIDXX are still listed.
        QFilter[] qFilters1 = {
                new QFilter("bidproject", QCP.equals, bidProjectPk),
                supplierInvitationIdFilter,
                new QFilter("billstatus", QCP.not_equals, BillStatusEnum.DISBEGIN.getVal())
        };
        DynamicObject supplierInvitation;
        DynamicObject bidPublish;
        DynamicObject bidOpen;
        DynamicObject[] bidEvaluation;
        DynamicObject[] onlineBidEvaluation;

        // The source shortlist is fully loaded only to test that it exists. Publish and open bills
        // are tested through loadSingle, while the two evaluation kinds are tested through load
        // and the array length.
        if ("bid".equals(prefix)) {
            supplierInvitation = BusinessDataServiceHelper.loadSingle(sourceSupplierInvitationId, "bid_supplierinvitation");
            bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id", qFilters);
            bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id", qFilters);
            bidEvaluation = BusinessDataServiceHelper.load("bid_bidevaluation", "id", qFilters1);
            onlineBidEvaluation = BusinessDataServiceHelper.load("bid_onlinebideval", "id", qFilters);
        } else {
            supplierInvitation = BusinessDataServiceHelper.loadSingle(sourceSupplierInvitationId, "rebm_supplierinvitation");
            bidPublish = BusinessDataServiceHelper.loadSingle("rebm_bidpublish", "id", qFilters);
            bidOpen = BusinessDataServiceHelper.loadSingle("rebm_bidopen", "id", qFilters);
            bidEvaluation = BusinessDataServiceHelper.load("rebm_bidevaluation", "id", qFilters1);
            onlineBidEvaluation = BusinessDataServiceHelper.load("rebm_onlinebideval", "id", qFilters);
        }
        // Lines are appended in a fixed order: shortlist, publish, open, evaluation, online
        // evaluation. Each line ends with CRLF, so the text displays as one bill per line.
        if (supplierInvitation != null) {
            tipMessage.append(ResManager.loadKDString("作废入围单\r\n", "SupplierInvitationUtil_6", "scm-bid-formplugin"));
        }
        if (bidPublish != null) {
            tipMessage.append(ResManager.loadKDString("作废发标单\r\n", "SupplierInvitationUtil_7", "scm-bid-formplugin"));
        }
        if (bidOpen != null) {
            tipMessage.append(ResManager.loadKDString("作废开标单\r\n", "SupplierInvitationUtil_8", "scm-bid-formplugin"));
        }
        if (bidEvaluation != null && bidEvaluation.length > 0) {
            tipMessage.append(ResManager.loadKDString("作废评标单\r\n", "SupplierInvitationUtil_9", "scm-bid-formplugin"));
        }
        if (onlineBidEvaluation != null && onlineBidEvaluation.length > 0) {
            tipMessage.append(ResManager.loadKDString("作废在线评标单\r\n", "SupplierInvitationUtil_10", "scm-bid-formplugin"));
        }
        return tipMessage.toString();
    }

    /**
     * 是否存在以该单为来源的增补入围单
     */
    public static boolean existAgainSupplierInvitation(final Object supplierInvitationId) {
        // The bill is looked up under bid_supplierinvitation first, to read its entitytypeid
        // prefix.
        Boolean flag = Boolean.FALSE;
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(supplierInvitationId, "bid_supplierinvitation", "id,entitytypeid");
        String prefix = tempObj.getString("entitytypeid").split("_")[0];
        // Any shortlist in the chosen app whose sourcebillid equals this id counts. No status
        // filter applies, so a supplement in any status makes the result true.
        QFilter[] qFilters = {
                new QFilter("sourcebillid", QCP.equals, Long.parseLong(supplierInvitationId.toString()))
        };
        DynamicObject supplierInvitation;
        if ("bid".equals(prefix)) {
            supplierInvitation = BusinessDataServiceHelper.loadSingle("bid_supplierinvitation", "id", qFilters);
        } else {
            supplierInvitation = BusinessDataServiceHelper.loadSingle("rebm_supplierinvitation", "id", qFilters);
        }
        if (supplierInvitation != null) {
            flag = Boolean.TRUE;
        }
        return flag;
    }

    /**
     * 校验增补入围下游业务单据.
     */
    public static boolean checkAgainSupplierInvitationNextBusiness(final Object bidProjectPk, final Object sourceSupplierInvitationId) {
        // The result is true as soon as one downstream bill in an active status exists for the
        // project.
        boolean flag = false;
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingle(sourceSupplierInvitationId, "bid_supplierinvitation", "id,entitytypeid");
        String prefix = tempObj.getString("entitytypeid").split("_")[0];
        // 构建查询条件（除評標單之外）
        QFilter[] qFilters = {
                new QFilter("bidproject", QCP.equals, bidProjectPk),
                new QFilter("supplierinvitationid", QCP.equals, sourceSupplierInvitationId),
                new QFilter("billstatus", QCP.not_in, new String[]{BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.INVALIDXX.getVal()})
        };

        // Decision bills are matched by project alone, without the shortlist id.
        QFilter[] decisionFilters = {
                new QFilter("bidproject", QCP.equals, bidProjectPk),
                new QFilter("billstatus", QCP.not_in, new String[]{BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.INVALIDXX.getVal()})
        };

        // Publish bills are also matched by project alone, and they exclude DISBEGIN and INVALID,
        // whereas the other filter sets exclude DISBEGIN and INVALIDXX.
        QFilter[] publishFilters = {
                new QFilter("bidproject", QCP.equals, bidProjectPk),
                new QFilter("billstatus", QCP.not_in, new String[]{BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.INVALID.getVal()})
        };

        // 构建查询评标单的条件
        QFilter[] evaluationFilters = {
                new QFilter("bidproject", QCP.equals, bidProjectPk),
                new QFilter("supplierinvitationid", QCP.equals, sourceSupplierInvitationId.toString()),
                new QFilter("billstatus", QCP.not_in, new String[]{BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.INVALIDXX.getVal()})
        };

        // The else-if chain stops at the first hit. The order is publish, open, online evaluation,
        // evaluation, then decision.
        if ("bid".equals(prefix)) {
            if (QueryServiceHelper.exists("bid_bidpublish", publishFilters)) {
                flag = true;
            } else if (QueryServiceHelper.exists("bid_bidopen", qFilters)) {
                flag = true;
            } else if (QueryServiceHelper.exists("bid_onlinebideval", qFilters)) {
                flag = true;
            } else if (QueryServiceHelper.exists("bid_bidevaluation", evaluationFilters)) {
                flag = true;
            } else if (QueryServiceHelper.exists("bid_decision", decisionFilters)) {
                flag = true;
            }
        } else {
            if (QueryServiceHelper.exists("rebm_bidpublish", publishFilters)) {
                flag = true;
            } else if (QueryServiceHelper.exists("rebm_bidopen", qFilters)) {
                flag = true;
            } else if (QueryServiceHelper.exists("rebm_onlinebideval", qFilters)) {
                flag = true;
            } else if (QueryServiceHelper.exists("rebm_bidevaluation", evaluationFilters)) {
                flag = true;
            } else if (QueryServiceHelper.exists("rebm_decision", decisionFilters)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 查看入围单的招标环节
     */
    public static String getSupplierInvitationBidStep(final DynamicObject supplierInvitation) {
        // 获取招标立项
        if (supplierInvitation != null) {
            // The bidproject reference must be set and must carry currentstep, or these reads
            // fail.
            DynamicObject bidProject = supplierInvitation.getDynamicObject("bidproject");
            String currentStep = bidProject.getString("currentstep");
            if (!StringUtils.isEmpty(currentStep)) {
                // currentstep is a comma-separated list, but the test uses substring matching on
                // the whole string. When it holds both steps, bustalk is reported. For example,
                // "BidPublish,BidBustalk,BidDecision" returns "BidBustalk", while
                // "BidPublish,BidOpen" is returned unchanged.
                String[] stepArray = currentStep.split(",");
                if (stepArray != null && stepArray.length > 0 && currentStep.contains("BidBustalk")
                        && currentStep.contains("BidDecision")) {
                    return "BidBustalk";
                }
            }
            // An empty or null currentstep is returned as it is.
            return currentStep;
        }
        // A null shortlist gives null rather than a step.
        return null;
    }
}
