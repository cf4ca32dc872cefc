package kd.scm.bid.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件的复制、同步、删除与打包下载
 */
public class BidFileHelper {

    /**
     * Entity key of the attachment records that this helper loads and creates.
     */
    public static final String BD_ATTACHMENT = "bd_attachment";

    /**
     * 复制一份附件资料（连同文件内容），复制失败时返回null
     */
    public static DynamicObject copyBdAttachment(DynamicObject attachment) {
        if (attachment == null) {
            return null;
        }
        // The record is reloaded by key, so only the key of the passed object matters; the result
        // is null when the record is gone or its file cannot be copied.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(attachment.getPkValue(), BD_ATTACHMENT);
        if (source == null) {
            return null;
        }
        String url = source.getString("url");
        String newUrl = copyFile(source.getString("name"), url);
        if (newUrl == null) {
            return null;
        }
        // The copy gets a fresh id, a fresh uid and the new url, while name, size, type,
        // description, status and creator come from the source; it is saved before it is returned.
        DynamicObject newAttachment = BusinessDataServiceHelper.newDynamicObject(BD_ATTACHMENT);
        newAttachment.set("id", ORM.create().genLongId(BD_ATTACHMENT));
        newAttachment.set("name", source.get("name"));
        newAttachment.set("url", newUrl);
        newAttachment.set("size", source.get("size"));
        newAttachment.set("type", source.get("type"));
        newAttachment.set("description", source.get("description"));
        newAttachment.set("status", source.get("status"));
        newAttachment.set("uid", getUid());
        newAttachment.set("creator", source.get("creator"));
        newAttachment.set("createtime", new Date());
        newAttachment.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{newAttachment});
        return newAttachment;
    }

    /**
     * 由附件面板的附件数据（name、url、size、type、description）建附件资料
     */
    public static List<DynamicObject> copyToEntryAttachment(List<Map<String, Object>> attachments) {
        List<DynamicObject> attachmentList = new ArrayList<>();
        if (attachments == null || attachments.isEmpty()) {
            return attachmentList;
        }
        for (Map<String, Object> attach : attachments) {
            // Each map becomes a new record with status B, a fresh id, the current user as
            // creator, and the map's uid or a generated one; the url in the map is reused, and no
            // file is copied.
            DynamicObject newAttachment = BusinessDataServiceHelper.newDynamicObject(BD_ATTACHMENT);
            newAttachment.set("id", ORM.create().genLongId(BD_ATTACHMENT));
            newAttachment.set("name", attach.get("name"));
            newAttachment.set("url", attach.get("url"));
            newAttachment.set("size", attach.get("size"));
            newAttachment.set("type", attach.get("type"));
            newAttachment.set("description", attach.get("description"));
            newAttachment.set("status", "B");
            Object uid = attach.get("uid");
            newAttachment.set("uid", uid == null ? getUid() : uid.toString());
            newAttachment.set("creator", RequestContext.get().getUserId());
            newAttachment.set("createtime", new Date());
            newAttachment.set("modifytime", new Date());
            attachmentList.add(newAttachment);
        }
        // All records are saved in one batch, while null or empty input returns an empty list
        // without saving.
        SaveServiceHelper.save(attachmentList.toArray(new DynamicObject[0]));
        return attachmentList;
    }

    /**
     * 把A单据附件面板上的附件复制到B单据的附件面板
     */
    public static void copyFileFromAToB(String formIdA, Object pkIdA, String keyA, String formIdB, Object pkIdB,
                                        String keyB) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formIdA, pkIdA, keyA);
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        List<Map<String, Object>> newAttachments = new ArrayList<>();
        for (Map<String, Object> attach : attachments) {
            // Each panel entry is copied as a map and given a copied file url and a new uid; when
            // the file copy fails, the entry keeps the source url.
            Map<String, Object> newAttach = new HashMap<>(attach);
            String newUrl = copyFile((String) attach.get("name"), (String) attach.get("url"));
            if (newUrl != null) {
                newAttach.put("url", newUrl);
            }
            newAttach.put("uid", getUid());
            newAttachments.add(newAttach);
        }
        // The new entries are uploaded to B's panel in one call.
        AttachmentServiceHelper.upload(formIdB, pkIdB, keyB, newAttachments);
    }

    /**
     * 同步附件：B单据附件面板的附件与A单据的一致
     */
    public static void synFileFromAToB(String formIdA, Object pkIdA, String keyA, String formIdB, Object pkIdB,
                                       String keyB) {
        // Removal comes first because copying first would let the removal delete the entries that
        // were just copied.
        removeAllFile(formIdB, pkIdB, keyB);
        copyFileFromAToB(formIdA, pkIdA, keyA, formIdB, pkIdB, keyB);
    }

    /**
     * 删除单据附件面板上的全部附件
     */
    public static void removeAllFile(String formId, Object pkId, String key) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, pkId, key);
        if (attachments == null) {
            return;
        }
        for (Map<String, Object> attach : attachments) {
            // Entries are removed one at a time by uid; the key is used only to list them.
            AttachmentServiceHelper.remove(formId, pkId, attach.get("uid"));
        }
    }

    /**
     * 把附件资料打成一个zip包，返回其下载地址
     */
    public static String downloadByAttachmentIds(String fileName, List<Long> attachmentIds) {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return null;
        }
        DynamicObject[] attachments = BusinessDataServiceHelper.load(BD_ATTACHMENT, "id,name,url",
                new QFilter[]{new QFilter("id", "in", attachmentIds)});
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Set<String> names = new HashSet<>();
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            for (DynamicObject attachment : attachments) {
                String name = attachment.getString("name");
                // Duplicate names get a counter prefix: three files named a.pdf become a.pdf,
                // (1)a.pdf and (2)a.pdf, because the counter restarts at 1 for each file and rises
                // until the name is unused.
                int i = 1;
                String entryName = name;
                while (!names.add(entryName)) {
                    entryName = "(" + i++ + ")" + name;
                }
                zos.putNextEntry(new ZipEntry(entryName));
                // Each file stream is closed once its bytes are written, and a null stream
                // produces an empty entry.
                try (InputStream in = fileService.getInputStream(attachment.getString("url"))) {
                    copy(in, zos);
                }
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Makes sure the cached file name ends with .zip, so report becomes report.zip.
        String zipName = fileName.endsWith(".zip") ? fileName : fileName + ".zip";
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName,
                new ByteArrayInputStream(os.toByteArray()), 5000);
    }

    /**
     * 复制文件服务中的一个文件，返回新文件地址
     */
    protected static String copyFile(String name, String url) {
        // Returns null for a missing url, a missing stream or a read failure, which leaves it to
        // callers whether to fall back.
        if (url == null) {
            return null;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = fileService.getInputStream(url)) {
            if (in == null) {
                return null;
            }
            // The copy goes into a new random folder beside the source: /a/b/f.pdf named f.pdf
            // becomes /a/b/, a random UUID folder, then /f.pdf, and a url without a slash gets no
            // prefix.
            String path = url.substring(0, url.lastIndexOf('/') + 1) + UUID.randomUUID().toString() + "/" + name;
            FileItem fileItem = new FileItem(name, path, in);
            fileItem.setCreateNewFileWhenExists(true);
            return fileService.upload(fileItem);
        } catch (IOException e) {
            return null;
        }
    }

    private static void copy(InputStream in, ZipOutputStream out) throws IOException {
        if (in == null) {
            return;
        }
        // Copies in 8192-byte chunks until read returns -1.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Builds a uid from rc-upload-, the current time in milliseconds, a hyphen, and the first four
     * characters of a random UUID.
     */
    private static String getUid() {
        return "rc-upload-" + new Date().getTime() + "-" + UUID.randomUUID().toString().substring(0, 4);
    }
}
