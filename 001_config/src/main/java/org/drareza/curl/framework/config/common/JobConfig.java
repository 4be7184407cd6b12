package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The JobConfig class is used for configuring a job.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class JobConfig {
    /**
     * NON_NULL leaves null fields out of the JSON. version is a primitive int, so it is always
     * written, as 0 when never set.
     */
    private String name;
    private String uuid;
    private int version;
    private String expiration;

    
    public JobConfig() {
    }
    
    /**
     * Stores jobId as its decimal text (42 becomes "42"). The expiration is formatted as
     * yyyy-MM-dd in the JVM default time zone.
     */
    public JobConfig(String name, long jobId, int version, Date expiration) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        this.name = name;
        this.uuid = Long.toString(jobId);
        this.version = version;
        this.expiration = format.format(expiration);
    }


    @Override
    public String toString() {
        return "JobConfig(name=" + this.getName() + ", uuid=" + this.getUuid() + ", version=" + this.getVersion() + ", expiration=" + this.getExpiration() + ")";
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
     * @return the version
     */
    public int getVersion() {
        return version;
    }
    
    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }
    
    
    /**
     * @return the expiration
     */
    public String getExpiration() {
        return expiration;
    }
    
    /**
     * @param expiration the expiration to set
     */
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
}
