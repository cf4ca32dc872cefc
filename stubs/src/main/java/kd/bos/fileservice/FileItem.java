// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.fileservice;

import java.io.InputStream;

/** A file to upload: its name, the path to store it at and its content. */
public class FileItem {

	private final String name;
	private final String path;
	private final InputStream in;
	private boolean createNewFileWhenExists;

	public FileItem(String name, String path, InputStream in) {
		this.name = name;
		this.path = path;
		this.in = in;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public InputStream getInputStream() {
		return in;
	}

	public boolean isCreateNewFileWhenExists() {
		return createNewFileWhenExists;
	}

	/** true: when a file is stored at the path already, store this one at a new path; false: overwrite it. */
	public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
		this.createNewFileWhenExists = createNewFileWhenExists;
	}
}
