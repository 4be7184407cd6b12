/*
 * Reads and upserts Property records through PropertyRepository: one lookup by name, a listing
 * ordered by name, and a save that updates an existing record or inserts a new one.
 */
package org.drareza.curl.honestbroker.api.properties;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.model.Property;
import org.drareza.curl.honestbroker.model.PropertyRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PropertiesService {

    private final static Logger log = Logger.getLogger(PropertiesService.class);

    @Autowired
    private PropertyRepository propertyRepository;

    public Property get(String propertyName) {
        return propertyRepository.findByPropertyName(propertyName);
    }

    public Collection<Property> get() {
        return propertyRepository.findAllByOrderByPropertyNameAsc();
    }

    @Transactional
    public Property save(String propertyName, String propertyValue) {
        Property property = propertyRepository.findByPropertyName(propertyName);
        // No record under that name means a new Property is built. Otherwise only the value of the
        // found record changes, so its name stays as stored.
        if (property == null) {
            property = new Property(propertyName, propertyValue);
        } else {
            property.setPropertyValue(propertyValue);
        }
        // saveAndFlush writes to the database immediately within the transaction, so a constraint
        // failure surfaces from this call rather than at commit.
        return propertyRepository.saveAndFlush(property);
    }
}
