package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The ParticipantConfig class is used for describing the participant, the person who takes part in a job for a site.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class ParticipantConfig {
    private String name;
    private String email;

    
    public ParticipantConfig() {
    }


    @Override
    public String toString() {
        return "ParticipantConfig(name=" + this.getName() + ", email=" + this.getEmail() + ")";
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }
}
