/*
 * Adds IP-monitoring functions to a bidding project list: the buttons and IP columns are hidden
 * from users who are not IP admins, one operation opens the IP detail form for a selected project,
 * and another exports abnormal projects to a spreadsheet. The service app id picks the entity
 * family: "bid" uses the bid_ entities and any other value uses rebm_. The export path runs from
 * beforeDoOperation to exportEntry, then createRow and contentData, which calls StageName for
 * stage labels. The finished workbook is stored in the temporary file cache, and its URL is passed
 * to the view's download.
 */
package kd.scm.bid.formplugin.bill;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.IPMonitorUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * IP监控列表插件：控制IP监控按钮与列的可见性，并导出IP重复数据
 */
public class BidCenterOpenIPList extends AbstractListPlugin {
    /**
     * Used only in exportEntry, to log IOExceptions from writing or closing the workbook.
     */
    private static final Log logger = LogFactory.getLog(BidCenterOpenIPList.class);

    /**
     * The admin check uses the service app id and the current user id, so whether the controls
     * show depends on both the application and the user.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getServiceAppId();

        boolean isBidAdmin = IPMonitorUtil.checkIsBidIPAdmin(appId, currUserId);
        if (!isBidAdmin) {
            // Hides the two operation controls whose keys beforeDoOperation handles, so non-admins
            // cannot start those operations from this list.
            this.getView().setVisible(Boolean.FALSE, new String[]{"ipmonit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"ipdataexp"});
            // 隐藏IP监控状态与IP监控范围列
            BillList billList = (BillList) this.getControl("billlistap");
            // Columns are matched by their toString value; the ipstatus and ipscope columns get
            // visibility value 10, and all other columns keep theirs.
            List<IListColumn> columns = billList.getShowListColumns();
            for (IListColumn column : columns) {
                if (column.toString().equals("ipstatus") || column.toString().equals("ipscope")) {
                    column.setVisible(10);
                }
            }
        }
    }

    /**
     * Handles the operation keys "ipmonit" and "ipdataexp"; any other key falls through with no
     * effect beyond the superclass call.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        String appId = this.getView().getFormShowParameter().getServiceAppId();

        // For example, appId "bid" gives bid_ipdetail and bid_project, while any other value, null
        // included, gives rebm_ipdetail and rebm_project.
        String entityName = "bid_ipdetail";
        // 判断是否是招投标项目
        if (!"bid".equals(appId)) {
            entityName = "rebm_ipdetail";
        }
        String projectName = "bid_project";
        // 判断是否是招投标项目
        if (!"bid".equals(appId)) {
            projectName = "rebm_project";
        }
        if ("ipmonit".equals(operateKey)) {
            Object bidProjectId = null;
            // 获取选中的招投标项目
            if (selectedRows.size() > 0) {
                bidProjectId = selectedRows.get(0).getPrimaryKeyValue();
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(entityName);
                // The detail form receives the project's primary key as the custom parameter
                // "bidproject" and opens as a new main tab in edit status.
                formShowParameter.setCustomParam("bidproject", bidProjectId);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(formShowParameter);
            }

        } else if ("ipdataexp".equals(operateKey)) {
            // The organisation id comes from the page cache key "org"; if that entry is absent,
            // Long.parseLong throws before anything is loaded.
            String orgID = this.getPageCache().get("org");
            QFilter qFilter = new QFilter("ipstatus", "=", "unusual");
            QFilter qFilte2 = new QFilter("entitytypeid", "=", projectName);
            // Loads projects that match all three filters: the cached org, ipstatus "unusual" and
            // entitytypeid equal to the project entity. The field list must include org, purtype
            // and bidmode, because contentData reads a name from each of them.
            DynamicObject[] projects = BusinessDataServiceHelper.load(projectName, "id,name,billno,ipstatus,ipscope,org,purprojectset,purtype,setupdate,bidmode", new QFilter[]{new QFilter("org ", "=", Long.parseLong(orgID)), qFilter,qFilte2});

            // A blank URL is reported as an export failure; otherwise the file is downloaded and a
            // success message is shown.
            String url = exportEntry(projects, appId);
            if (StringUtils.isNotBlank(url)) {
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功！", "BidCenterOpenIPList_1", "scm-bid-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败,url生成失败！", "BidCenterOpenIPList_2", "scm-bid-formplugin", new Object[0]));
            }
        }


    }

    /**
     * The %s in the localized file name is filled with the current time in milliseconds, so
     * repeated exports get different names. SXSSFWorkbook(5000) keeps at most 5000 rows in memory
     * and flushes older rows to temporary files.
     */
    public static String exportEntry(DynamicObject[] bidPeoject, String appid) {
        String fileName = String.format(ResManager.loadKDString("IP监控数据%s.xlsx", "BidCenterOpenIPList_3", "scm-bid-formplugin", new Object[0]), System.currentTimeMillis());
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        createRow(wb, bidPeoject, appid);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // If writing fails, the error is only logged, and whatever bytes reached the stream
            // are still stored and returned as a URL.
            wb.write(os);
        } catch (IOException e1) {
            logger.error(e1);
        }
        byte[] content = os.toByteArray();
        InputStream in = new ByteArrayInputStream(content);

        // The whole workbook is held as a byte array and stored in the temporary file cache, which
        // returns the URL that the view downloads.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
        if (wb != null) {
            try {
                // The workbook is closed only after its bytes have been saved; a close failure is
                // logged and the URL is still returned.
                wb.close();
            } catch (IOException e2) {
                logger.error(e2);
            }
        }
        return url;
    }

    protected static void createRow(SXSSFWorkbook wb, DynamicObject[] bidProject, String appid) {
        contentData(wb, bidProject, appid);
    }

    /**
     * Writes one sheet: row 0 holds 20 headers, then one row per duplicate entry. For example, a
     * project with record R1 (2 entries) and R2 (1 entry) fills row 1 with project, R1 supplier
     * and entry data, row 2 with entry data only, and row 3 with R2 supplier and entry data.
     */
    static void contentData(SXSSFWorkbook wb, DynamicObject[] bidProjects, String appid) {

        SXSSFSheet sheet = wb.createSheet("sheet");

        // SXSSF sheets need columns tracked before autoSizeColumn can be called on them.
        sheet.trackAllColumnsForAutoSizing();
        int index = 0;
        CellStyle secondeStyle = wb.createCellStyle();

        secondeStyle.setFillForegroundColor(IndexedColors.TAN.getIndex());
        secondeStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        //  创建行
        Row row = sheet.createRow(index);
        // 添加头部数据
        String[] HeadArray = ResManager.loadKDString("招标名称,招标编号,IP监控状态,IP监控范围,采购组织,采购项目,采购类型,立项日期,采购方式,供应商名称,业务环节,IP地址,操作时间,IP是否重复,对比范围,供应商名称,招标名称,业务环节,IP地址,操作时间", "BidCenterOpenIPList_4", "scm-bid-formplugin", new Object[0]).split(",");

        // Each width becomes 1.8 times the auto-sized width in integer arithmetic, capped at
        // 65280, which POI allows as the widest column (255 characters). For example, 2048 becomes
        // 2048*18/10 = 3686.
        for (int i = 0; i < HeadArray.length; i++) {
            sheet.autoSizeColumn(i);
            sheet.setColumnWidth(i, Math.min(65280, sheet.getColumnWidth(i) * 18 / 10));
            //先设置 标题 样式
            CellStyle mustFillColumnStyle = wb.createCellStyle();
            mustFillColumnStyle.setAlignment(HorizontalAlignment.CENTER);
            mustFillColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            mustFillColumnStyle.setFillForegroundColor(IndexedColors.TAN.getIndex());
            mustFillColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            //设置 设置头部字体 样式
            Font mheadFont = wb.createFont();
            mheadFont.setColor(IndexedColors.BLACK1.getIndex());
            mustFillColumnStyle.setFont(mheadFont);
            Cell cell = row.createCell(i);
            cell.setCellStyle(mustFillColumnStyle);
            cell.setCellValue(HeadArray[i]);
        }
        // Same app-id rule as the list plugin: "bid" reads bid_uniprecord, and anything else reads
        // rebm_uniprecord.
        String name = "bid_uniprecord";
        // 判断是否是招投标项目
        if (!"bid".equals(appid)) {
            name = "rebm_uniprecord";
        }
        // 循环项目添数据
        for (DynamicObject mybidProject : bidProjects) {
            //参数初始化
            boolean isProject = true;
            // 招标项目
            long id = mybidProject.getLong("id");
            String namepeoject = mybidProject.getString("name");
            String numberpeoject = mybidProject.getString("billno");
            // Only "normal" shows as 正常; every other status shows as 异常. In the same way, only
            // "thisbidding" scope shows as 本次招标.
            String ipstatuspeoject = mybidProject.getString("ipstatus").equals("normal") ? ResManager.loadKDString("正常", "BidCenterOpenIPList_5", "scm-bid-formplugin", new Object[0]) : ResManager.loadKDString("异常", "BidCenterOpenIPList_6", "scm-bid-formplugin", new Object[0]);
            String ipscopepeoject = mybidProject.getString("ipscope").equals("thisbidding") ? ResManager.loadKDString("本次招标", "BidCenterOpenIPList_7", "scm-bid-formplugin", new Object[0]) : ResManager.loadKDString("历史招标", "BidCenterOpenIPList_8", "scm-bid-formplugin", new Object[0]);
            String orgname = mybidProject.getDynamicObject("org").getString("name");
            String purprojectset = mybidProject.getString("purprojectset");
            String purtypename = mybidProject.getDynamicObject("purtype").getString("name");
            String setupdate = new SimpleDateFormat("yyyy-MM-dd").format(mybidProject.getDate("setupdate"));
            String bidmodename = mybidProject.getDynamicObject("bidmode").getString("name");
            // Loads the IP comparison records that point to this project. Each one holds a
            // supplier IP record and an entry list of conflicting records.
            DynamicObject[] load = BusinessDataServiceHelper.load(name, "supplier,entryentity.unsupplier,entryentity.contrastrange", new QFilter[]{new QFilter("bidproject", "=", id)});

            for (DynamicObject dynamicObject : load) {
                // 添加供应商数据
                boolean issupplier = true;
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                DynamicObject recordIP = dynamicObject.getDynamicObject("supplier");
                // The record's "supplier" field is itself an IP record, with its own supplier,
                // stage, ip and operation time; the supplier name stays empty when no supplier is
                // set.
                DynamicObject supplierDynamicObject = recordIP.getDynamicObject("supplier");
                String suppierName = "";
                if (supplierDynamicObject != null){
                    suppierName = supplierDynamicObject.getString("name") ;
                }
                String stage = StageName(recordIP.getString("stage"));


                String ip = recordIP.getString("ip");
                String operationtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(recordIP.getDate("operationtime"));
                //IP重复信息启一行
                for (DynamicObject entey : entryentity) {
                    // index is raised before each createRow because row 0 holds the headers.
                    index++;
                    row = sheet.createRow(index);
                    if (isProject) {
                        Cell cell = row.createCell(0);
                        cell.setCellValue(namepeoject);
                        cell = row.createCell(1);
                        cell.setCellValue(numberpeoject);
                        cell = row.createCell(2);
                        cell.setCellValue(ipstatuspeoject);
                        cell = row.createCell(3);
                        cell.setCellValue(ipscopepeoject);
                        cell = row.createCell(4);
                        cell.setCellValue(orgname);
                        cell = row.createCell(5);
                        cell.setCellValue(purprojectset);
                        cell = row.createCell(6);
                        cell.setCellValue(purtypename);
                        cell = row.createCell(7);
                        cell.setCellValue(setupdate);
                        cell = row.createCell(8);
                        cell.setCellValue(bidmodename);
                        isProject = false;
                    }
                    if (issupplier) {
                        Cell cell = row.createCell(9);
                        cell.setCellValue(suppierName);
                        cell = row.createCell(10);
                        cell.setCellValue(stage);
                        cell = row.createCell(11);
                        cell.setCellValue(ip);
                        cell = row.createCell(12);
                        cell.setCellValue(operationtime);
                        issupplier = false;
                    }
                    // Column 13 always reads 是, since each row stands for one duplicate match.
                    Cell cell = row.createCell(13);
                    cell.setCellValue(ResManager.loadKDString("是", "BidCenterOpenIPList_14", "scm-bid-formplugin", new Object[0]));

                    // The conflicting IP record supplies columns 15–19, including the name of the
                    // project it belongs to.
                    DynamicObject unrecordIP = entey.getDynamicObject("unsupplier");

                    // Comparison range uses the same mapping as the project's IP scope: only
                    // "thisbidding" shows 本次招标.
                    String uncontrastrange = entey.getString("contrastrange").equals("thisbidding") ? ResManager.loadKDString("本次招标", "BidCenterOpenIPList_7", "scm-bid-formplugin", new Object[0]) : ResManager.loadKDString("历史招标", "BidCenterOpenIPList_8", "scm-bid-formplugin", new Object[0]);
                    DynamicObject unsupplierDynamicObject = unrecordIP.getDynamicObject("supplier");

                    String unsuppierName = "";
                   if (unsupplierDynamicObject != null){
                       unsuppierName = unsupplierDynamicObject.getString("name");
                   }
                    DynamicObject unbidproject = unrecordIP.getDynamicObject("bidproject");
                    String unbidprojectName = unbidproject.getString("name");
                    String unstage = StageName(unrecordIP.getString("stage"));
                    String unip = unrecordIP.getString("ip");
                    String unoperationtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(unrecordIP.getDate("operationtime"));

                    cell = row.createCell(14);
                    cell.setCellValue(uncontrastrange);
                    cell = row.createCell(15);
                    cell.setCellValue(unsuppierName);
                    cell = row.createCell(16);
                    cell.setCellValue(unbidprojectName);
                    cell = row.createCell(17);
                    cell.setCellValue(unstage);
                    cell = row.createCell(18);
                    cell.setCellValue(unip);
                    cell = row.createCell(19);
                    cell.setCellValue(unoperationtime);
                }
            }
        }
    }

    /**
     * Maps stage codes to localized labels; an unknown or null code gives an empty string.
     */
    static String StageName(String stage) {
        if ("download".equals(stage)) {
            return ResManager.loadKDString("标书下载", "BidCenterOpenIPList_9", "scm-bid-formplugin", new Object[0]);
        } else if ("tender".equals(stage)) {
            return ResManager.loadKDString("投标", "BidCenterOpenIPList_10", "scm-bid-formplugin", new Object[0]);
        } else if ("recall".equals(stage)) {
            return ResManager.loadKDString("撤标", "BidCenterOpenIPList_11", "scm-bid-formplugin", new Object[0]);
        } else if ("clarify".equals(stage)) {
            return ResManager.loadKDString("澄清", "BidCenterOpenIPList_12", "scm-bid-formplugin", new Object[0]);
        } else if ("bustalk".equals(stage)) {
            return ResManager.loadKDString("商务谈判", "BidCenterOpenIPList_13", "scm-bid-formplugin", new Object[0]);
        } else {
            return "";
        }
    }

}
