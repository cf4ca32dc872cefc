/*
 * Helpers for editing bid documents: they save a stored file as a bos_attachment row, read a
 * file's byte count from the attachment file service, turn editor upload results into file name
 * and path maps, move an edited temp file into the attachment file service, and open a stored file
 * in a WebOffice control. The maps returned by handleFileUrl and uploadTempFile carry the fileName
 * and url values that uploadDoc and uploadDoc2 take as arguments. The class keeps no shared state;
 * its static fields are a logger and string constants.
 */
package kd.scm.bid.formplugin.bill.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.WebOffice;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

public class WebOfficeUtil {

    private static final Logger log = Logger.getLogger(WebOfficeUtil.class.getName());
    /**
     * Property names of the bos_attachment entity written by uploadDoc and uploadDoc2, followed by
     * the map keys used in the results of handleFileUrl and uploadTempFile.
     */
    public final static String ID = "id";
    public final static String FNUMBER = "FNUMBER";
    public final static String FBILLTYPE = "FBillType";
    public final static String FINTERID = "FInterID";
    public final static String FMODIFYTIME = "FModifyTime";
    public final static String FATTACHMENTNAME = "FAttachmentName";
    public final static String FCREATETIME = "fcreatetime";
    public final static String FALIASFILENAME = "FaliasFileName";
    public final static String FEXTNAME = "FExtName";
    public final static String FATTACHMENTSIZE = "FATTACHMENTSIZE";
    public final static String FCREATEMEN = "FCREATEMEN";
    public final static String FATTACHMENTPANEL = "fattachmentpanel";
    public final static String FDESCRIPTION = "fdescription";
    public final static String FFILEID = "FFileId";
    public final static String BOS_ATTACHMENT = "bos_attachment";
    public final static String UTF8 = "utf-8";
    public final static String FILENAME = "fileName";
    public final static String FILEPATH = "filePath";
    public final static String URL = "url";
	
	
    /**
     * isContractBill 是否为合同单据，用户控制获取模版文件的参数
     *
     * @param appId         模块id
     * @param pkId          主键id
     * @param conDocFileId  关联的附件id
     * @param fileName      文件名称
     * @param fileSize      文件大小
     * @param url           文件路径
     * @param isContractBill 是否为合同单据
     * @return Long
     * @throws IOException
     */
    public static Long uploadDoc(String appId, Long pkId, Long conDocFileId, String fileName,
                                 Long fileSize, String url, boolean isContractBill,String attachmentpanel, int deleteOld) throws IOException {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);
        // The old row is deleted only when deleteOld is exactly 1 and an id was given; any other
        // value keeps it, so the new row is added beside it.
        if (deleteOld == 1) {
            if (null != conDocFileId) {
                // The new, unsaved object is used here only to supply the bos_attachment entity
                // type for the delete.
                DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), new Object[]{conDocFileId});
            }
        }
        // The id is generated before saving so the same value can be stored on the row and
        // returned to the caller.
        long id = ORM.create().genLongId(BOS_ATTACHMENT);
        dynamicObject.set(ID, id);
        dynamicObject.set(FNUMBER, UUID.randomUUID().toString());
        // The flag only picks the bill type suffix, and the panel is set the same in both
        // branches; appId "bid" gives "bid_biddocument_edit" or "bid_tendertemplate".
        if(isContractBill){
            dynamicObject.set(FBILLTYPE, appId+"_biddocument_edit");
            dynamicObject.set(FATTACHMENTPANEL, attachmentpanel);
        }else{
            dynamicObject.set(FBILLTYPE, appId+"_tendertemplate");
            dynamicObject.set(FATTACHMENTPANEL, attachmentpanel);
        }

        dynamicObject.set(FINTERID, pkId);
        Date now = new Date();
        dynamicObject.set(FMODIFYTIME, now);
        dynamicObject.set(FCREATETIME, now);
        dynamicObject.set(FALIASFILENAME, fileName);
        dynamicObject.set(FATTACHMENTNAME, fileName);
        // Keeps the text after the last dot: "plan.docx" gives "docx". A name with no dot keeps
        // the whole name, because lastIndexOf returns -1, and a null name gives "".
        dynamicObject.set(FEXTNAME,fileName!=null ? fileName.substring(fileName.lastIndexOf('.')+1):"");
        //未传文件大小时从文件服务读取
        if(fileSize==null || fileSize.longValue()==0){
            // A null or zero size is replaced by the count from getFileSize, which can itself be
            // null.
            dynamicObject.set(FATTACHMENTSIZE, getFileSize(url));
        }else{
            dynamicObject.set(FATTACHMENTSIZE, fileSize);
        }

        // The creator is the user of the current request.
        dynamicObject.set(FCREATEMEN, RequestContext.get().getUserId());
        dynamicObject.set(FDESCRIPTION,ResManager.loadKDString("模版附件", "WebOfficeUtil_0", "scm-bid-formplugin",new Object[0]));
        // FFileId holds the storage url, not a numeric id.
        dynamicObject.set(FFILEID, url);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return id;
    }

    /**
     * Runs the same steps as uploadDoc, except the caller passes the complete bill type; appId is
     * not read here.
     */
    public static Long uploadDoc2(String appId, Long pkId, Long conDocFileId, String fileName,
                                 Long fileSize, String url, String billType,String attachmentpanel, int deleteOld) throws IOException {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);
        if (deleteOld == 1) {
            if (null != conDocFileId) {
                DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), new Object[]{conDocFileId});
            }
        }
        long id = ORM.create().genLongId(BOS_ATTACHMENT);
        dynamicObject.set(ID, id);
        dynamicObject.set(FNUMBER, UUID.randomUUID().toString());
        dynamicObject.set(FBILLTYPE,billType);
        dynamicObject.set(FATTACHMENTPANEL, attachmentpanel);

        dynamicObject.set(FINTERID, pkId);
        Date now = new Date();
        dynamicObject.set(FMODIFYTIME, now);
        dynamicObject.set(FCREATETIME, now);
        dynamicObject.set(FALIASFILENAME, fileName);
        dynamicObject.set(FATTACHMENTNAME, fileName);
        dynamicObject.set(FEXTNAME,fileName!=null ? fileName.substring(fileName.lastIndexOf('.')+1):"");
        //未传文件大小时从文件服务读取
        if(fileSize==null || fileSize.longValue()==0){
            dynamicObject.set(FATTACHMENTSIZE, getFileSize(url));
        }else{
            dynamicObject.set(FATTACHMENTSIZE, fileSize);
        }

        dynamicObject.set(FCREATEMEN, RequestContext.get().getUserId());
        dynamicObject.set(FDESCRIPTION,ResManager.loadKDString("模版附件", "WebOfficeUtil_0", "scm-bid-formplugin",new Object[0]));
        dynamicObject.set(FFILEID, url);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return id;
    }

    /**
     * Returns the stream's available() count, or null when the file service returns no stream or
     * available() throws.
     */
    public static Long getFileSize(String fileUrl) throws IOException {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream in = fileService.getInputStream(fileUrl);
        if (null != in) {
            try {
                Integer available = in.available();
                return available.longValue();
            } catch (IOException e) {
                log.info(e.getMessage());
            }finally {
                // Closes the stream whether or not available() succeeded; an IOException from
                // close reaches the caller.
                in.close();
            }
        }
        return null;
    }


    /**
     * Reads only urls[0], so an empty array throws. A String entry is a storage path whose last
     * segment is renamed, while a Map entry supplies its "url" value and takes the name from
     * docname, or from name when docname is blank. Any other type returns three empty strings.
     * docurl is not read.
     */
    public static Map<String, String> handleFileUrl(Object[] urls, String docurl, String docname, String name) {
        Map<String, String> dataMap = new HashMap<>();
        Object urlData = urls[0];
        String filePath = "";
        String fileName = "";
        String url = "";
        if (urlData instanceof String) {
            filePath = urlData.toString();
            fileName = filePath.substring(filePath.lastIndexOf('/'));
            String[] files = fileName.split("\\.");
            // Only a name with exactly one dot keeps its base and extension. Otherwise a random
            // UUID and "doc" are used, so "plan.v2.docx" becomes "<uuid>.doc".
            String tFileName = files.length == 2 ? files[0] : UUID.randomUUID().toString();
            try {
                // URL-encodes the base as UTF-8; if encoding fails, the unencoded base is kept.
                tFileName = URLEncoder.encode(tFileName, UTF8);
            } catch (UnsupportedEncodingException e) {
                log.info(e.getMessage());
            }
            String tExtend = files.length == 2 ? files[1] : "doc";
            fileName = tFileName + '.' + tExtend;
            url = filePath;
        } else if (urlData instanceof Map) {
            // A Map without a "url" entry throws a NullPointerException here.
            filePath = ((Map<String, Object>) urlData).get(URL).toString();

            if (StringUtils.isBlank(docname)) {
                fileName = name;
            } else {
                fileName = docname;
            }
            url = filePath;
        }
        dataMap.put(FILENAME, fileName);
        dataMap.put(FILEPATH, filePath);
        dataMap.put(URL, url);
        return dataMap;
    }

    /**
     * Builds the storage path from the tenant and account of the current request plus the given
     * app, form, primary key and file name.
     */
    public static String getAttachmentFileName(String appId, String formId, Object pkId, String filename) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, pkId, filename);
    }

    /**
     * Only a url containing "tempfile" is moved into attachment storage. Any other url is returned
     * as given, with a size of "0". fileNameData must hold appId, formId and pkId, which are used
     * only by the save-as branch.
     */
    public static Map<String, String> uploadTempFile(String url, String docurl, String filePath, String fileName, int saveMode, Map fileNameData) {
        Map<String, String> dataMap = new HashMap<>();

        String appId = (String) fileNameData.get("appId");
        String formId = (String) fileNameData.get("formId");
        Object pkId = fileNameData.get("pkId");
        String turl = "";
        Integer available = 0;
        if (url.contains("tempfile")) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = cache.getInputStream(url);
            FileService service = FileServiceFactory.getAttachmentFileService();
            FileItem fileItem = null;
            // Overwrites the file at docurl only when docurl is set and saveMode is 0.
            // createNewFileWhenExists false keeps the existing path.
            if (StringUtils.isNotBlank(docurl) && saveMode == 0) { //覆盖
                fileItem = new FileItem(fileName, docurl, in);
                fileItem.setCreateNewFileWhenExists(false);
            } else { //另存为
                // The suffix follows filePath: "tender" with filePath "x/y.docx" becomes
                // "tender.docx", and with any other or blank filePath it becomes "tender.doc".
                String suffix = StringUtils.isNotBlank(filePath)&&filePath.endsWith(".docx")?".docx":".doc";
                fileName =fileName + suffix;

                String utf8FileName = fileName;
                try {
                    utf8FileName = URLEncoder.encode(utf8FileName, UTF8);
                } catch (UnsupportedEncodingException e) {
                    log.info(e.getMessage());
                }

                // The item gets the encoded name, while the storage path is built from the
                // unencoded name.
                fileItem = new FileItem(utf8FileName, getAttachmentFileName(appId, formId, pkId, fileName), in);
                fileItem.setCreateNewFileWhenExists(true);
            }

            try {
                // The size is read before upload reads the stream; if the read fails, the size
                // stays 0.
                available = in.available();
            } catch (IOException e) {
                log.info(e.getMessage());
            }

            turl = service.upload(fileItem);
            try {
                in.close();
            } catch (IOException e) {
                log.info(e.getMessage());
            }
            //删除缓存文件
            cache.remove(url);
            // The caller receives the new storage url in place of the temp-file url.
            url = turl;
        }

        dataMap.put(FILENAME, fileName);
        dataMap.put(FILEPATH, filePath);
        // The size is returned as a string.
        dataMap.put("FATTACHMENTSIZE", available.toString());
        dataMap.put(URL, url);
        return dataMap;
    }

    public static void openWebOfficeFile(WebOffice webOffice, String url, String fileName) {
        // Gets the full url of the stored file.
        String tUrl = UrlService.getAttachmentFullUrl(url);
        String urlName = tUrl.substring(tUrl.lastIndexOf('/'));
        // The lookahead splits only at the last dot, so "a.b.docx" gives "a.b" and "docx".
        String[] files = urlName.split("\\.(?=[^.]*$)");
        String tFileName = files[0];
        try {
            tFileName = URLEncoder.encode(tFileName, UTF8);
        } catch (UnsupportedEncodingException e) {
            log.info(e.getMessage());
        }
        // A name with no dot gets no extension.
        String tExtend = files.length == 2 ? '.' + files[1] : "";
        fileName = tFileName + tExtend;
        tUrl = tUrl.substring(0, tUrl.lastIndexOf('/'));
        // The url is rebuilt from the part before the last '/' plus the encoded name, and that
        // same name is passed to openAll.
        tUrl = tUrl + fileName;
        webOffice.openAll(tUrl, fileName);
    }

}
