/*
 * JPA entity for one application setting: a name and a text value under an id that the database
 * generates.
 */
package org.drareza.curl.honestbroker.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A named application setting. Values are stored as text, so readers parse them.
 */
@Entity
public class Property {
	/**
	 * Null until the entity is saved, because an identity column assigns it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String propertyName;
	private String propertyValue;

	public Property() {
	}

	/**
	 * Leaves the id null, so a new setting gets its id only when saved.
	 */
	public Property(String propertyName, String propertyValue) {
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public Long getId() {
		return id;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
