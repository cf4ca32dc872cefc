/*
 * Convert plug-in that completes purchase contracts built from bid_decision bills. For each target
 * contract it loads the source decision, then picks the contract type from the bid project's
 * business type. Next it sets each entry's project through the decision's supfinaldetail rows.
 * Last it sets a settlement currency and copies defaults returned by the scmc contract service
 * onto the header and entries. The steps run in that order for each target, and a target with no
 * source rows ends the whole loop.
 */
package kd.scm.bid.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BidDecisionToScmcPurContPlugin  extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Gets the target data entities of the main entity type produced by this conversion.
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // "ConvertSource" holds the source rows of this target; only the first is used.
            List<DynamicObject> value = (List<DynamicObject>) extendedDataEntity.getValue("ConvertSource");
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (value.size() == 0) {
                BizLog.log("=====================logInfo: not found decision bill===================================");
                // return rather than continue, so this target and every later one get none of the
                // values below.
                return;
            }
            DynamicObject val = value.get(0);
            // Reloads the decision with its bid project and section details, keyed by the first
            // source row's id.
            DynamicObject decision = BusinessDataServiceHelper.loadSingle(
                    "bid_decision",
                    "bidproject,bidsection,supfinaldetail,lpurentryproject",
                    new QFilter[]{new QFilter("id", QCP.equals, val.getLong("id"))});
            setContractType(dataEntity, decision);
            setBillEntryProject(dataEntity, decision);
            setContractDefaultValue(dataEntity);
		}
    }

    /**
     * Sets settlecurrency to the bd_currency record with id 1 before the service call. Defaults
     * are copied back only when the service returns a non-empty list, and only its first bill is
     * used.
     */
    protected void setContractDefaultValue(DynamicObject dataEntity) {
        List<DynamicObject> bills = new ArrayList<DynamicObject>(16);
        DynamicObject bd_currency = BusinessDataServiceHelper.loadSingle(1L, "bd_currency");
        dataEntity.set("settlecurrency", bd_currency);
        bills.add(dataEntity);

        // Calls batPurContractDefValue of the scmc conm IContractBotpService with a list holding
        // only this contract.
        List<DynamicObject> contBills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService(
                "scmc", "conm", "IContractBotpService",
                "batPurContractDefValue", new Object[]{bills});
        if (contBills == null || contBills.size() == 0) {
            return;
        }
        DynamicObject contBill = contBills.get(0);

        // Copies the service's values for category, operator, rates, parties, totals and statuses
        // onto the target header.
        dataEntity.set("category", contBill.get("category"));
        dataEntity.set("operatorgroup", contBill.get("operatorgroup"));
        dataEntity.set("operator", contBill.get("operator"));
        dataEntity.set("dept", contBill.get("dept"));
        dataEntity.set("exratetable", contBill.get("exratetable"));
        dataEntity.set("exchangerate", contBill.get("exchangerate"));
        dataEntity.set("settletype", contBill.get("settletype"));
        dataEntity.set("exchangetype", contBill.get("exchangetype"));
        dataEntity.set("providersupplier", contBill.get("providersupplier"));
        dataEntity.set("providerlinkman", contBill.get("providerlinkman"));
        dataEntity.set("provideraddress", contBill.get("provideraddress"));
        dataEntity.set("invoicesupplier", contBill.get("invoicesupplier"));
        dataEntity.set("receivesupplier", contBill.get("receivesupplier"));
        dataEntity.set("party2nd", contBill.get("party2nd"));
        dataEntity.set("contactperson2nd", contBill.get("contactperson2nd"));
        dataEntity.set("phone2nd", contBill.get("phone2nd"));
        dataEntity.set("contparties", contBill.get("contparties"));
        dataEntity.set("party1st", contBill.get("party1st"));
        dataEntity.set("contactperson1st", contBill.get("contactperson1st"));
        dataEntity.set("phone1st", contBill.get("phone1st"));
        dataEntity.set("totaltaxamount", contBill.get("totaltaxamount"));
        dataEntity.set("totalamount", contBill.get("totalamount"));
        dataEntity.set("totalallamount", contBill.get("totalallamount"));
        dataEntity.set("conmprop", contBill.get("conmprop"));
        dataEntity.set("currency", contBill.get("currency"));
        dataEntity.set("reviewstatus", contBill.get("reviewstatus"));
        dataEntity.set("signstatus", contBill.get("signstatus"));
        dataEntity.set("filingstatus", contBill.get("filingstatus"));

        setEntryData(dataEntity, contBill);
    }

    /**
     * Pairs entry rows by position, copying prices, amounts, quantities, units and settlement org
     * from the returned bill. The returned bill must have no more entry rows than the target, or
     * get(i) throws.
     */
    protected  void setEntryData(DynamicObject dataEntity, DynamicObject contBill) {
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        DynamicObjectCollection fakeBillentry = contBill.getDynamicObjectCollection("billentry");
        for (int i = 0; i < fakeBillentry.size(); i++) {
            DynamicObject fakeEntryRow = fakeBillentry.get(i);
            DynamicObject entryRow = billentry.get(i);

            entryRow.set("price", fakeEntryRow.get("price"));
            entryRow.set("amount", fakeEntryRow.get("amount"));
            entryRow.set("taxamount", fakeEntryRow.get("taxamount"));
            entryRow.set("amountandtax", fakeEntryRow.get("amountandtax"));
            entryRow.set("curamount", fakeEntryRow.get("curamount"));
            entryRow.set("curtaxamount", fakeEntryRow.get("curtaxamount"));
            entryRow.set("curamountandtax", fakeEntryRow.get("curamountandtax"));
            entryRow.set("baseqty", fakeEntryRow.get("baseqty"));
            entryRow.set("baseunit", fakeEntryRow.get("baseunit"));
            entryRow.set("auxunit", fakeEntryRow.get("auxunit"));
            entryRow.set("auxqty", fakeEntryRow.get("auxqty"));
            entryRow.set("entrysettleorg", fakeEntryRow.get("entrysettleorg"));
        }
    }

    /**
     * Builds a map from each supfinaldetail row's primary key to the bdproject of its
     * lpurentryproject. Each target entry then looks up its project by srcbillentryid. Detail 101
     * with project P gives P to an entry whose srcbillentryid is 101, while an entry with no match
     * gets null.
     */
    protected void setBillEntryProject(DynamicObject dataEntity, DynamicObject decision) {
        Map<Long, DynamicObject> bdProjectMap = new HashMap(16);

        DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");
        bidsection.forEach(section -> {
            DynamicObjectCollection supfinaldetail = section.getDynamicObjectCollection("supfinaldetail");
            supfinaldetail.forEach(detail -> {
                DynamicObject lpurentryproject = detail.getDynamicObject("lpurentryproject");
                if (lpurentryproject == null) {
                    // Inside the lambda, return skips only this detail row.
                    return;
                }
                DynamicObject bdproject = lpurentryproject.getDynamicObject("bdproject");
                bdProjectMap.put((Long) detail.getPkValue(), bdproject);
            });
        });

        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        billentry.forEach(entry -> {
            long srcbillentryid = entry.getLong("srcbillentryid");
            entry.set("project", bdProjectMap.get(srcbillentryid));
        });
    }

    protected void setContractType(DynamicObject dataEntity, DynamicObject decision) {
        // Reads the bidproject id of the decision; 0 means the decision has no bid project, and
        // the type is left unchanged.
        DynamicObject queryDecision = QueryServiceHelper.queryOne("bid_decision", "bidproject",
                new QFilter[]{new QFilter("id", QCP.equals, decision.getLong("id"))});
        long bidproject = queryDecision.getLong("bidproject");
        if (bidproject != 0L) {
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                    "bid_project",
                    "scmcbiztype",
                    new QFilter[]{new QFilter("id", QCP.equals, bidproject)});
            DynamicObject scmcBiztype = bidProject.getDynamicObject("scmcbiztype");
            // Without a business type the contract type is left unchanged.
            if (scmcBiztype == null) {
                BizLog.log("NO BIZTYPE IN BID_PROJECT!!!!!!!!!!!!!!!!!!!!!!!!");
                return;
            }
            long scmcBiztypeId = (long) scmcBiztype.getPkValue();
            String number = scmcBiztype.getString("number");
            long conmTypeId = 0L;
            // 按业务类型编码映射合同类型，其余按业务类型查询
            switch (number) {
                case "110":
                    conmTypeId = 712021156571496448L;
                    break;
                case "111":
                    conmTypeId = 955088578298276864L;
                    break;
                case "113":
                    conmTypeId = 955089097318230016L;
                    break;
                case "130":
                    conmTypeId = 955089518501850112L;
                    break;

                default:
                    // Other numbers take the first conm_type whose biztype matches; if none is
                    // found the id stays 0.
                    DynamicObjectCollection types = QueryServiceHelper.query("conm_type",
                            "id,",
                            new QFilter[]{new QFilter("biztype", QCP.equals, scmcBiztypeId)});
                    if (types != null && types.size() > 0) {
                        conmTypeId = types.get(0).getLong("id");
                    }
                    break;
            }
            // The type is set only when an id was found, so the value made by the conversion is
            // kept otherwise.
            if (conmTypeId != 0L) {
                DynamicObject conm_type = BusinessDataServiceHelper.loadSingle(conmTypeId, "conm_type");
                dataEntity.set("type", conm_type);
            }
        }
    }

}
