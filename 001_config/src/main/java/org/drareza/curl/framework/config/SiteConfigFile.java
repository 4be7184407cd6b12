/*
 * Reads and writes a site configuration as JSON with Jackson, guarding its content with a
 * checksum. unmarshal parses the stream, blanks the checksum field, re-serializes the object and
 * compares ChecksumHandler.generate(job version, JSON) with the stored value. marshal does the
 * same blanking and generation before writing, so both sides hash the same form of the object.
 * generateFilename and validateFilename share one naming scheme built from the job and site names,
 * their uuids and the job version. The file overloads open a stream and hand it to the stream
 * overloads, which close it in their finally blocks.
 */
package org.drareza.curl.framework.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.drareza.curl.framework.config.common.ApplicationConfig;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.framework.config.common.VariableConfig;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * The SiteConfigFile class is used for marshalling and unmarshalling site config files.
 */
public class SiteConfigFile {
    
    private JobConfig job;
    private ApplicationConfig application;
    private SiteConfig site;
    private String[] keys;
    private String[] sourceVariables;
    private VariableConfig[] normalizationVariables;
    private VariableConfig[] customizationVariables;
    private VariableConfig[] obfuscationVariables;
    /**
     * Holds the checksum read from or written to the file; it is temporarily set to "" while
     * hashing so the hashed JSON never contains the checksum itself.
     */
    private String checksum;
    
    
    /**
     * Only a missing or unopenable file is wrapped here; parse and checksum errors come from the
     * stream overload, which also closes the stream.
     */
    public static SiteConfigFile unmarshal(File file) throws ErrorException {
        SiteConfigFile config = null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            config = SiteConfigFile.unmarshal(inputStream);
            
        } catch (FileNotFoundException e) {
            throw new ErrorException(String.format("Error unmarshalling site configuration file %1$s", file.getName()), e);
        }
        return config;
    }
    


    public static SiteConfigFile unmarshal(InputStream inputStream) throws ErrorException {
        SiteConfigFile configFile = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The job section must be present, because its version is passed into the checksum
            // below.
            configFile = mapper.readValue(inputStream, SiteConfigFile.class);
 
            // Validate checksum
            String checksum = configFile.getChecksum();
            // Blanking here mirrors marshal, which hashed the object while its checksum was "", so
            // both hashes cover the same JSON shape.
            configFile.setChecksum("");

            // A mismatch means the content, the job version or the stored checksum was altered
            // after marshal wrote it.
            if (!ChecksumHandler.generate(configFile.getJob().getVersion(), mapper.writeValueAsString(configFile)).equals(checksum)) {
                throw new ErrorException("Invalid checksum found in site configuration file.");
            }

            // Restored so callers see the checksum that was stored in the file.
            configFile.setChecksum(checksum);
        } catch (IOException e) {
            throw new ErrorException("Error unmarshalling site configuration file.", e);
        } finally {
            // The stream is closed on success and on failure; a failure to close is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }            
        }
            
        return configFile;
    }
    

    /**
     * Any IOException from opening the file is reported with the file name; the stream overload
     * closes the stream.
     */
    public void marshal(File file) throws ErrorException {
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            marshal(outputStream);
            
        } catch (IOException e) {
            throw new ErrorException(String.format("Error marshalling site configuration file %1$s", file.getName()), e);
        }
    }
    
    

    public void marshal(OutputStream outputStream) throws ErrorException {
        try {
            ObjectMapper mapper = new ObjectMapper();
           
            // Generate and set the checksum
            setChecksum("");
            // The hash covers the JSON with an empty checksum, matching the check in unmarshal.
            String checksum = ChecksumHandler.generate(this.getJob().getVersion(), mapper.writeValueAsString(this));
            setChecksum(checksum);
            
            // Write out the site config
            mapper.writeValue(outputStream, this);
            
        } catch (JsonProcessingException e) {
            throw new ErrorException("Error marshalling site configuration file.", e);
        } catch (IOException e) {
            throw new ErrorException("Error marshalling site configuration file.", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {}
            }            
        }
    }
    
    
    /**
     * Each name has every character other than letters, digits, underscore and hyphen replaced by
     * underscore, then is cut to 50 characters, so no dot can come from a name. For example, job
     * "My Job!" with uuid "42" and version 3, and site "Site A" with uuid "7", gives
     * "My_Job_.42.3.Site_A.7.site.json".
     */
    public String generateFilename() {
        StringBuilder filename = new StringBuilder();
        filename.append(String.format("%.50s", this.job.getName().replaceAll("[^\\w-]", "_"))).append(".")
                .append(this.job.getUuid()).append(".")
                .append(this.job.getVersion()).append(".")
                .append(String.format("%.50s", this.site.getName().replaceAll("[^\\w-]", "_"))).append(".")
                .append(this.site.getUuid()).append(".")
                .append("site.json");
        
        return filename.toString();
    }
    
    
    public void validateFilename(String filename) throws ErrorException {
        // Splits on literal dots; a name built by generateFilename yields exactly seven tokens,
        // the last two being "site" and "json".
        String[] tokens = filename.split("\\.");
        
        if (tokens.length != 7) {
            throw new ErrorException("File name of site configuration file does not have expected format.");
        }

        // Rebuilds the sanitized, 50-character job name the same way generateFilename does, so
        // only a name made from this object's job matches.
        if (!tokens[0].equals(String.format("%.50s", this.job.getName().replaceAll("[^\\w-]", "_")))) {
            throw new ErrorException("File name of site configuration file does not have expected job name.");
        }
        
        if (!tokens[1].equals(this.job.getUuid())) {
            throw new ErrorException("File name of site configuration file does not have expected job uuid.");
        }
        
        // The version is compared as its decimal string, so "03" would not match version 3.
        if (!tokens[2].equals(Integer.toString(this.job.getVersion()))) {
            throw new ErrorException("File name of site configuration file does not have expected job version.");
        }

        // Applies the same sanitizing and truncation to the site name as generateFilename.
        if (!tokens[3].equals(String.format("%.50s", this.site.getName().replaceAll("[^\\w-]", "_")))) {
            throw new ErrorException("File name of site configuration file does not have expected site name.");
        }
        
        if (!tokens[4].equals(this.site.getUuid())) {
            throw new ErrorException("File name of site configuration file does not have expected site uuid.");
        }

        if (!tokens[5].equals("site")) {
            throw new ErrorException("File name of site configuration file does not have expected configuration type.");
        }
        
        if (!tokens[6].equals("json")) {
            throw new ErrorException("File name of site configuration file does not have expected file type.");
        }
    }


    @Override
    public String toString() {
        // Arrays.deepToString prints array contents, or "null" for a null array, instead of array
        // identity.
        return "SiteConfigFile(job=" + this.getJob() + ", application=" + this.getApplication() + ", site=" + this.getSite() + ", keys=" + Arrays.deepToString(this.getKeys()) + ", sourceVariables=" + Arrays.deepToString(this.getSourceVariables()) + ", normalizationVariables=" + Arrays.deepToString(this.getNormalizationVariables()) + ", customizationVariables=" + Arrays.deepToString(this.getCustomizationVariables()) + ", obfuscationVariables=" + Arrays.deepToString(this.getObfuscationVariables()) + ", checksum=" + this.getChecksum() + ")";
    }


    public JobConfig getJob() {
        return job;
    }


    public void setJob(JobConfig job) {
        this.job = job;
    }


    public ApplicationConfig getApplication() {
        return application;
    }


    public void setApplication(ApplicationConfig application) {
        this.application = application;
    }


    public SiteConfig getSite() {
        return site;
    }


    public void setSite(SiteConfig site) {
        this.site = site;
    }


    public String[] getKeys() {
        return keys;
    }


    public void setKeys(String[] keys) {
        this.keys = keys;
    }
    
    
    public String[] getSourceVariables() {
        return sourceVariables;
    }
    
    
    public void setSourceVariables(String[] sourceVariables) {
        this.sourceVariables = sourceVariables;
    }
    
    
    public VariableConfig[] getNormalizationVariables() {
        return normalizationVariables;
    }
    
    
    public void setNormalizationVariables(VariableConfig[] normalizationVariables) {
        this.normalizationVariables = normalizationVariables;
    }
    
    
    public VariableConfig[] getCustomizationVariables() {
        return customizationVariables;
    }
    
    
    public void setCustomizationVariables(VariableConfig[] customizationVariables) {
        this.customizationVariables = customizationVariables;
    }
    
    
    public VariableConfig[] getObfuscationVariables() {
        return obfuscationVariables;
    }
    
    
    public void setObfuscationVariables(VariableConfig[] obfuscationVariables) {
        this.obfuscationVariables = obfuscationVariables;
    }
    
    
    public String getChecksum() {
        return checksum;
    }


    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
    
} // class
