/*
 * Runs the whole linkage workflow over HTTP against a server started on a random port with the
 * "test" profile. Each test uploads a job and both sites' files through postJob, starts it with
 * run, and then reads the workflow, status, error and result files back from the REST API. The
 * tests share only the server; each job gets its own uuid from System.nanoTime, so runs never
 * reuse one another's jobs. The helpers must run in order: postJob, then any PATCH that changes a
 * step, then run.
 */
package org.drareza.curl.honestbroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The linkage workflow over HTTP on the test database: two sites, a deterministic method on ssn
 * and a probabilistic one (EM weights) on zip. N3/S3 lack a common ssn, so only the second method
 * links them; N4/S4 differ in dob and are only a probable match.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class LinkageWorkflowTests {
	/**
	 * Other tests edit this text with plain string replacement on "zip", "100%" and the
	 * matchScoreModule object, so respelling or re-spacing those parts silently breaks them. The
	 * probabilistic method scores 80 and above as MATCH and 50 and above as PROBABLE_MATCH, and
	 * its EM optimizer needs at least 3 records.
	 */
	static final String JOB = """
			{ "job": { "name": "Two sites", "version": 1 },
			  "sites": [ { "name": "North", "uuid": "1" }, { "name": "South", "uuid": "2" } ],
			  "sourceVariables": [ "first_name", "last_name", "dob", "ssn", "zip", "local_id" ],
			  "linkageIdentifier": "local_id", "linkageCompletion": "MATCH_ONCE", "resultsDissemination": "ALL_SITES",
			  "allowResultsExport": true, "sampleMethod": "RANDOM", "sampleSize": "100%",
			  "linkageMethods": [
			    { "type": "DETERMINISTIC", "blockingVariable": "ssn",
			      "primaryVariables": [ { "name": "first_name" }, { "name": "last_name" }, { "name": "dob" } ] },
			    { "type": "PROBABILISTIC", "blockingVariable": "zip", "secondaryVariables": [],
			      "primaryVariables": [ { "name": "first_name", "module": { "className": "org.drareza.curl.module.distance.ExactMatchDistance" } },
			        { "name": "last_name", "module": { "className": "org.drareza.curl.module.distance.ExactMatchDistance" } },
			        { "name": "dob", "module": { "className": "org.drareza.curl.module.distance.ExactMatchDistance" } } ],
			      "matchScoreModule": { "className": "org.drareza.curl.module.matchscore.WeightedDistanceMatchScore" },
			      "matchTypeModule": { "className": "org.drareza.curl.module.matchtype.ThreeClassMatchType",
			        "properties": [ { "name": "thresholdUp", "value": 80 }, { "name": "thresholdDown", "value": 50 } ] },
			      "missingTreatmentModule": { "className": "org.drareza.curl.module.missingtreatment.WeightRedistributionMissingDataTreatment" },
			      "weightOptimizationModule": { "className": "org.drareza.curl.module.weightoptimization.EMWeightOptimizer",
			        "properties": [ { "name": "minNumRecords", "value": 3 } ] } } ] }""";
	/**
	 * Tab-separated columns in the same order as sourceVariables; each site text below is this
	 * header followed by five rows.
	 */
	private static final String HEADER = "first_name\tlast_name\tdob\tssn\tzip\tlocal_id\n";
	/**
	 * N3 has an empty ssn, so blocking on ssn cannot pair it and only the zip method can link it;
	 * N5 has no counterpart in SOUTH.
	 */
	private static final String NORTH = HEADER + "ann\tlee\t1990-01-02\t111\t10001\tN1\nbob\tray\t1985-05-05\t222\t10002\tN2\n"
			+ "cat\tkim\t1970-07-07\t\t10003\tN3\ndan\tfox\t1960-06-06\t444\t10004\tN4\neve\tday\t1955-05-05\t555\t10005\tN5\n";
	/**
	 * S4 agrees with N4 on first and last name but not on dob, so the zip method finds only two of
	 * three fields agreeing; S5 has no counterpart.
	 */
	private static final String SOUTH = HEADER + "ann\tlee\t1990-01-02\t111\t10001\tS1\nbob\tray\t1985-05-05\t222\t10002\tS2\n"
			+ "cat\tkim\t1970-07-07\t333\t10003\tS3\ndan\tfox\t1961-01-01\t444\t10004\tS4\nzed\torr\t1999-09-09\t999\t10009\tS5\n";

	@Autowired
	TestRestTemplate http;

	/** Uploads the job, signed, with the given expiration and both sites' files; returns its uuid. */
	String postJob(String job, String expiration) throws Exception {
		// The uuid and expiration are set on the parsed config rather than in JOB, so one JOB text
		// serves every test; a null expiration is passed through unchanged.
		HonestBrokerConfigFile config = new ObjectMapper().readValue(job, HonestBrokerConfigFile.class);
		String uuid = Long.toString(System.nanoTime());
		config.getJob().setUuid(uuid);
		config.getJob().setExpiration(expiration);
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// Whatever marshal writes is uploaded as the job file, and the job must be uploaded before
		// its source files.
		config.marshal(signed);
		upload("/api/jobs", "job.json", signed.toByteArray());
		// The file name repeats the job name with its space as an underscore, the uuid, version 1,
		// the site name and the site uuid from JOB.
		upload("/api/files/sources/" + uuid, "Two_sites." + uuid + ".1.North.1.data.txt", NORTH.getBytes());
		upload("/api/files/sources/" + uuid, "Two_sites." + uuid + ".1.South.2.data.txt", SOUTH.getBytes());
		return uuid;
	}

	void upload(String url, String filename, byte[] content) {
		LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		// ByteArrayResource has no file name of its own, so this override gives the multipart part
		// a filename; without one Spring sends it as a plain form field instead of a file.
		body.add("file", new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return filename;
			}
		});
		// Each upload must return exactly 200, so a failed upload stops the test here rather than
		// at a later step.
		assertEquals(200, http.postForEntity(url, body, String.class).getStatusCodeValue());
	}

	void patch(String url, Object... variables) {
		// The variables fill the URI template placeholders in order, and any 2xx status is
		// accepted.
		assertTrue(http.exchange(url, HttpMethod.PATCH, null, String.class, variables).getStatusCode().is2xxSuccessful());
	}

	/** Starts or resumes the job and returns "step STATUS" once it stops running. */
	String run(String uuid, String action) throws InterruptedException {
		// The PATCH only starts or resumes the job; completion is detected by polling below.
		patch("/api/workflows/{uuid}?action={action}", uuid, action);
		JsonNode status;
		// The status is fetched before each check, so it is read at least once; polling stops at
		// the first status other than RUNNING or after 300 polls of 200 ms, about 60 seconds, and
		// then a still running job returns "step RUNNING" and fails the assertion.
		for (int i = 0; (status = http.getForObject("/api/status/" + uuid, JsonNode.class)).get("status").asText().equals("RUNNING") && i < 300; i++)
			Thread.sleep(200);
		return status.get("stepName").asText() + " " + status.get("status").asText();
	}

	private String get(String url, Object... variables) {
		// Returns the response body as text, or null when the server sends none.
		return http.getForObject(url, String.class, variables);
	}

	@Test
	void aJobPausedAtExecuteLinkageResumesAndLinksTheTwoSites() throws Exception {
		// The far-future expiration keeps Validate from failing on the date.
		String uuid = postJob(JOB, "2099-12-31");
		// Marking the step paused before start makes the run stop there, which the next line
		// checks.
		patch("/api/workflows/{uuid}/Execute Linkage?paused=true", uuid);
		assertEquals("Execute Linkage PAUSED", run(uuid, "start"));
		// Element 0 of the workflow list is taken to be Validate, as the comment below states; its
		// end time is recorded so that a rerun would show as a changed time.
		String validated = http.getForObject("/api/workflows/" + uuid, JsonNode.class).get(0).get("endTime").asText();
		assertEquals("Export Linkage Results COMPLETED", run(uuid, "resume"));
		// resume went on from the paused step, without running Validate again
		assertEquals(validated, http.getForObject("/api/workflows/" + uuid, JsonNode.class).get(0).get("endTime").asText());

		// The template names {uuid} twice, so the uuid is passed twice, once for each placeholder
		// in order.
		String files = "/api/files/networkids/{uuid}/Two_sites.{uuid}.1.{site}.network-ids.csv";
		// Linked pairs share network ids 1 to 4, N5 gets 5, the probable pair N4/S4 does not share
		// one so S4 gets 6, and S5 gets 7.
		assertEquals("network_id,local_id\n1,N1\n2,N2\n3,N3\n4,N4\n5,N5\n", get(files, uuid, uuid, "North.1"));
		assertEquals("network_id,local_id\n1,S1\n2,S2\n3,S3\n6,S4\n7,S5\n", get(files, uuid, uuid, "South.2"));
		// The combined file lists network id, site uuid and local id, so N3 and S3 share id 3
		// under sites 1 and 2.
		assertTrue(get("/api/files/networkids/{uuid}/Two_sites.{uuid}.1.network-ids.csv", uuid, uuid).contains("\n3,1,N3\n3,2,S3\n4,1,N4\n"));
		// MATCH_ONCE keeps the second method from linking N1/S1 and N2/S2 again
		assertEquals("[1,1,N1,2,S1,1,ssn,MATCH, 1,1,N2,2,S2,2,ssn,MATCH, 2,1,N3,2,S3,3,zip,MATCH, 2,1,N4,2,S4,4,zip,PROBABLE_MATCH]",
				Arrays.stream(get("/api/files/result/" + uuid).split("\n")).skip(1)
						.map(row -> row.replaceFirst(",[0-9.]+,(\\w+)$", ",$1")).collect(Collectors.toList()).toString());
		// Profiling values are written with four decimals, so the exact text of this row is
		// compared.
		assertTrue(get("/api/files/review/{uuid}/Block Profiling", uuid).contains("\"ssn,6,1.5000,1,2,0.5000\""));
		assertTrue(get("/api/files/output/{uuid}/Results Profiling", uuid).contains("\n1,2,2,0,2,0,0,0,0,0\n2,2,1,1,1,"));
	}

	@Test
	void anExpiredJobFailsAtValidate() throws Exception {
		// An expiration date in the past must stop the job at its first step.
		String uuid = postJob(JOB, "2020-01-01");
		assertEquals("Validate ERROR", run(uuid, "start"));
		assertTrue(get("/api/errors/{uuid}/Validate", uuid).contains("has past and this job is no longer valid"));
		// No step of the expired job may be reported as completed.
		assertFalse(get("/api/workflows/" + uuid).contains("COMPLETED"));
		// a job without expiration fails too, and its step is stored as failed, not running
		String undated = postJob(JOB, null);
		assertEquals("Validate ERROR", run(undated, "start"));
		// The stored step status is checked as well as the polled one, so a step left as RUNNING
		// would fail here.
		assertEquals("ERROR", http.getForObject("/api/workflows/" + undated, JsonNode.class).get(0).get("status").asText());
	}

	@Test
	void validateReportsTheProblemsOfEverySite() throws Exception {
		// ZIP is configured in upper case, and the probabilistic method lacks its match score module
		String uuid = postJob(JOB.replace("\"zip\"", "\"ZIP\"").replaceFirst("\"matchScoreModule\": \\{[^}]*\\},", ""), "2099-12-31");
		// An empty North file has no header, so the first required variable, first_name, is
		// reported missing.
		upload("/api/files/sources/" + uuid, "Two_sites." + uuid + ".1.North.1.data.txt", new byte[0]);
		// Renaming the dob column to born leaves South without dob while keeping all its other
		// columns.
		upload("/api/files/sources/" + uuid, "Two_sites." + uuid + ".1.South.2.data.txt", SOUTH.replace("\tdob", "\tborn").getBytes());
		// Validate must gather the problems of both sites and the method before failing, rather
		// than stopping at the first one.
		assertEquals("Validate ERROR", run(uuid, "start"));
		String errors = get("/api/errors/{uuid}/Validate", uuid);
		assertTrue(errors.contains("North.1.data.txt is missing required variable first_name"));
		assertTrue(errors.contains("South.2.data.txt is missing required variable dob"));
		// The file's lower-case zip column is expected to satisfy the upper-case ZIP variable, so
		// no error may name it.
		assertFalse(errors.contains("South.2.data.txt is missing required variable ZIP"));
		assertTrue(errors.contains("Linkage method on ZIP needs a match score module and a match type module."));
	}

	@Test
	void aSampleThatCannotBeDrawnFailsSampleCreation() throws Exception {
		// A sample size of -1 passes Validate but is expected to fail when the sample is drawn.
		String uuid = postJob(JOB.replace("\"100%\"", "\"-1\""), "2099-12-31");
		assertEquals("Sample Creation ERROR", run(uuid, "start"));
		assertTrue(get("/api/errors/{uuid}/Sample Creation", uuid).contains("Error while attempting to create sample for blocking variable"));
	}
}
