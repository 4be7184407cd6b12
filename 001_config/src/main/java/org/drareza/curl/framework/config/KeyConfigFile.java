/*
 * Represents the key file for a job, the job settings plus one entry per key, and converts it to
 * and from JSON with Jackson. The second constructor builds it from a keymaster configuration by
 * taking its job and creating a KeyConfig for each keymaster key from that key's name alone.
 * Unlike the honest broker and keymaster files it carries no checksum, so reading only parses and
 * writing only serializes. File names follow the same job-based scheme, with "keys" as the type
 * part.
 */
package org.drareza.curl.framework.config;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.framework.config.common.KeyConfig;
import org.drareza.curl.module.api.exception.ErrorException;

public class KeyConfigFile {

	private JobConfig job;
	private KeyConfig[] keys;
	
	
	/*no argument constructor for jackson mapper (unmarshalling)*/
	public KeyConfigFile() { }
	
	/*populate a key config file using information from a keymaster config file*/
	public KeyConfigFile(KeymasterConfigFile keymasterConfigFile)
	{		
		// The same job object is assigned, not a copy, so later changes through either
		// configuration show in both.
		this.job=keymasterConfigFile.getJob();
		// The keys array keeps the length and order of the keymaster's keys; if the keymaster has
		// no keys array, reading its length throws NullPointerException.
		this.keys=new KeyConfig[keymasterConfigFile.getKeys().length];
		for (int i=0; i<keys.length; i++)
			keys[i]=new KeyConfig(keymasterConfigFile.getKeys()[i].getName());
	}
	
	public static KeyConfigFile unmarshal(File file) throws ErrorException 
	{
		KeyConfigFile config=null;

		// The stream opened here is closed inside unmarshal(InputStream).
		try { config=unmarshal(new FileInputStream(file)); } 
		catch (IOException e) { throw new ErrorException(String.format("Error unmarshalling key configuration file %1$s",file.getName()),e); }
		
		return config;
	}

	
	public static KeyConfigFile unmarshal(InputStream inputStream) throws ErrorException
	{
		KeyConfigFile configFile=null;


		try
		{
			ObjectMapper mapper = new ObjectMapper();
			configFile=mapper.readValue(inputStream,KeyConfigFile.class);
		}
		catch (FileNotFoundException e) { throw new ErrorException("Error unmarshalling key configuration file",e); }
		catch (JsonParseException e) { throw new ErrorException("Error unmarshalling key configuration file",e); }
		catch (JsonMappingException e) { throw new ErrorException("Error unmarshalling key configuration file",e); }
		catch (IOException e) { throw new ErrorException("Error unmarshalling key configuration file",e); }
		finally
		{
			// Closes the caller's stream whether or not parsing succeeded, ignoring errors from
			// close.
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
	
	
	
	public void marshal(File file) throws ErrorException
	{	
		try { marshal(new FileOutputStream(file)); }
		catch (IOException e){
			throw new ErrorException(String.format("Error marshalling key configuration file %1$s",file.getName()));
		}		
	}
		
		
	public void marshal(OutputStream outputStream) throws ErrorException 
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			// Writes job and keys as they are, with no checksum step; the stream is closed
			// afterwards in the finally block.
			mapper.writeValue(outputStream, this);
		}

		catch (IOException e) { throw new ErrorException("Error marshalling key configuration file"); }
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
		// The job name has characters outside letters, digits, underscore and hyphen replaced by
		// underscores and is cut to 50 characters, then uuid, version and "keys.json" follow,
		// dot-separated.
		filename.append(String.format("%.50s", job.getName().replaceAll("[^\\w-]", "_")))
					.append(".")
					.append(job.getUuid())
					.append(".")
					.append(job.getVersion())
					.append(".")
					.append("keys.json");
		return filename.toString();
	}

	public void validateFilename(String filename) throws ErrorException
	{
    		// Exactly five dot-separated parts are expected, in the order generateFilename writes
    		// them, and the first mismatching part decides the message.
    		String[] tokens=filename.split("\\.");
    		
    		if (tokens.length!=5) 
    			throw new ErrorException("File name of key file does not have expected format.");
    		else if ( !tokens[0].equals(String.format("%.50s", job.getName().replaceAll("[^\\w-]", "_"))) )
    			throw new ErrorException("File name of key file does not have expected job name.");
    		else if ( !tokens[1].equals(job.getUuid()) )
    			throw new ErrorException("File name of key file does not have expected job uuid.");
    		else if ( !tokens[2].equals(Integer.toString(job.getVersion())) )
    			throw new ErrorException("File name of key file does not have expected job version.");
    		else if ( !tokens[3].equals("keys") )
    			throw new ErrorException("File name of key file does not have expected configuration type.");
    		else if ( !tokens[4].equals("json") )
    			throw new ErrorException("File name of key file does not have expected file type.");
	}

	
	
	public JobConfig getJob() {
		return job;
	}

	public void setJob(JobConfig job) {
		this.job = job;
	}

	public KeyConfig[] getKeys() {
		return keys;
	}

	public void setKeys(KeyConfig[] keys) {
		this.keys = keys;
	}

	

}
