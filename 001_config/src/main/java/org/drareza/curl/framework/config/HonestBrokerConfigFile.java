/*
 * Holds the honest broker settings for one job and moves them to and from JSON with Jackson,
 * guarding each file with a checksum. Writing blanks the checksum field, serializes the object,
 * hashes that text together with the job version through ChecksumHandler, stores the result and
 * writes the object. Reading parses the JSON, repeats the same blank, serialize and hash steps,
 * and rejects the file when the stored value differs. Both directions need job to be set, since
 * its version feeds the hash. generateFilename and validateFilename share one naming scheme built
 * from job name, uuid and version, so a generated name passes validation for the same job.
 */
package org.drareza.curl.framework.config;

import com.fasterxml.jackson.annotation.JsonInclude;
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

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.common.ApplicationConfig;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * With NON_NULL, fields left null are left out of the JSON, both in the written file and in the
 * string that is hashed, so the checksum covers only the fields that are present.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HonestBrokerConfigFile {
	private static final Logger log = Logger.getLogger(HonestBrokerConfigFile.class);

	private JobConfig job;
	private ApplicationConfig application;
	private SiteConfig[] sites;
	
	private String[] sourceVariables;

	private String networkId;
	private String linkageIdentifier;
	private LinkageCompletion linkageCompletion;
	private LinkageModel linkageModel;
	private ResultsDissemination resultsDissemination;
	/**
	 * A primitive, so it is never null and is always written; a file without this field reads as
	 * false.
	 */
	private boolean allowResultsExport;
	private SampleMethod sampleMethod;
	private String sampleSize;
	/**
	 * Jackson starts from the no-argument constructor, so a file without maxBlockSize keeps this
	 * default of 100.
	 */
	private int maxBlockSize=100;
	
	private LinkageMethodConfig[] linkageMethods;

	/**
	 * Hash stored in the file; it is blank while the object is serialized for hashing, so it never
	 * feeds its own value.
	 */
	private String checksum;
	

	public static HonestBrokerConfigFile unmarshal(File file) throws ErrorException
	{
		HonestBrokerConfigFile config=null;		
		try
		{
			// The stream opened here is closed by unmarshal(InputStream) in its finally block;
			// only a file that cannot be opened is wrapped here with its name.
			FileInputStream inputStream = new FileInputStream(file);
			config=HonestBrokerConfigFile.unmarshal(inputStream);
		}
		catch (FileNotFoundException e){
			throw new ErrorException(String.format("Error unmarshalling honest broker configuration file %1$s",file.getName()),e);
		}		
		return config;
	}
	

	public static HonestBrokerConfigFile unmarshal(InputStream inputStream) throws ErrorException
	{
		HonestBrokerConfigFile configFile=null;

		
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			configFile=mapper.readValue(inputStream,HonestBrokerConfigFile.class);

        		// Keep the stored value aside, then blank it so the text hashed below matches what
        		// marshal hashed when the file was written.
        		String checksum=configFile.getChecksum();
			configFile.setChecksum("");
			// The parsed object is serialized again rather than hashing the raw file bytes, so the
			// check relies on the same values producing the same JSON; a file with no checksum
			// leaves null here, which cannot pass the comparison.
			String newChecksum=ChecksumHandler.generate(configFile.getJob().getVersion(),mapper.writeValueAsString(configFile));
			if (!newChecksum.equals(checksum))
				throw new ErrorException("Invalid checksum found in honest broker configuration file.");
			// Restores the stored value so the returned object carries the checksum read from the
			// file.
			configFile.setChecksum(checksum);
		}
		catch (IOException e) 
		{ 
			// Parse and mapping errors are IOException subclasses and are reported with this one
			// message.
			throw new ErrorException("Error unmarshalling honest broker configuration file.",e);
		}
		finally
		{
			// The caller's stream is closed on every path; a failure to close is ignored so it
			// cannot replace the result or the earlier exception.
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
		try
		{
			FileOutputStream outputStream = new FileOutputStream(file);
			marshal(outputStream);
		}
		catch (IOException e){
			throw new ErrorException(String.format("Error marshalling honest broker configuration file %1$s",file.getName()),e);
		}		
	}
		
	public void marshal(OutputStream outputStream) throws ErrorException 
	{	
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			
			// The checksum must be blank before serializing, otherwise the old value would become
			// part of the hashed text and the reader, which blanks it, would compute a different
			// hash.
			this.setChecksum("");
			String checksum=ChecksumHandler.generate(this.getJob().getVersion(),mapper.writeValueAsString(this));
			this.setChecksum(checksum);

			// The object keeps the new checksum after this call, so writing it again gives the
			// same value while no other field changes.
			mapper.writeValue(outputStream, this);
		}
		catch (JsonProcessingException e) { 
			throw new ErrorException("Error marshalling honest broker configuration file.",e);
		}
		catch (IOException e) { 
			throw new ErrorException("Error marshalling honest broker configuration file.",e);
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
		// Characters other than letters, digits, underscore and hyphen become underscores, then
		// the result is cut to at most 50 characters; a job named "Lab run 2.0" with version 3
		// gives "Lab_run_2_0.<uuid>.3.honestbroker.json", since dots in the name also become
		// underscores.
		filename.append(String.format("%.50s", job.getName().replaceAll("[^\\w-]", "_")))
					.append(".")
					.append(job.getUuid())
					.append(".")
					.append(job.getVersion())
					.append(".")
					.append("honestbroker.json");
		return filename.toString();
	}
	
	public void validateFilename(String filename) throws ErrorException
	{
    		// Splitting on dots yields the five parts that generateFilename joins, provided the
    		// uuid contains no dot; checks run in order and the first mismatch decides the
    		// message.
    		String[] tokens=filename.split("\\.");
    		
    		if (tokens.length!=5) 
    			throw new ErrorException("File name of honestbroker configuration file does not have expected format.");
    		else if ( !tokens[0].equals(String.format("%.50s", job.getName().replaceAll("[^\\w-]", "_"))) )
    			throw new ErrorException("File name of honestbroker configuration file does not have expected job name.");
    		else if ( !tokens[1].equals(job.getUuid()) )
    			throw new ErrorException("File name of honestbroker configuration file does not have expected job uuid.");
    		else if ( !tokens[2].equals(Integer.toString(job.getVersion())) )
    			throw new ErrorException("File name of honestbroker configuration file does not have expected job version.");
    		else if ( !tokens[3].equals("honestbroker") )
    			throw new ErrorException("File name of honestbroker configuration file does not have expected configuration type.");
    		else if ( !tokens[4].equals("json") )
    			throw new ErrorException("File name of honestbroker configuration file does not have expected file type.");
	}
	
	@Override
	public String toString() 
	{
		// Arrays.deepToString prints a null array as "null", so this also works on a partly filled
		// object.
		return "HonestBrokerConfigFile(job=" + this.getJob() + ", application=" + this.getApplication() + ", sites="
				+ Arrays.deepToString(this.getSites()) + ", sourceVariables=" + Arrays.deepToString(this.getSourceVariables()) + ", networkId="
				+ this.getNetworkId() + ", linkageIdentifier=" + this.getLinkageIdentifier() + ", linkageCompletion="
				+ this.getLinkageCompletion() + ", linkageModel=" + this.getLinkageModel() + ", resultsDissemination="
				+ this.getResultsDissemination() + ", allowResultsExport=" + this.isAllowResultsExport()
				+ ", sampleMethod=" + this.getSampleMethod() + ", sampleSize=" + this.getSampleSize() + ", maxBlockSize="
				+ this.getMaxBlockSize() + ", linkageMethods=" + Arrays.deepToString(this.getLinkageMethods()) + ", checksum="
				+ this.getChecksum() + ")";
	}
	
	
	/**
	 * Jackson reads these by constant name, so a value in the file that matches none of them makes
	 * unmarshalling fail.
	 */
	public enum LinkageCompletion { MATCH_ALL, MATCH_ONCE; }
	public enum LinkageModel { HONEST_BROKER; }
	public enum ResultsDissemination { SITE_SPECIFIC, ALL_SITES; }
	public enum SampleMethod { NONE, RANDOM; }
	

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
	
	public String[] getSourceVariables() {
		return sourceVariables;
	}
	public void setSourceVariables(String[] sourceVariables) {
		this.sourceVariables = sourceVariables;
	}
	public String getNetworkId() {
		return networkId;
	}
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}
	public String getLinkageIdentifier() {
		return linkageIdentifier;
	}
	public void setLinkageIdentifier(String linkageIdentifier) {
		this.linkageIdentifier = linkageIdentifier;
	}
	public LinkageCompletion getLinkageCompletion() {
		return linkageCompletion;
	}
	public void setLinkageCompletion(LinkageCompletion linkageCompletion) {
		this.linkageCompletion = linkageCompletion;
	}
	public LinkageModel getLinkageModel() {
		return linkageModel;
	}
	public void setLinkageModel(LinkageModel linkageModel) {
		this.linkageModel = linkageModel;
	}
	public ResultsDissemination getResultsDissemination() {
		return resultsDissemination;
	}
	public void setResultsDissemination(ResultsDissemination resultsDissemination) {
		this.resultsDissemination = resultsDissemination;
	}
	public boolean isAllowResultsExport() {
		return allowResultsExport;
	}
	public void setAllowResultsExport(boolean allowResultsExport) {
		this.allowResultsExport = allowResultsExport;
	}
	public SampleMethod getSampleMethod() {
		return sampleMethod;
	}
	public void setSampleMethod(SampleMethod sampleMethod) {
		this.sampleMethod = sampleMethod;
	}
	public String getSampleSize() {
		return sampleSize;
	}
	public void setSampleSize(String sampleSize) {
		this.sampleSize = sampleSize;
	}
	public int getMaxBlockSize() {
		return maxBlockSize;
	}
	public void setMaxBlockSize(int maxBlockSize) {
		this.maxBlockSize = maxBlockSize;
	}
	public LinkageMethodConfig[] getLinkageMethods() {
		return linkageMethods;
	}
	public void setLinkageMethods(LinkageMethodConfig[] linkageMethods) {
		this.linkageMethods = linkageMethods;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
