package org.drareza.curl.honestbroker.model;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * PropertyRepository provides autowired persistence for basic properties.
 */
@Repository
public interface PropertyRepository extends JpaRepository<Property, Long> {
	/**
	 * Find a property, by its name.
	 *
	 * @param propertyName property name to search for
	 * @return The property matched, if any
	 */
	public Property findByPropertyName(String propertyName);

	/**
	 * List all properties available in the database.
	 *
	 * @return List of all properties, ordered by property name.
	 */
	public List<Property> findAllByOrderByPropertyNameAsc();
}
