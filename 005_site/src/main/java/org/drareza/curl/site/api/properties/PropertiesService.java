/*
 * Reads and writes Property records through PropertyRepository, using the property name as the
 * lookup key. The save method is an upsert: it updates the record found by name or creates a new
 * one.
 */
package org.drareza.curl.site.api.properties;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.site.model.Property;
import org.drareza.curl.site.model.PropertyRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PropertiesService {
    
    private static final Logger log = Logger.getLogger(PropertiesService.class);

    @Autowired private PropertyRepository propertyRepository;
    
    public Property get(String propertyName) {
        
        return propertyRepository.findByPropertyName(propertyName);
        
    }
    
    public Collection<Property> get() {
        
        return propertyRepository.findAll();
        
    }
    
    /**
     * The name lookup and the write run in one transaction, so the value is checked and changed
     * together.
     */
    @Transactional
    public Property save(String propertyName, String propertyValue) {
        
        Property property = propertyRepository.findByPropertyName(propertyName);
        
        // When no record has this name a new Property is built; otherwise only its value changes,
        // so repeated saves of one name update a single record.
        if (property == null) {
            property = new Property(propertyName, propertyValue);
        } else {
            property.setPropertyValue(propertyValue);
        }
        
        // The flush sends the change to the database before the saved entity is returned.
        return propertyRepository.saveAndFlush(property);
        
    }

}
