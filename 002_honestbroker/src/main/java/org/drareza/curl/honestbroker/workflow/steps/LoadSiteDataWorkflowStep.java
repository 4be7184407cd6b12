package org.drareza.curl.honestbroker.workflow.steps;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * The process of loading data for sites in a job.
 * Iterator over source files for each site and loads data sources table.
 */
public class LoadSiteDataWorkflowStep extends AbstractWorkflowStep {

	private static final Logger log = Logger.getLogger(LoadSiteDataWorkflowStep.class);
	
	private static final int DEFAULT_BATCH_SIZE=2000;
	
	private int batchSize;
	
	@Override
	public void init(HashMap<String,Object> properties) throws ErrorException {
		super.init(properties);
		// batchSize is always the default, whatever the properties contain.
		this.batchSize = DEFAULT_BATCH_SIZE;
	}
	
	@Override
	public void execute() throws ErrorException {

		for(SiteConfig site : config.getSites()) {
			try {
				loadSiteData(site);
			}
			catch (Exception e) {
				throw new ErrorException(String.format("Error while attempting to load data for site %1$s (%2$s). %3$s", site.getName(), site.getUuid(), e.getMessage()), e);
			}
		}
	}
	
	/**
	 * Loads one site's tab-separated source file into the database in batches. A missing file only
	 * logs a warning and loads nothing for that site.
	 */
	private void loadSiteData(SiteConfig site) throws ErrorException {

		// create filename
		String sourceFilename = ApplicationProperties.generateSourceDataFilename(config.getJob(), site) + ".txt"; 
		File sourceFile = ApplicationProperties.getDataFile(config.getJob().getUuid(), sourceFilename);
		
		// if file does not exist skip it
		if (!sourceFile.exists()) {
			log.warn(String.format("Source file %1$s does not exist.", sourceFile.getName()));
			return;
		}
		
		// create CSV parser
		CSVParser parser = new CSVParserBuilder().withSeparator(INTERMEDIATE_SEPARATOR).withQuoteChar(INTERMEDIATE_QUOTE_CHAR).withEscapeChar(INTERMEDIATE_ESCAPE_CHAR).build();
		// create reader
		CSVReader reader = null;
		// list of batch insert args
		ArrayList<Object[]> batchArgs = new ArrayList<Object[]>();
		// get source ID
		long sourceId = dataService.getSiteSourceId(config.getJob(), site);
		
		int numberOfRecordsRead = 0;
		// The counter is reset per site, so the closing log line covers only this site.
		numberOfRecordsProcessed = 0;
		
		// The first row is taken as the header and discarded unchecked. Data columns must appear
		// in the same order as getSourceVariables, because values are copied by position.
		try {
			
			// create CSV reader
			reader = new CSVReaderBuilder(new FileReader(sourceFile)).withCSVParser(parser).build();
			
			// read header line (we will just assume these are correct)
			String[] values = reader.readNext();
			
			// loop over values and add insert params to batch
			while ((values = reader.readNext()) != null) {
			
				// create params array for batch insert statement
				Object[] args = new Object[config.getSourceVariables().length + 1];
				// Slot 0 holds the source ID and the row values fill slots 1..n. For example, 3
				// source variables give a 4-slot array.
				args[0] = sourceId;
				// A row with fewer values leaves trailing nulls. A row with more values than
				// source variables throws ArrayIndexOutOfBoundsException, which execute wraps in
				// an ErrorException.
				System.arraycopy(values, 0, args, 1, values.length);
				
				// add params to batch
				batchArgs.add(args);
				numberOfRecordsRead++;
				
				// execute batch insert when we reach the batch size
				if (batchArgs.size() >= batchSize) {
					// The processed count is what the insert reports, which may differ from the
					// rows read. Both are logged at the end.
					numberOfRecordsProcessed += dataService.batchInsertSiteSource(config.getJob(), site, config.getSourceVariables(), batchArgs);
					// Clearing after each insert keeps rows from being inserted twice.
					batchArgs.clear();
				}
			}
			
			// if we've added records to the batch, execute the insert
			if (batchArgs.size() > 0) {
				// Flushes the last partial batch. For example, 4500 rows give inserts of 2000,
				// 2000 and 500.
				numberOfRecordsProcessed += dataService.batchInsertSiteSource(config.getJob(), site, config.getSourceVariables(), batchArgs);
				batchArgs.clear();
			}
		}
		catch (IOException e) {
			// The count is rows read so far, which places the failure near that record.
			throw new ErrorException(String.format("Error while processing %1$s near record %2$d", sourceFile.getName(), numberOfRecordsRead), e);
		}
		finally {
			if (reader != null) {
				try {
					// A failure while closing is ignored so it does not replace an exception
					// already thrown.
					reader.close();
				}
				catch(IOException e) { }
			}
		}
		
		log.info(String.format("Saved %1$d of %2$d records to database from %3$s", numberOfRecordsProcessed, numberOfRecordsRead, sourceFile.getName()));
	}
}
