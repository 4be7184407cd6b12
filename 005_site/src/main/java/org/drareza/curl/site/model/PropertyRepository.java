/*
 * Looks up a stored setting by name, such as those InitializeDatabase seeds.
 */
package org.drareza.curl.site.model;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PropertyRepository extends JpaRepository<Property, Long> {

	public Property findByPropertyName(String propertyName);
}
