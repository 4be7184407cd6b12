package org.drareza.curl.site.model;

import java.io.File;

import lombok.Getter;

/**
 * A file's name and whether it exists on the server.
 */
@Getter
public class FileStatus {

	private String name;
	private boolean exists;

	public FileStatus(File file) {
		this.name = file.getName();
		this.exists = file.exists();
	}
}
