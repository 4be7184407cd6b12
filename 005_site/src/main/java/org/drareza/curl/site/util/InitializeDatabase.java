/*
 * Seeds the database when the application starts, as a Spring Boot ApplicationRunner. If the step
 * table is empty, it writes five template steps under job UUID "0". If the property table is
 * empty, it writes default properties taken from WorkflowManager constants. It then shuts the
 * application down when the initializeAndExit argument was given. Each seed block checks only
 * whether its table has any rows at all, so a partly filled table is left as it is.
 * WorkflowsService.getOrDefault copies these template steps for a new job.
 */
package org.drareza.curl.site.util;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.drareza.curl.site.model.Property;
import org.drareza.curl.site.model.PropertyRepository;
import org.drareza.curl.site.model.Step;
import org.drareza.curl.site.model.StepRepository;
import org.drareza.curl.site.workflow.WorkflowManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class InitializeDatabase implements ApplicationRunner {

	private static final Logger log = Logger.getLogger(InitializeDatabase.class);

	/**
	 * Used only to pass to SpringApplication.exit.
	 */
	@Autowired
	private ApplicationContext applicationContext;
	
	@Autowired
	private StepRepository stepRepository;
	
	@Autowired
	private PropertyRepository propertyRepository;

	public void run(ApplicationArguments args) {
		// The count covers the steps of every job, not only the template, so the template is
		// seeded only into a database that holds no steps at all.
		if(stepRepository.count() < 1l) {
			log.info("Application database does not contain step definitions. Attempting to create them now.");

			// Post-increment gives the five steps orders 0 through 4 in the order they are written
			// below. Sorted queries by stepOrder return them in that order.
			int stepOrder = 0;
			
			Step step = new Step();
			step.setJobUuid("0");
			step.setStepName("Validate");
			step.setStepOrder(stepOrder++);
			step.setClassName("org.drareza.curl.site.workflow.steps.ValidationWorkflowStep");
			// The file names chain the steps. Validate and Normalize both read source.txt, Profile
			// and Customize read normalized.txt, and the last step reads customized.txt.
			step.setInputFile("source.txt");
			step.setOutputFile("validation.txt");
			// Validate is the only template step marked single-threaded.
			step.setMultithreaded(false);
			step.setPaused(false);

			// Reassigning to the saved instance lets the log line show the generated id.
			step = stepRepository.save(step);
			log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

			step = new Step();
			step.setJobUuid("0");
			step.setStepName("Normalize");
			step.setStepOrder(stepOrder++);
			step.setClassName("org.drareza.curl.site.workflow.steps.NormalizationWorkflowStep");
			step.setInputFile("source.txt");
			step.setOutputFile("normalized.txt");
			step.setMultithreaded(true);
			step.setPaused(false);

			step = stepRepository.save(step);
			log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

			step = new Step();
			step.setJobUuid("0");
			step.setStepName("Profile");
			step.setStepOrder(stepOrder++);
			step.setClassName("org.drareza.curl.site.workflow.steps.ProfilingWorkflowStep");
			step.setInputFile("normalized.txt");
			step.setOutputFile("profile.txt");
			step.setMultithreaded(true);
			step.setPaused(false);

			step = stepRepository.save(step);
			log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

			step = new Step();
			step.setJobUuid("0");
			step.setStepName("Customize");
			step.setStepOrder(stepOrder++);
			step.setClassName("org.drareza.curl.site.workflow.steps.CustomizationWorkflowStep");
			step.setInputFile("normalized.txt");
			step.setOutputFile("customized.txt");
			step.setMultithreaded(true);
			step.setPaused(false);

			step = stepRepository.save(step);
			log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

			step = new Step();
			step.setJobUuid("0");
			step.setStepName("Obfuscate");
			step.setStepOrder(stepOrder++);
			step.setClassName("org.drareza.curl.site.workflow.steps.ObfuscationWorkflowStep");
			step.setInputFile("customized.txt");
			step.setOutputFile("obfuscated.txt");
			step.setMultithreaded(true);
			step.setPaused(false);

			step = stepRepository.save(step);
			log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));
	
			// One flush writes all five template rows before the property check runs.
			stepRepository.flush();
		}
		
		if(propertyRepository.count() < 1l) {
			log.info("Application database does not contain properties. Attempting to create them now.");

			Property property = new Property();
			property.setPropertyName("numberOfThreads");
			// Every property value is stored as a string: numbers and booleans go through
			// toString.
			property.setPropertyValue(Integer.toString(WorkflowManager.DEFAULT_NUMBER_OF_THREADS));
			property = propertyRepository.save(property);
			log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

			property = new Property();
			property.setPropertyName("sourceFieldDelimiter");
			// Character defaults are Java-escaped before storage. A tab, for example, would be
			// stored as the two characters \t, and whoever reads it must unescape it.
			property.setPropertyValue(StringEscapeUtils.escapeJava(Character.toString(WorkflowManager.DEFAULT_SOURCE_FIELD_DELIMITER)));
			property = propertyRepository.save(property);
			log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

			property = new Property();
			property.setPropertyName("sourceQuoteCharacter");
			property.setPropertyValue(StringEscapeUtils.escapeJava(Character.toString(WorkflowManager.DEFAULT_SOURCE_QUOTE_CHARACTER)));
			property = propertyRepository.save(property);
			log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

			property = new Property();
			property.setPropertyName("sourceEscapeCharacter");
			property.setPropertyValue(StringEscapeUtils.escapeJava(Character.toString(WorkflowManager.DEFAULT_SOURCE_ESCAPE_CHARACTER)));
			property = propertyRepository.save(property);
			log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

			property = new Property();
			property.setPropertyName("sourceIgnoreQuotations");
			property.setPropertyValue(Boolean.toString(WorkflowManager.DEFAULT_SOURCE_IGNORE_QUOTATIONS));
			property = propertyRepository.save(property);
			log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

			property = new Property();
			property.setPropertyName("sourceMultilineLimit");
			property.setPropertyValue(Integer.toString(WorkflowManager.DEFAULT_SOURCE_MULTILINE_LIMIT));
			property = propertyRepository.save(property);
			log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

			property = new Property();
			property.setPropertyName("maxWarningsDisplayedPerThread");
			property.setPropertyValue(Long.toString(WorkflowManager.DEFAULT_MAX_WARNINGS_DISPLAYED_PER_THREAD));
			property = propertyRepository.save(property);
			log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

			property = new Property();
			property.setPropertyName("threadTimeoutInMinutes");
			property.setPropertyValue(Long.toString(WorkflowManager.DEFAULT_THREAD_TIMEOUT_IN_MINUTES));
			property = propertyRepository.save(property);
			log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));
	
			propertyRepository.flush();
		}
		
		// The check runs after both seed blocks have flushed. The whole argument is compared
		// case-insensitively, so INITIALIZEANDEXIT also triggers the exit.
		if(args.getSourceArgs().length > 0) {
			for(String arg : args.getSourceArgs())	{
				if(arg.toLowerCase().equals("initializeandexit")) {
					log.warn(String.format("Application shutting down after initialization because %1$s argument was specified on the command line.", arg));
					// The lambda supplies exit code 0. SpringApplication.exit closes the
					// application context.
					SpringApplication.exit(applicationContext, () -> 0);
				}
			}
		}
	}
}
