/*
 * Rebuilds a bid detail report so that it has one row per bid section. processRowData reads the
 * bid id from the first queried row, loads the matching report-data record and passes it to
 * makeSectionReport. makeSectionReport looks up the project and its first decision bill through
 * getDecition and hasDecisionInfo. For the rebm app it also finds the first contract type that has
 * bills. It then fills each section row and its deviation columns through setAndEva, and
 * setCellStyleRules colours those columns from the calinfo values that setAndEva writes.
 * makeSectionReport stores the project id in the page cache under the page id, and both hyperlink
 * handlers read it back, so they depend on the report having been built first.
 */
package kd.scm.bid.formplugin.report.biddetailquery;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.util.BidCenterCommonUtil;

/**
 * 标段维度
 * 招投标/投标管理/报表中心/招投标类/投标明细查询(标段维度)
 *
 */
public class BidSectionDeatilQueryEdit extends AbstractReportFormPlugin implements HyperLinkClickListener,
        ListRowClickListener {

    /**
     * Field keys of the report columns whose hyperlink clicks hyperLinkClick sends to the process
     * handler and the project handler.
     */
    public static final String BID_PROCESS = "currentstep";//字段名称
    public static final String BID_CENTER = "projectname";
    /**
     * Keys used by CONCTRACT and getContractData to choose which contract form is read; EC also
     * makes contracts match on section name and take auditdate and originaloftaxamount.
     */
    private static final String CQ = "REMD";//recon_contractbill
    private static final String CRQ = "crq";//npecon_contractbill
    private static final String EC = "ec";//ec_out_contract

    /**
     * Deviation column prefixes; each must equal a fieldName given to setAndEva, because the style
     * rules target the cal, str and calinfo fields it writes. REBM_STYLE adds the plan amount
     * column, which is only filled for rebm.
     */
    private static String[] BID_STYLE = new String[]{"gdeviation", "tfinalauditamount"};
    private static String[] REBM_STYLE = new String[]{"gdeviation", "tfinalauditamount", "toltalplanamount"};
    /**
     * Contract types that makeSectionReport tries in turn; as a HashSet, the order follows HashSet
     * iteration, not the order in which they were added.
     */
    private static final Set<String> CONCTRACT = new HashSet<>();

    static {
        CONCTRACT.add(CQ);
        CONCTRACT.add(CRQ);
        CONCTRACT.add(EC);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on the report grid reach hyperLinkClick through this listener.
        ReportList billList = (ReportList) this.getView().getControl("reportlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // After this step the page cache holds billtype as the app id plus _newquerysection, which
        // is bid_newquerysection here.
        super.beforeBindData(e);
        //在页面缓存中写入单据类型的id
        this.getPageCache().put("billtype", this.getAppId() + "_newquerysection");

    }

    /**
     * 超链接点击事件
     *
     * @param args
     */
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equals(fieldName, BID_PROCESS)) {
            handleBidProcessHyperLinkClick(args);

        }
        if (StringUtils.equals(fieldName, BID_CENTER)) {
            handleBidProjectNameHyperLinkClick(args);
        }
    }


    /**
     * 重写查询方法直接返回我们查询到的值，这里只有一行数据
     *
     * @param gridPK    主键
     * @param rowData   行数据
     * @param queryParam 查询条件
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Empty input leaves the report empty; otherwise only the first row is used, because the
        // list plugin filters on one report-data id and so every row carries the same bidid.
        if (rowData == null || rowData.size() <= 0) {
            return;
        }
        DynamicObject row = rowData.get(0);
        if (row == null) {
            return;
        }
        //清除rowData中的数据，按标段重新生成行
        long bidid = row.getLong("bidid");
        // Reloads the full report-data record, bid_report_data here, because the query rows hold
        // only the selected fields.
        String formId = this.getAppId() + "_report_data";
        DynamicObject reportData = BusinessDataServiceHelper.loadSingle(bidid, formId);
        // The queried rows are dropped and replaced by one row per section, built below.
        rowData.clear();
        this.makeSectionReport(reportData, rowData, bidid);
    }

    /**
     * Adds one row to rowData for each entry of the record's bidsection collection. Amounts come
     * from the section entry and are overridden by the decision bill when one exists; plan, rule
     * and contract columns are added only for the rebm app. org and bidproject must be set on the
     * record, since both are dereferenced.
     */
    public void makeSectionReport(DynamicObject reportData, DynamicObjectCollection rowData, long bidid) {
        //reportData 为当前单据的数据
        String projectformId = this.getAppId() + "_project";
        DynamicObject org = reportData.getDynamicObject("org");//组织
        // The loaded project's pk is then cached under the page id, and the hyperlink handlers
        // read it back as the project id.
        DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(reportData.getDynamicObject("bidproject").getPkValue(), projectformId);//项目信息
        DynamicObject purtype = reportData.getDynamicObject("purtype");//采购类型
        // 把当前的招标项目id放入缓存
        this.getPageCache().put(this.getPageCache().getPageId(), bidproject.getPkValue().toString());
        // 包含定标单的信息
        // 中标供应商
        // 中标的含税金额
        DynamicObject decition = this.getDecition(bidproject);
        // Stays null when there is no decision bill; rows then fall back to section amounts and a
        // winning price of zero.
        Map<String,Map<String,Object>> decisionInfoMap = null;
        //依次查询各类合同，取第一个有数据的类型
        DynamicObject[] contracts = new DynamicObject[0];
        //这是合同类型
        String conctractType = "";
        // Contracts are searched only when a decision exists and the app is rebm. The first type
        // that returns any approved bill is kept in conctractType, and the remaining types are not
        // queried.
        if (decition != null) {
            decisionInfoMap = this.hasDecisionInfo(decition);
            if (StringUtils.equals(this.getAppId(), "rebm")) {
                Iterator iterator = CONCTRACT.iterator();
                while (iterator.hasNext()) {
                    String contractKind = (String) iterator.next();
                    contracts = this.getContractData(contractKind, decition.getPkValue(),bidproject.getPkValue());
                    if (contracts != null && contracts.length > 0) {
                        conctractType = contractKind;
                        break;
                    }
                }
            }
        }
        //标段信息
        DynamicObjectCollection bidsection = reportData.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidsectionIter = bidsection.iterator();
        // Reused for every section and cleared at the start of each one; being a Set, it drops
        // duplicate project names.
        Set<String> purebtryNameBuilder = new HashSet<>();
        while (bidsectionIter.hasNext()) {
            DynamicObject next = bidsectionIter.next();
            DynamicObject rowNew = rowData.addNew();
            rowNew.set("bidid", bidid);
            rowNew.set("projectid", Long.parseLong(bidproject.getPkValue().toString()));
            rowNew.set("orgname", org.get("name"));
            rowNew.set("purtype", purtype);
            rowNew.set("projectname",bidproject.get("name"));
            rowNew.set("currentstep",bidproject.get("currentstep"));
            String sectionname = next.getString("sectionname");
            rowNew.set("sectionname", sectionname);
            Map<String, Object> decitionInfo = null;
            // Decision data is joined to sections by section name, so a section whose name does
            // not appear in the decision gets no supplier and no winning amount.
            if (decisionInfoMap != null && decisionInfoMap.size() > 0){
                decitionInfo = decisionInfoMap.get(sectionname);
            }
            //采购执行项目名称
            Set<String> planNameSet = new HashSet<>();
            Set<String> ruleNameSet = new HashSet<>();
            purebtryNameBuilder.clear();
            DynamicObjectCollection projectentry = next.getDynamicObjectCollection("projectentry");
            for (DynamicObject purpertyRow : projectentry) {
                DynamicObject purentryproject = purpertyRow.getDynamicObject("purentryproject");
                if(purentryproject != null){
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(purentryproject.getPkValue(), this.getAppId() + "_purproject");
                    purebtryNameBuilder.add(dynamicObject.getString("fullname"));
                }
                // For apps other than rebm, only the purchase project names are collected.
                if(! StringUtils.equals(this.getAppId(), "rebm")){
                    continue;
                }
                //计划名称
                DynamicObject purprojectplan = purpertyRow.getDynamicObject("purprojectplan");
                if(purprojectplan != null){
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(purprojectplan.getPkValue(), this.getAppId() + "_purplan");
                    String name = dynamicObject.getString("name");
                    planNameSet.add(name);
                }
                //原样购物清单名称
                DynamicObject cqprogcon = purpertyRow.getDynamicObject("cqprogcon");
                if(cqprogcon != null){
                    String name = cqprogcon.getString("name");
                    ruleNameSet.add(name);
                }
                DynamicObject programcontract = purpertyRow.getDynamicObject("programcontract");
                if(programcontract != null){
                    String name = programcontract.getString("name");
                    ruleNameSet.add(name);
                }
            }
            // Names are joined with ';' and the trailing separator is cut off, so {A, B} gives A;B
            // in set iteration order.
            if(purebtryNameBuilder.size() > 0 ){
                StringBuilder names = new StringBuilder();
                for (String s : purebtryNameBuilder) {
                    String value = s + ";";
                    names.append(value);
                }
                rowNew.set("purentryprojects",names.substring(0,names.length() - 1));
            }
            //固定数值计算  估算与中标差精确到2位小数 BigDecimal计算
            BigDecimal purprojecteviationcal = next.getBigDecimal("sectcontrolamount");
            rowNew.set("gdeviation", purprojecteviationcal);//估算与中标偏离
            BigDecimal sfinalauditamount = next.getBigDecimal("sfinalauditamount");
            // A final audit total from the decision's bottom section replaces the section's own
            // value.
            if(decitionInfo != null && decitionInfo.get("finalauditamount") != null){
                sfinalauditamount = (BigDecimal) decitionInfo.get("finalauditamount");
            }
            rowNew.set("tfinalauditamount", sfinalauditamount);//标段终审金额(整包)
            //默认值为0，单据内提供的字段
            BigDecimal decimal = BigDecimal.ZERO;
            // decimal stays zero when this section has no decision info; otherwise it becomes the
            // summed final price of the recommended suppliers, taken from hasDecisionInfo.
            if (decitionInfo != null) {
                if(decitionInfo.get("supplier") != null){
                    String s = decitionInfo.get("supplier").toString();
                    if(StringUtils.isNotBlank(s)){
                        rowNew.set("supplier",s);
                    }
                }
                if (decitionInfo.get("recommendBig") != null) {
                    BigDecimal temp = (BigDecimal) decitionInfo.get("recommendBig");
                    if (temp != null) {
                        decimal = temp;
                    }
                }
                if (decitionInfo.get("recommendBig") != null) {
                    BigDecimal temp = (BigDecimal) decitionInfo.get("recommendBig");
                    if (temp != null) {
                        decimal = temp;
                    }
                }
            }
            rowNew.set("finalprice", decimal);//中标供应商的含税金额
            //计算偏离值
            this.setAndEva(decimal, purprojecteviationcal, rowNew, "gdeviation");
            // Each call writes the cal, str and calinfo fields for its prefix; a winning price of
            // 110 against a base of 100 gives 10.00, "10.00% ↑" and 1.5.
            this.setAndEva(decimal, sfinalauditamount, rowNew, "tfinalauditamount");

            //以下字段仅在rebm下计算：预计金额、合同状态、包件计划、合同信息
            if(! StringUtils.equals(this.getAppId(), "rebm")){
                continue;
            }
           //预计金额
            BigDecimal toltalplanamount = next.getBigDecimal("sectplanamount");
            rowNew.set("toltalplanamount",toltalplanamount);
            //金额
            BigDecimal sectsignamount = next.getBigDecimal("sectsignamount");
            // This value is overwritten below by the matched contract sum whenever both contracts
            // and decision info exist, and it becomes 0 if no contract matches.
            rowNew.set("totalsignamount",sectsignamount);
            //计算预计金额和中标金额差值
            this.setAndEva(decimal, toltalplanamount, rowNew, "toltalplanamount");
            //合同状态
            if (decitionInfo != null && decitionInfo.get("signstatus") != null){
                String signstatus = decitionInfo.get("signstatus").toString();
                rowNew.set("contractstatus",signstatus);
            }
            //制定包件计划
            if(planNameSet != null && planNameSet.size() > 0){
                StringBuilder builder = new StringBuilder();
                for (String s : planNameSet) {
                    String value = s + ";";
                    builder.append(value);
                }
                if(builder.length() > 0){
                    String substring = builder.substring(0, builder.length() - 1);
                    rowNew.set("purproplanname",substring);
                }
            }
            //原样购物清单名称
            if(ruleNameSet != null && ruleNameSet.size() > 0){
                StringBuilder builder = new StringBuilder();
                for (String s : ruleNameSet) {
                    String value = s + ";";
                    builder.append(value);
                }
                if(builder.length() > 0){
                    String substring = builder.substring(0, builder.length() - 1);
                    rowNew.set("rulename",substring);
                }
            }
            //合同信息
            if(contracts == null || contracts.length == 0 || decitionInfo == null){
                continue;
            }
            String sectionId = decitionInfo.get("sectionId").toString();
            //定标单的标段
            String billname = "";
            String billno = "";
            Date bizdate = null;
            BigDecimal bizBig = BigDecimal.ZERO;
            String decisionsectionid = "";
            // When several contracts match, the name, number and date come from the last one in
            // array order, while the amounts are added up and rounded half-up to 2 places after
            // each addition: 100.005 plus 0 gives 100.01.
            for(DynamicObject  contract:contracts){
                //合同标段
                if(StringUtils.equals(EC,conctractType)){
                    decisionsectionid = contract.getString("bidsection");
                    if(!StringUtils.equals(sectionname,decisionsectionid)){
                        continue;
                    }
                }else{
                    decisionsectionid = contract.get("decisionsectionid").toString();
                    if(!StringUtils.equals(sectionId,decisionsectionid)){
                        continue;
                    }
                }
                billname = contract.getString("billname");
                billno = contract.getString("billno");
                if(StringUtils.equals(EC,conctractType)){
                    bizdate = contract.getDate("auditdate");
                }else{
                    bizdate = contract.getDate("bizdate");
                }
                BigDecimal amount = BigDecimal.ZERO;
                if(StringUtils.equals(EC,conctractType)){
                    amount = contract.getBigDecimal("originaloftaxamount");
                }else{
                    amount = contract.getBigDecimal("amount");
                }
                bizBig = bizBig.add(amount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            rowNew.set("hetongname",billname);
            rowNew.set("hetonganumber",billno);
            if(bizdate != null){
                rowNew.set("hetongautidate",bizdate);
            }
            //金额
            rowNew.set("totalsignamount",bizBig);
        }
    }

    //获取指向的合同
    public  DynamicObject[] getContractData(String type, Object decisionId,Object bidProjectId){
        // Loads approved bills (billstatus C) of the given type: recon and npecon contracts by
        // decision id, EC contracts by bid project id. An unknown type returns null, which
        // makeSectionReport handles the same way as having no contracts.
        DynamicObject[] contracts = null;
        if(CQ.equals(type)){
            contracts = BusinessDataServiceHelper.load("recon_contractbill",
                    "billno,billname,createtime,partyaname,partybname,amount,decisionsectionid,billstatus,bizstatus,decisionsectionid,bizdate",
                    new QFilter[]{
                            new QFilter("decisionbillid","=",decisionId),
                            new QFilter("billstatus","=","C")
                    });
        }else if(CRQ.equals(type)){
                contracts = BusinessDataServiceHelper.load("npecon_contractbill",
                        "billname,billno,partya,partyb,bizdate,decisionsectionid,amount,billstatus,bizstatus,amount",
                        new QFilter[]{
                                new QFilter("decision","=",decisionId),
                                new QFilter("billstatus","=","C")
                        });
        }else if(EC.equals(type)){
            contracts = BusinessDataServiceHelper.load("ec_out_contract",
                    "billname,billno,createtime,parta,partb,originaloftaxamount,bidsection,billstatus,contstatus,signdate,auditdate,",
                    new QFilter[]{
                            new QFilter("bidprojectf7","=",bidProjectId),
                            new QFilter("billstatus","=","C")
                    });
        }
        return contracts;
    }

    //计算偏离的值并且做差很颜色
    public void setAndEva(BigDecimal dividend, BigDecimal divisor, DynamicObject row, String fieldName) {
        //减法计算
        BigDecimal subtract = dividend.subtract(divisor).setScale(2, RoundingMode.HALF_UP);
        // The results go into three fields named from fieldName: cal holds the rounded difference
        // as text, str the percentage with an arrow, and calinfo a sign flag that
        // setCellStyleRules tests.
        row.set(fieldName + "cal", subtract.toString());
        //除法计算
        if (divisor.compareTo(BigDecimal.ZERO) == 0) {
            // A zero base skips the division; calinfo 0 means no colour rule applies.
            row.set(fieldName + "str", "0.00" + "%");
            row.set(fieldName + "calinfo", 0.0);
        } else {
            //百分数
            BigDecimal divide = subtract.divide(divisor, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
            // The percentage is the difference divided by the divisor at 4 places, times 100,
            // rounded to 2 places: 90 against 100 gives -10.00 / 100 = -0.1000, so "-10.00% ↓"
            // with calinfo -1.
            if (divide.compareTo(BigDecimal.ZERO) > 0) {
                //大于0
                row.set(fieldName + "str", divide.toString() + "%" + " ↑");
                row.set(fieldName + "calinfo", 1.5);
            } else if (divide.compareTo(BigDecimal.ZERO) < 0) {
                //小于0
                row.set(fieldName + "str", divide.toString() + "%" + " ↓");
                row.set(fieldName + "calinfo", -1);
            } else {
                //等于0
                row.set(fieldName + "str", "0.00" + "%");
                row.set(fieldName + "calinfo", 0);
            }
        }
    }

    //根据项目查询当前的定标单
    public DynamicObject getDecition(DynamicObject project) {
        // The decision form id is the app id plus _decision, bid_decision here. Only bills with
        // status C, S or R count; when several exist, the first one returned by load is used and
        // then reloaded in full, because the query asked for id only. Returns null when there is
        // none.
        StringBuilder decisionFormId = new StringBuilder();
        decisionFormId.append(this.getAppId());
        decisionFormId.append("_decision");
        Set<String> statusFilter = new HashSet<>();
        statusFilter.add("C");
        statusFilter.add("S");
        statusFilter.add("R");
        DynamicObject[] currentData = BusinessDataServiceHelper.load(decisionFormId.toString(), "id",
                new QFilter[]{
                        new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("billstatus", "in", statusFilter)
                });
        if (currentData != null && currentData.length != 0 ) {
            DynamicObject currentDatum = currentData[0];
            currentDatum = BusinessDataServiceHelper.loadSingle(currentDatum.getPkValue(), decisionFormId.toString());
            return currentDatum;
        } else {
            return null;
        }
    }

    //查询定标单中的信息
    public Map<String,Map<String,Object>> hasDecisionInfo(DynamicObject currentDatum) {
        // Maps each decision section name to its sectionId, the recommended supplier names joined
        // by ';', recommendBig and, for rebm, signstatus. A second pass adds finalauditamount from
        // the bottomsection entries that have the same name. If two sections share a name, the
        // last one is kept.
        Map<String,Map<String,Object>> result = new HashMap<>();
        DynamicObjectCollection bidsection = currentDatum.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidIter = bidsection.iterator();
        while (bidIter.hasNext()) {
            DynamicObject next = bidIter.next();
            String sectionname = next.getString("sectionname");
            DynamicObjectCollection supplierentry = next.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> iterator = supplierentry.iterator();
            //供应商
            StringBuilder builder = new StringBuilder();
            //供应商终审价格含税
            BigDecimal recommendBig = BigDecimal.ZERO;
            BigDecimal signMenoy = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject supplierInfo = iterator.next();
                //推荐中标供应商
                boolean isrecommended = supplierInfo.getBoolean("isrecommended");
                if(isrecommended){
                    DynamicObject supplier = supplierInfo.getDynamicObject("supplier");
                    if (supplier != null) {
                        String value = supplier.getString("name") + ";";
                        builder.append(value);
                    }
                    recommendBig = recommendBig.add(supplierInfo.getBigDecimal("finalprice")).setScale(2, BigDecimal.ROUND_HALF_DOWN);
                }
            }
            Map<String,Object> setctionMap = new HashMap<>();
            setctionMap.put("sectionId",next.getPkValue().toString());
            if(builder.length() > 0 ){
                String substring = builder.substring(0, builder.length() - 1);
                setctionMap.put("supplier",substring);
            }
            setctionMap.put("recommendBig",recommendBig);
            if(StringUtils.equals(this.getAppId(),"rebm")){
                String signstatus = next.getString("signstatus");
                setctionMap.put("signstatus",signstatus);
            }
            result.put(sectionname,setctionMap);
        }
        //终审金额
        bidsection = currentDatum.getDynamicObjectCollection("bottomsection");
        bidIter = bidsection.iterator();
        while (bidIter.hasNext()) {
            DynamicObject bottomNext = bidIter.next();
            // Bottom sections are linked to the first pass by name, and the summed final audit
            // amount goes into that section's map.
            String botsectionname = bottomNext.getString("botsectionname");
            //根据这个名称获取之前的MAP
            Map<String, Object> stringObjectMap = result.get(botsectionname);
            BigDecimal finalauditamount = BigDecimal.ZERO;
            DynamicObjectCollection bottomentry = bottomNext.getDynamicObjectCollection("bottomentry");
            Iterator<DynamicObject> iterator = bottomentry.iterator();
            while(iterator.hasNext()){
                DynamicObject next = iterator.next();
                BigDecimal finalauditamount1 = next.getBigDecimal("finalauditamount");
                finalauditamount = finalauditamount.add(finalauditamount1).setScale(2, BigDecimal.ROUND_HALF_DOWN);
            }
            //设置金额
            stringObjectMap.put("finalauditamount",finalauditamount);
        }
        return result;
    }

    /**
     * 配置单元格样式规则
     *
     * @param cellStyleRules
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);
        // Adds four rules per prefix: the str and cal cells are coloured by the sign of the row's
        // calinfo, with one colour below zero, another above, and none at zero.
        String[] array = BID_STYLE;
        if(StringUtils.equals(this.getAppId(), "rebm")){
            array = REBM_STYLE;
        }
        for(String flag :array){
            //字段名称
            String infFlag = flag +"calinfo";
            String calFlag = flag +"cal";
            String tempStr = flag + "str";
            //偏离设置
            //估算 比中标 高 显示-和绿色  低 显示+和红色
            CellStyleRule strGreen = new CellStyleRule();
            strGreen.setFieldKey(tempStr);
            strGreen.setForeColor("#40bd6e");
            strGreen.setCondition(infFlag+ " < 0.00");
            CellStyleRule strRed = new CellStyleRule();
            strRed.setFieldKey(tempStr);
            strRed.setForeColor("#fb2323");
            strRed.setCondition(infFlag+ " > 0.00");
            //钱
            CellStyleRule calGreen = new CellStyleRule();
            calGreen.setFieldKey(calFlag);
            calGreen.setForeColor("#40bd6e");
            calGreen.setCondition(infFlag+ " < 0.00");
            CellStyleRule calRed = new CellStyleRule();
            calRed.setFieldKey(calFlag);
            calRed.setForeColor("#fb2323");
            calRed.setCondition(infFlag+" > 0.00");
            cellStyleRules.add(strGreen);
            cellStyleRules.add(strRed);
            cellStyleRules.add(calGreen);
            cellStyleRules.add(calRed);
        }

    }

    public void handleBidProcessHyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList) evt.getSource();
        int rowIndex = evt.getRowIndex();
        IReportListModel reportModel = reportList.getReportModel();
        reportModel.getRowData(rowIndex);
        // 从缓存中获取项目id
        Object id = this.getPageCache().get(this.getPageCache().getPageId());

        // The project id comes from the page cache written by makeSectionReport, so every row
        // opens the same project.
        FormShowParameter showParameter = new FormShowParameter();
        // Opens bid_projectprocess read-only in a modal window, with the project id passed as
        // bidProjectId.
        showParameter.setFormId(getOpenFormId("projectprocess"));
        // 设置招标项目id
        showParameter.setCustomParam("bidProjectId", id);
        // 以模态窗口打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 跳转到业务协作环节
     *
     * @param args
     */
    public void handleBidProjectNameHyperLinkClick(HyperLinkClickEvent args) {
        ReportList reportList = (ReportList) args.getSource();
        int rowIndex = args.getRowIndex();
        IReportListModel reportModel = reportList.getReportModel();
        reportModel.getRowData(rowIndex);

        Object id = this .getPageCache().get(this .getPageCache().getPageId());
        long currUserId = RequestContext.get().getCurrUserId();
        //权限的控制
        BidCenterCommonUtil util = new BidCenterCommonUtil();
        // checkProjectPermission returns the text true when access is allowed; any other string is
        // shown as the error and stops the navigation.
        String message = util.checkProjectPermission(id, this.getAppId(), currUserId);
        if (!StringUtils.equals("true", message)) {
            getView().showErrorNotification(message);
            return;
        }
        this.showNewBid(id);
    }


    //跳转到业务协作环节项, 这里直接跳转到招标中心
    public void showNewBid(Object primaryKeyValue) {
        // Opens the bidcenter bill for the project in a new main tab in edit mode, passing the id
        // both as pk and as bidProjectId, with opKeyFromList set to bidproject.
        BillShowParameter showParameter = new BillShowParameter();
        String formId = this.getOpenFormId("bidcenter");
        showParameter.setFormId(formId);
        showParameter.setPkId(primaryKeyValue);
        showParameter.setCustomParam("opKeyFromList", "bidproject");
        showParameter.setCustomParam("bidProjectId", primaryKeyValue);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    public String getOpenFormId(String formType) {
        // Builds the app id, then _, then the type for the three known types; any other type
        // leaves the result null.
        String formId = null;
        switch (formType) {
            case "project"://招标项目
                formId = this.getAppId() + "_" + "project";
                break;
            case "projectprocess"://项目审批流程
                formId = this.getAppId()+ "_" + "projectprocess";
                break;
            case "bidcenter"://招标中心
                formId = this.getAppId()+ "_" + "bidcenter";
                break;
        }
        return formId;
    }

    //根据不同的模式获取当前的app_id
    public String getAppId() {
        // Every form id above starts with this value, and each rebm branch requires it to equal
        // rebm, so with bid those branches are skipped.
        String appId = "bid";
        return appId;
    }
}
