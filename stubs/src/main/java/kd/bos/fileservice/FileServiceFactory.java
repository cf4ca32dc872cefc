// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.fileservice;

import java.io.InputStream;

import standin.FileStore;

/** Gives the file services; the attachment file service keeps its files in memory. */
public class FileServiceFactory {

	private static final FileService ATTACHMENT = new FileService() {
		public String upload(FileItem item) {
			String path = item.getPath();
			if (item.isCreateNewFileWhenExists()) {
				int dot = path.lastIndexOf('.');
				int slash = path.lastIndexOf('/');
				String stem = dot > slash ? path.substring(0, dot) : path;
				String ext = dot > slash ? path.substring(dot) : "";
				for (int i = 1; FileStore.exists(path); i++) {
					path = stem + "(" + i + ")" + ext;
				}
			}
			FileStore.put(path, item.getInputStream());
			return path;
		}

		public InputStream getInputStream(String path) {
			return FileStore.open(path);
		}
	};

	public static FileService getAttachmentFileService() {
		return ATTACHMENT;
	}
}
