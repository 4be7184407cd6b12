/*
 * Holds the keymaster settings for a job, namely job, application, sites and key variables, and
 * moves them to and from JSON with Jackson under a checksum. marshal blanks the checksum,
 * serializes the object, hashes that text with the job version through ChecksumHandler and writes
 * the object carrying the hash. unmarshal parses, blanks and rehashes the same way and rejects a
 * file whose stored value differs. The job must be present in both directions because its version
 * is part of the hash. The KeyConfigFile constructor reads its keys to build one key entry per
 * variable.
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
 * <br />
 * <br />Description: Representation of the keymaster configuration file.
 * <br />
 **/
public class KeymasterConfigFile {

	private JobConfig job;
	private ApplicationConfig application;
	private SiteConfig[] sites;
	/**
	 * Each entry's name is taken into a KeyConfig when a KeyConfigFile is built from this object.
	 */
	private VariableConfig[] keys;
	/**
	 * This class has no NON_NULL setting, so null fields are written as null and are part of the
	 * hashed text as well.
	 */
	private String checksum;
	
	/**
	* Unmarshals a keymaster configuration file into a KeymasterConfigFile instance.<br />
	*
	* @param file the keymaster configuration file to unmarshal.
	* @return Returns a KeymasterConfigFile instance that the keymaster configuration file
	* 	was unmarshalled into.
	* @throws an ErrorException if an error occurs during unmarshalling.
	**/
	public static KeymasterConfigFile unmarshal(File file) throws ErrorException 
	{
		KeymasterConfigFile configFile=null;

		try
		{
			// Closed by unmarshal(InputStream) in its finally block; only a file that cannot be
			// opened is wrapped here with its name.
			FileInputStream inputStream = new FileInputStream(file);
			configFile=KeymasterConfigFile.unmarshal(inputStream);
		}
		catch (FileNotFoundException e){
			throw new ErrorException(String.format("Error unmarshalling keymaster configuration file %1$s",file.getName()),e);
		}		
		return configFile;
	}
	
	
	public static KeymasterConfigFile unmarshal(InputStream inputStream) throws ErrorException
	{
		KeymasterConfigFile configFile=null;

		
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			configFile=mapper.readValue(inputStream,KeymasterConfigFile.class);
			
			// The stored value is set aside and blanked so the text hashed next matches what
			// marshal hashed; it is restored after a successful check.
			String checksum=configFile.getChecksum();
			configFile.setChecksum("");

			// A file with no checksum leaves null in the saved value, which cannot pass this
			// comparison.
			if (!ChecksumHandler.generate(configFile.getJob().getVersion(),mapper.writeValueAsString(configFile)).equals(checksum))
				throw new ErrorException("Invalid checksum found in keymaster configuration file.");

			configFile.setChecksum(checksum);
		}
		catch (IOException e) 
		{ 
			// Covers parse and mapping errors, which Jackson reports as IOException subclasses.
			throw new ErrorException("Error unmarshalling keymaster configuration file.",e);
		}
		finally
		{
			// Closes the caller's stream on every path, ignoring failures to close.
			if (inputStream!=null)
			{			
				try { 
						inputStream.close(); 
				} 
				catch (IOException e) { }
			}
		}	
		return configFile;
	}
	
	

	/**
	* Marshalls a keymaster configuration file from a KeymasterConfigFile instance.<br />
	*
	* @param file the keymaster configuration file to marshal.
	* @throws an ErrorException if an error occurs during the marshalling.
	**/
	public void marshal(File file) throws ErrorException
	{	
		try
		{
			// marshal(OutputStream) closes this stream when it finishes.
			FileOutputStream outputStream = new FileOutputStream(file);
			marshal(outputStream);
		}
		catch (IOException e){
			throw new ErrorException(String.format("Error marshalling keymaster configuration file %1$s",file.getName()),e);
		}		
	}
		
		
	/**
	* Marshalls a keymaster configuration from a KeymasterConfigFile instance.<br />
	*
	* @param outputStream the OutputStream for the keymaster configuration to marshal.
	* @throws an ErrorException if an error occurs during the marshalling.
	**/
	public void marshal(OutputStream outputStream) throws ErrorException 
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			
			// Blank first: the hash must be computed over the same text unmarshal rebuilds, which
			// has an empty checksum field.
			this.setChecksum("");
			String checksum=ChecksumHandler.generate(this.getJob().getVersion(),mapper.writeValueAsString(this));
			this.setChecksum(checksum);

			// The object keeps the new checksum after writing, so a second write with unchanged
			// fields produces the same value.
			mapper.writeValue(outputStream, this);
		}
		catch (JsonProcessingException e) { 
			throw new ErrorException("Error marshalling keymaster configuration file.",e);
		}
		catch (IOException e) { 
			throw new ErrorException("Error marshalling keymaster configuration file.",e);
		}
		finally
		{
			if (outputStream!=null)
			{
				try { outputStream.close(); } 
				catch (IOException e) { }
			}
		}	
	}
	

	public String generateFilename()
	{
		StringBuilder filename=new StringBuilder();
		// A job named "Key run/1" with version 2 yields "Key_run_1.<uuid>.2.keymaster.json"; the
		// name part is at most 50 characters and contains no dots.
		filename.append(String.format("%.50s", job.getName().replaceAll("[^\\w-]", "_")))
					.append(".")
					.append(job.getUuid())
					.append(".")
					.append(job.getVersion())
					.append(".")
					.append("keymaster.json");
		return filename.toString();
	}
	
	public void validateFilename(String filename) throws ErrorException
	{
    		// Five dot-separated parts are expected in the order generateFilename writes them; the
    		// first mismatching part decides the message, and the version is compared as decimal
    		// text.
    		String[] tokens=filename.split("\\.");
    		
    		if (tokens.length!=5) 
    			throw new ErrorException("File name of keymaster configuration file does not have expected format.");
    		else if ( !tokens[0].equals(String.format("%.50s", job.getName().replaceAll("[^\\w-]", "_"))) )
    			throw new ErrorException("File name of keymaster configuration file does not have expected job name.");
    		else if ( !tokens[1].equals(job.getUuid()) )
    			throw new ErrorException("File name of keymaster configuration file does not have expected job uuid.");
    		else if ( !tokens[2].equals(Integer.toString(job.getVersion())) )
    			throw new ErrorException("File name of keymaster configuration file does not have expected job version.");
    		else if ( !tokens[3].equals("keymaster") )
    			throw new ErrorException("File name of keymaster configuration file does not have expected configuration type.");
    		else if ( !tokens[4].equals("json") )
    			throw new ErrorException("File name of keymaster configuration file does not have expected file type.");
	}
	
	@Override
	public String toString() {
		// deepToString prints a null array as "null" and formats each element with its own
		// toString.
		return "KeymasterConfigFile(job=" + getJob() + ", application=" + getApplication() + ", sites=" + Arrays.deepToString(getSites()) + ", keys="
				+ Arrays.deepToString(getKeys()) + ", checksum=" + getChecksum() + ")";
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
	public SiteConfig[] getSites() {
		return sites;
	}
	public void setSites(SiteConfig[] sites) {
		this.sites = sites;
	}
	public VariableConfig[] getKeys() {
		return keys;
	}
	public void setKeys(VariableConfig[] keys) {
		this.keys = keys;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
}
