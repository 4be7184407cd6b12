/*
 * Enumerates the status values used by the site's data model.
 */
package org.drareza.curl.site.model;

public enum Status {
	NONE,
	RUNNING,
	PAUSED,
	COMPLETED,
	ERROR,
	CANCELED
}
