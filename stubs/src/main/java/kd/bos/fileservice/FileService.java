// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.fileservice;

import java.io.InputStream;

/** A file service: stores the bytes it is given under a path and gives them back. */
public interface FileService {

	/** Stores the item's bytes and returns the path they are stored at. */
	String upload(FileItem item);

	/** The bytes stored at the path (or url), or null. */
	InputStream getInputStream(String path);
}
