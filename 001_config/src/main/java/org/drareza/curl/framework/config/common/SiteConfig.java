package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The SiteConfig class is used for configuring a site in a job.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class SiteConfig {
    /**
     * NON_NULL omits a missing participant from the JSON.
     */
    private String name;
    private String uuid;
    private ParticipantConfig participant;
    
    
    public SiteConfig() {
    }
    
    /**
     * Stores siteId as its decimal text (7 becomes "7"). The site file name functions compare it
     * as a string.
     */
    public SiteConfig(String name, long siteId, ParticipantConfig participant) {
        this.name = name;
        this.uuid = Long.toString(siteId);
        this.participant = participant;
    }


    @Override
    public String toString() {
        return "SiteConfig(name=" + this.getName() + ", uuid=" + this.getUuid() + ", participant=" + this.getParticipant() + ")";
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
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }
    
    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    
    /**
     * @return the participant
     */
    public ParticipantConfig getParticipant() {
        return participant;
    }
    
    /**
     * @param participant the participant to set
     */
    public void setParticipant(ParticipantConfig participant) {
        this.participant = participant;
    }

}
