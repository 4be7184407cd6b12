/*
 * Exercises the site's REST API on a random port under the test profile, using the HTTP helpers of
 * SiteHttpTest and a JdbcTemplate to look at the database directly. Each test works on its own job
 * uuid built from the example config, checks the responses and deletes the job at the end. One
 * test also launches the application as a separate process to check that it refuses to start
 * without the base directory and that it seeds an empty database.
 */
package org.drareza.curl.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class SiteApiTest extends SiteHttpTest {

    @Autowired
    private JdbcTemplate jdbc;

    /** Starts the program in a new JVM on this test's class path and returns its exit code and output. */
    private String[] runProgram(boolean withBaseDirectory, String... args) throws Exception {
        // The child JVM uses this JVM's java.home and class path, so it runs the same site code;
        // the program arguments follow the main class.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"),
                CurlSiteApplication.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one read capture both, and reading all output before
        // waitFor keeps the child from blocking on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (!withBaseDirectory) {
            // Removing the variable from the inherited environment makes it missing for the child;
            // otherwise the child inherits the test's value.
            builder.environment().remove("CURL_SITE_BASE_DIRECTORY");
        }
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        // The exit code is returned as text at index 0 and the output at index 1.
        return new String[] { Integer.toString(process.waitFor()), output };
    }

    @Test
    void startSeedsAnEmptyDatabaseAndNeedsTheBaseDirectory() throws Exception {
        String[] refused = runProgram(false);
        // Any nonzero exit code counts as a refusal, and the output must name the missing
        // variable.
        assertFalse("0".equals(refused[0]));
        assertTrue(refused[1].contains("CURL_SITE_BASE_DIRECTORY environment variable has not been set"), refused[1]);

        // Emptying step and property gives the child an empty database, so initializeAndExit must
        // seed five template steps under job uuid 0, all at NONE, and eight properties.
        jdbc.update("DELETE FROM step");
        jdbc.update("DELETE FROM property");
        // Port 0 lets the child's server take any free port instead of the one this test's server
        // holds.
        String[] seeded = runProgram(true, "--spring.profiles.active=test", "--server.port=0", "initializeAndExit");
        assertEquals("0", seeded[0], seeded[1]);
        assertEquals(List.of("Validate", "Normalize", "Profile", "Customize", "Obfuscate"), jdbc.queryForList(
                "SELECT step_name FROM step WHERE job_uuid = '0' AND status = 'NONE' ORDER BY step_order", String.class));
        assertEquals(8, jdbc.queryForObject("SELECT count(*) FROM property", Integer.class));
    }

    @Test
    void jobs() throws Exception {
        // Uploading a config creates the job named by its job.uuid, which the response echoes.
        assertEquals("t-jobs", JSON.readTree(upload("/api/jobs", "c.json", example("site-config.json", "t-jobs")).body())
                .get("uuid").asText());
        assertTrue(json("GET", "/api/jobs").findValuesAsText("uuid").contains("t-jobs"));
        assertEquals("Example linkage", json("GET", "/api/jobs/t-jobs").get("name").asText());

        // A uuid that leaves the jobs folder is refused, whether asked for or uploaded.
        assertEquals(500, send("GET", "/api/jobs/..").statusCode());
        assertEquals(500, upload("/api/jobs", "c.json", example("site-config.json", "../escaped")).statusCode());
        // The file check confirms that the refused upload wrote nothing outside the jobs folder.
        assertFalse(new File(System.getenv("CURL_SITE_BASE_DIRECTORY"), "escaped").exists());

        assertEquals(204, send("DELETE", "/api/jobs/t-jobs").statusCode());
        assertFalse(json("GET", "/api/jobs").findValuesAsText("uuid").contains("t-jobs"));
        // Deleting the job also removes its workflow steps, so the list comes back empty.
        assertEquals(0, json("GET", "/api/workflows/t-jobs").size());
    }

    @Test
    void files() throws Exception {
        assertEquals(200, upload("/api/jobs", "c.json", example("site-config.json", "t-files")).statusCode());
        // The key file is stored as keys.json, whatever name it was uploaded under.
        assertEquals("{\"name\":\"keys.json\",\"exists\":true}",
                upload("/api/files/keys/t-files", "mine.json", example("keys.json", "t-files")).body());
        assertTrue(json("GET", "/api/files/keys/t-files").get(0).get("exists").asBoolean());
        // A deleted file stays listed, with exists false.
        assertEquals(204, send("DELETE", "/api/files/keys/t-files/keys.json").statusCode());
        assertFalse(json("GET", "/api/files/keys/t-files").get(0).get("exists").asBoolean());

        // The source keeps its uploaded name (lower-cased), which the Validate and Normalize steps then read.
        assertEquals("north.txt", JSON.readTree(upload("/api/files/sources/t-files", "North.TXT", "a|b\n1|2\n".getBytes())
                .body()).get("name").asText());
        // Uploading a source sets the first workflow step's inputFile to its stored name.
        assertEquals("north.txt", json("GET", "/api/workflows/t-files").get(0).get("inputFile").asText());
        assertEquals("[{\"name\":\"north.txt\",\"exists\":true}]", send("GET", "/api/files/sources/t-files").body());
        assertEquals(204, send("DELETE", "/api/files/sources/t-files/north.txt").statusCode());
        assertFalse(json("GET", "/api/files/sources/t-files").get(0).get("exists").asBoolean());

        assertTrue(send("GET", "/api/files/log").body().contains("Started"));
        send("DELETE", "/api/jobs/t-files");
    }

    @Test
    void properties() throws Exception {
        assertEquals("|", json("GET", "/api/properties").findParents("propertyName").stream()
                .filter(p -> p.get("propertyName").asText().equals("sourceFieldDelimiter")).findFirst().get()
                .get("propertyValue").asText());
        // A PATCH on a property not yet stored creates it; the second PATCH updates that row, so
        // exactly one row remains.
        assertEquals("x", json("PATCH", "/api/properties/testProperty?value=x").get("propertyValue").asText());
        assertEquals("y", json("PATCH", "/api/properties/testProperty?value=y").get("propertyValue").asText());
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM property WHERE property_name = 'testProperty'", Integer.class));
    }

    @Test
    void workflowsStatusAndErrors() throws Exception {
        assertEquals(200, upload("/api/jobs", "c.json", example("site-config.json", "t-flow")).statusCode());
        JsonNode steps = json("GET", "/api/workflows/t-flow");
        assertEquals(List.of("Validate", "Normalize", "Profile", "Customize", "Obfuscate"), steps.findValuesAsText("stepName"));
        // Stopping a job that was never started answers 404.
        assertEquals(404, send("PATCH", "/api/workflows/t-flow?action=stop").statusCode());
        assertTrue(json("PATCH", "/api/workflows/t-flow/Customize?paused=true").get("paused").asBoolean());
        assertEquals(404, send("PATCH", "/api/workflows/t-flow/Nothing?paused=true").statusCode());

        // Before any run, status reports the first step, Validate, at NONE with no times.
        assertEquals("{\"stepName\":\"Validate\",\"status\":\"NONE\",\"startTime\":null,\"endTime\":null}",
                send("GET", "/api/status/t-flow").body());
        assertEquals("[]", send("GET", "/api/errors/t-flow/Validate").body());
        send("DELETE", "/api/jobs/t-flow");
    }
}
