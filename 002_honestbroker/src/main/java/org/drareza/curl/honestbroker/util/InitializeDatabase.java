/*
 * Seeds the application database at startup with default workflow step definitions and runtime
 * properties, then optionally shuts the application down. Spring runs it as an ApplicationRunner
 * once the context is ready, with the repositories injected. Steps and properties are each seeded
 * only when their table is empty; each row is saved on its own so its generated ID can be logged,
 * and each group is flushed before moving on. The command-line check comes last, so an
 * initialize-only run writes both groups before exiting.
 */
package org.drareza.curl.honestbroker.util;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.model.Property;
import org.drareza.curl.honestbroker.model.PropertyRepository;
import org.drareza.curl.honestbroker.model.Step;
import org.drareza.curl.honestbroker.model.StepRepository;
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
   * Used only to close the application when the initialize-and-exit argument is given.
   */
  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private StepRepository stepRepository;

  @Autowired
  private PropertyRepository propertyRepository;

  public void run(ApplicationArguments args) {
    // Seeding depends only on emptiness: a single existing step row skips the whole block, so a
    // partly filled table is left as it is.
    if (stepRepository.count() < 1) {
      log.info("Application database does not contain step definitions. Attempting to create them now.");

      // Post-incremented at each assignment, giving the nine steps orders 0 through 8 in the
      // sequence they are created here; moving a block changes the stepOrder every later step
      // receives.
      int stepOrder = 0;
      Step step;

      // Every seeded step uses job UUID "0", is single-threaded and not paused; only the name,
      // order, class name and output file differ between blocks.
      step = new Step();
      step.setJobUuid("0");

      step.setStepName("Validate");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.ValidationWorkflowStep");
      step.setMultithreaded(false);
      step.setPaused(false);
      // save returns the persisted entity, and reassigning it lets the log line read the ID
      // generated on insert.
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      step = new Step();
      step.setJobUuid("0");
      step.setStepName("Load Site Data");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.LoadSiteDataWorkflowStep");
      step.setMultithreaded(false);
      step.setPaused(false);
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      step = new Step();
      step.setJobUuid("0");
      step.setStepName("Generate Linkage Pairs");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.GenerateLinkagePairsWorkflowStep");
      step.setMultithreaded(false);
      step.setPaused(false);
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      step = new Step();
      step.setJobUuid("0");
      step.setStepName("Block Profiling");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.BlockProfilingWorkflowStep");
      // Only the two profiling steps name an output file; the others leave it unset.
      step.setOutputFile("block_profile.csv");
      step.setMultithreaded(false);
      step.setPaused(false);
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      step = new Step();
      step.setJobUuid("0");
      step.setStepName("Sample Creation");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.SampleCreationWorkflowStep");
      step.setMultithreaded(false);
      step.setPaused(false);
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      step = new Step();
      step.setJobUuid("0");
      step.setStepName("Execute Linkage");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.ExecuteLinkageWorkflowStep");
      step.setMultithreaded(false);
      step.setPaused(false);
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      step = new Step();
      step.setJobUuid("0");
      step.setStepName("Results Profiling");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.ResultsProfilingWorkflowStep");
      step.setOutputFile("result_profile.csv");
      step.setMultithreaded(false);
      step.setPaused(false);
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      step = new Step();
      step.setJobUuid("0");
      step.setStepName("Generate Netword IDs");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.GenerateNetworkIdsWorkflowStep");
      step.setMultithreaded(false);
      step.setPaused(false);
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      step = new Step();
      step.setJobUuid("0");
      step.setStepName("Export Linkage Results");
      step.setStepOrder(stepOrder++);
      step.setClassName("org.drareza.curl.honestbroker.workflow.steps.ExportLinkageResultsWorkflowStep");
      step.setMultithreaded(false);
      step.setPaused(false);
      step = stepRepository.save(step);
      log.info(String.format("saved step %1$s with ID %2$d", step.getStepName(), step.getId()));

      // Forces the pending inserts to be written now rather than at a later commit.
      stepRepository.flush();
    }

    // Values are stored as strings, so readers must parse "4" threads, the threshold of 10 and the
    // 60-minute timeout themselves; as with steps, any existing property row skips all three.
    if (propertyRepository.count() < 1) {
      log.info("Application database does not contain properties. Attempting to create them now.");

      Property property;
      property = new Property();
      property.setPropertyName("numberOfThreads");
      property.setPropertyValue("4");
      property = propertyRepository.save(property);
      log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

      property = new Property();
      property.setPropertyName("maxErrorThreshold");
      property.setPropertyValue("10");
      property = propertyRepository.save(property);
      log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

      property = new Property();
      property.setPropertyName("threadTimeoutInMinutes");
      property.setPropertyValue("60");
      property = propertyRepository.save(property);
      log.info(String.format("saved property %1$s with ID %2$d", property.getPropertyName(), property.getId()));

      propertyRepository.flush();
    }

    // Matching lowercases the argument first, so InitializeAndExit and INITIALIZEANDEXIT both
    // trigger shutdown.
    if (args.getSourceArgs().length > 0) {
      for (String arg : args.getSourceArgs()) {
        if (arg.toLowerCase().equals("initializeandexit")) {
          log.warn(String.format(
              "Application shutting down after initialization because %1$s argument was specified on the command line.",
              arg));
          // Closes the application context and reports exit code 0 through the supplied generator.
          SpringApplication.exit(applicationContext, () -> 0);
        }
      }
    }
  }
}
