package org.seldeno.util;

import java.io.Serializable;

/**
 * A file of an application, as the AP manager lists it
 */
public class FileInfo implements Serializable {
	protected String name = null;
	protected long lastModified = 0;
	protected long length = 0;
	
	/**
	 * Constructor
	 * @param name File Name, relative to the application's folder ('/' between folders)
	 */
	public FileInfo(String name, long lastModified, long length) {
		this.name = name;
		this.lastModified = lastModified;
		this.length = length;
	}

	/**
	 * getter for name
	 */
	public String getName() {
		return name;
	}

	/**
	 * getter for lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * getter for length
	 */
	public long getLength() {
		return length;
	}

}
