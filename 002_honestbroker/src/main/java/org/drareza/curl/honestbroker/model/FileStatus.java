package org.drareza.curl.honestbroker.model;

import java.io.File;

/**
 * The name of a file and whether it exists, taken when the object is made.
 */
public class FileStatus {
	private String filename;
	private boolean exists;

	public FileStatus(File file) {
		filename = file.getName();
		exists = file.exists();
	}

	public String getFilename() {
		return filename;
	}

	public boolean isExists() {
		return exists;
	}
}
