/*
 * Runs the honest broker's REST endpoints over HTTP on a random port with the test profile. The
 * helpers build a job for two sites, sign it by marshalling, upload it as a multipart file under a
 * new uuid, send PATCH requests and poll a job's status. Each test posts its own job, so tests do
 * not share job data, except that the first test empties the step and property tables before the
 * seeding run. The tests cover seeding of the default steps and properties, job, source and output
 * files, settings and pausing and resuming a workflow.
 */
package org.drareza.curl.honestbroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.framework.config.HonestBrokerConfigFile.ResultsDissemination;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.framework.config.common.LinkageMethodConfig.LinkageMethodType;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.honestbroker.model.PropertyRepository;
import org.drareza.curl.honestbroker.model.StepRepository;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.module.api.exception.ErrorException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Every REST job of the honest broker over HTTP, against the test database and the base directory
 * that surefire sets.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class CurlHonestBrokerApplicationTests {
	/**
	 * Client bound to the random port that the test server runs on.
	 */
	@Autowired
	private TestRestTemplate http;
	@Autowired
	private StepRepository stepRepository;
	@Autowired
	private PropertyRepository propertyRepository;

	/**
	 * Builds an unsigned job whose uuid the caller chooses, with sites North (uuid 1) and South
	 * (uuid 2); marshalling it adds the checksum.
	 */
	private static HonestBrokerConfigFile job(String uuid) {
		HonestBrokerConfigFile config = new HonestBrokerConfigFile();
		// 365L keeps the product in long arithmetic: 365 × 86,400,000 = 31,536,000,000 ms, about a
		// year ahead, which would overflow an int whose largest value is 2,147,483,647.
		config.setJob(new JobConfig("Test Job", 0, 1, new Date(System.currentTimeMillis() + 365L * 86400000)));
		config.getJob().setUuid(uuid);
		config.setSites(new SiteConfig[] { new SiteConfig("North", 1, null), new SiteConfig("South", 2, null) });
		config.setSourceVariables(new String[] { "id", "dob" });
		config.setResultsDissemination(ResultsDissemination.ALL_SITES);
		config.setLinkageMethods(new LinkageMethodConfig[] { new LinkageMethodConfig(LinkageMethodType.DETERMINISTIC, "dob") });
		return config;
	}

	/**
	 * Returns the marshalled bytes, checksum included, as the upload body.
	 */
	private static byte[] signed(String uuid) throws ErrorException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		job(uuid).marshal(out);
		return out.toByteArray();
	}

	/**
	 * A ByteArrayResource has no file name of its own, so the override supplies the name that the
	 * server matches against the job's sites.
	 */
	private ResponseEntity<String> upload(String url, String filename, byte[] content) {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		body.add("file", new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return filename;
			}
		});
		return http.postForEntity(url, body, String.class);
	}

	/** Uploads a signed job under a new uuid and returns the uuid. */
	private String postJob() throws ErrorException {
		// The nanoTime value differs on each call within this run, so each test gets its own job
		// folder and steps.
		String uuid = Long.toString(System.nanoTime());
		assertEquals(200, upload("/api/jobs", "job.json", signed(uuid)).getStatusCodeValue());
		return uuid;
	}

	/**
	 * Returns only the status code; the variables fill the placeholders of the URL template in
	 * order.
	 */
	private int patch(String url, Object... variables) {
		return http.exchange(url, HttpMethod.PATCH, null, String.class, variables).getStatusCodeValue();
	}

	/**
	 * Polls every 200 ms while the status is RUNNING, sleeping at most 100 times (about 20 s), and
	 * returns the last status read even if it is still RUNNING.
	 */
	private JsonNode awaitStatus(String uuid) throws InterruptedException {
		JsonNode status;
		for (int i = 0; (status = http.getForObject("/api/status/" + uuid, JsonNode.class)).get("status").asText().equals("RUNNING") && i < 100; i++)
			Thread.sleep(200);
		return status;
	}

	private static File dataFile(String uuid, String name) throws Exception {
		return ApplicationProperties.getDataFile(uuid, name);
	}

	/**
	 * Empties steps and properties so the extra run seeds them fresh; with initializeAndExit the
	 * extra context is expected to be closed on return. The test server shares the test database,
	 * so it then serves the nine default steps under job uuid "0" and the three seeded properties.
	 */
	@Test
	void startSeedsTheDefaultsAndInitializeAndExitStops() {
		stepRepository.deleteAll();
		propertyRepository.deleteAll();
		assertFalse(SpringApplication.run(CurlHonestBrokerApplication.class, "--server.port=0",
				"--spring.profiles.active=test", "initializeAndExit").isActive());
		JsonNode steps = http.getForObject("/api/workflows/0", JsonNode.class);
		assertEquals(9, steps.size());
		assertEquals("Validate", steps.get(0).get("stepName").asText());
		assertEquals("NONE", steps.get(0).get("status").asText());
		assertEquals("block_profile.csv", steps.get(3).get("outputFile").asText());
		assertEquals("[maxErrorThreshold, numberOfThreads, threadTimeoutInMinutes]",
				http.getForObject("/api/properties", JsonNode.class).findValuesAsText("propertyName").toString());
	}

	@Test
	void jobsAreUploadedListedReadAndDeleted() throws Exception {
		// Deleting the job must remove its folder and its workflow steps, which the empty step
		// list shows.
		String uuid = postJob();
		assertTrue(http.getForObject("/api/jobs", JsonNode.class).findValuesAsText("uuid").contains(uuid));
		assertEquals("Test Job", http.getForObject("/api/jobs/" + uuid, JsonNode.class).get("name").asText());
		assertEquals(9, http.getForObject("/api/workflows/" + uuid, JsonNode.class).size());
		http.delete("/api/jobs/" + uuid);
		assertFalse(ApplicationProperties.getJobDirectory(uuid).exists());
		assertEquals(0, http.getForObject("/api/workflows/" + uuid, JsonNode.class).size());
	}

	/**
	 * A second thread lists jobs 200 times while this thread keeps uploading the same job again;
	 * the source file loaded before must still exist when listing stops.
	 */
	@Test
	void listingJobsWhileAJobIsUploadedAgainKeepsItsData() throws Exception {
		String uuid = postJob();
		String name = "Test_Job." + uuid + ".1.North.1.data.txt";
		upload("/api/files/sources/" + uuid, name, "id\tdob\n".getBytes());
		Thread lister = new Thread(() -> IntStream.range(0, 200).forEach(i -> http.getForObject("/api/jobs", String.class)));
		lister.start();
		while (lister.isAlive())
			upload("/api/jobs", "job.json", signed(uuid));
		assertTrue(dataFile(uuid, name).exists());
	}

	/**
	 * A changed name breaks the checksum, so no job folder is made; the uuid ".." is refused and
	 * no configuration file lands in the base directory above the jobs.
	 */
	@Test
	void jobsRefuseABadChecksumAndAUuidOutsideTheJobsFolder() throws Exception {
		String tampered = new String(signed("4711")).replace("Test Job", "Other Job");
		assertTrue(upload("/api/jobs", "job.json", tampered.getBytes()).getBody().contains("Invalid checksum"));
		assertFalse(ApplicationProperties.getJobDirectory("4711").exists());
		assertTrue(upload("/api/jobs", "job.json", signed("..")).getBody().contains("Invalid job uuid .."));
		assertFalse(new File(ApplicationProperties.getBaseDirectory(), "honestbroker-config.json").exists());
		String uuid = postJob();
		// ";" keeps the client and Tomcat from resolving ".." before the program sees it
		assertTrue(http.exchange("/api/jobs/..;", HttpMethod.DELETE, null, String.class).getBody().contains("Invalid job uuid .."));
		// The refused delete leaves the earlier job's folder in place.
		assertTrue(ApplicationProperties.getJobDirectory(uuid).exists());
	}

	/**
	 * The network ids file name follows job name, uuid and version, for example
	 * "Test_Job.<uuid>.1.network-ids.csv"; each site's source name adds its site name and uuid,
	 * and South's file does not exist yet.
	 */
	@Test
	void configAndSitesOfAJob() throws Exception {
		String uuid = postJob();
		JsonNode config = http.getForObject("/api/config/" + uuid, JsonNode.class);
		assertEquals("ALL_SITES", config.get("resultsDissemination").asText());
		assertEquals("Test_Job." + uuid + ".1.network-ids.csv", config.get("networkIdsFilename").asText());
		assertEquals("result.csv", config.get("resultFilename").asText());
		JsonNode sites = http.getForObject("/api/sites/" + uuid, JsonNode.class);
		assertEquals(2, sites.size());
		assertEquals("Test_Job." + uuid + ".1.South.2.data.txt", sites.get(1).get("sourceFilename").asText());
		assertFalse(sites.get(1).get("sourceFileExists").asBoolean());
	}

	/**
	 * A file whose name matches no site is refused. The listing has one entry per site in site
	 * order, so North's uploaded file shows as present and South's as absent, and the site view
	 * reflects the upload.
	 */
	@Test
	void sourcesAreUploadedListedAndDeleted() throws Exception {
		String uuid = postJob();
		String name = "Test_Job." + uuid + ".1.North.1.data.txt";
		assertTrue(upload("/api/files/sources/" + uuid, name, "id\tdob\n".getBytes()).getBody().contains("\"exists\":true"));
		assertTrue(upload("/api/files/sources/" + uuid, "other.txt", "id\n".getBytes()).getBody().contains("does not match a site"));
		JsonNode sources = http.getForObject("/api/files/sources/" + uuid, JsonNode.class);
		assertEquals(name, sources.get(0).get("filename").asText());
		assertTrue(sources.get(0).get("exists").asBoolean());
		assertFalse(sources.get(1).get("exists").asBoolean());
		assertTrue(http.getForObject("/api/sites/" + uuid, JsonNode.class).get(0).get("sourceFileExists").asBoolean());
		http.delete("/api/files/sources/{uuid}/{name}", uuid, name);
		assertFalse(dataFile(uuid, name).exists());
	}

	/**
	 * Writes the step output files straight into the job folder. Review returns only the first 20
	 * of the 30 lines, indices 0 to 19, while the output endpoint serves the whole file; the log
	 * holds the job folder's creation message.
	 */
	@Test
	void outputsNetworkIdsResultAndLogAreServed() throws Exception {
		String uuid = postJob();
		Files.writeString(dataFile(uuid, "block_profile.csv").toPath(),
				IntStream.range(0, 30).mapToObj(i -> "line" + i + "\n").collect(Collectors.joining()));
		Files.writeString(dataFile(uuid, "Test_Job." + uuid + ".1.network-ids.csv").toPath(), "network ids");
		Files.writeString(dataFile(uuid, "result.csv").toPath(), "result");
		JsonNode review = http.getForObject("/api/files/review/{uuid}/Block Profiling", JsonNode.class, uuid);
		assertEquals(20, review.size());
		assertEquals("line19", review.get(19).asText());
		assertTrue(http.getForObject("/api/files/output/{uuid}/Block Profiling", String.class, uuid).startsWith("line0\nline1\n"));
		assertEquals("network ids", http.getForObject("/api/files/networkids/{uuid}/Test_Job.{uuid}.1.network-ids.csv", String.class, uuid, uuid));
		assertEquals("result", http.getForObject("/api/files/result/" + uuid, String.class));
		assertTrue(http.getForObject("/api/files/log", String.class).contains("Created new job directory, " + uuid));
	}

	/**
	 * Patching the same name twice updates one setting instead of adding a second, so exactly one
	 * entry remains, with the value "b".
	 */
	@Test
	void propertiesAreListedAddedAndChanged() {
		assertEquals("a", http.patchForObject("/api/properties/testProperty?value=a", null, JsonNode.class).get("propertyValue").asText());
		assertEquals("b", http.patchForObject("/api/properties/testProperty?value=b", null, JsonNode.class).get("propertyValue").asText());
		JsonNode properties = http.getForObject("/api/properties", JsonNode.class);
		assertEquals(1, properties.findValuesAsText("propertyName").stream().filter("testProperty"::equals).count());
		assertTrue(properties.findValuesAsText("propertyValue").contains("b"));
	}

	/**
	 * Before any run, cancel answers 204, while an unknown step and stop answer 404. With Validate
	 * paused, start halts there as PAUSED; after resume, Validate fails because no source file was
	 * uploaded, and its error is recorded under that step.
	 */
	@Test
	void aWorkflowPausesResumesAndRecordsItsErrors() throws Exception {
		String uuid = postJob();
		assertEquals("NONE", http.getForObject("/api/status/" + uuid, JsonNode.class).get("status").asText());
		assertEquals(204, patch("/api/workflows/{uuid}?action=cancel", uuid));
		assertEquals(404, patch("/api/workflows/{uuid}/Nothing?paused=true", uuid));
		assertEquals(404, patch("/api/workflows/{uuid}?action=stop", uuid));
		assertEquals(200, patch("/api/workflows/{uuid}/Validate?paused=true", uuid));
		assertTrue(http.getForObject("/api/workflows/" + uuid, JsonNode.class).get(0).get("paused").asBoolean());
		assertEquals(204, patch("/api/workflows/{uuid}?action=start", uuid));
		JsonNode status = awaitStatus(uuid);
		assertEquals("Validate", status.get("stepName").asText());
		assertEquals("PAUSED", status.get("status").asText());
		assertEquals(204, patch("/api/workflows/{uuid}?action=resume", uuid));
		assertEquals("ERROR", awaitStatus(uuid).get("status").asText());
		assertTrue(http.getForObject("/api/errors/{uuid}/Validate", JsonNode.class, uuid).findValuesAsText("message")
				.contains("At least one source data file must be loaded."));
	}
}
