/*
 * Runs the example job through the whole workflow over HTTP and checks pausing, resuming, runs
 * with two threads, cancelling, and the errors that Validate records. start sends a workflow
 * action and expects 204, then await from SiteHttpTest polls the status until the expected state.
 * The numberOfThreads property is shared by all jobs, so the end-to-end test sets it back to 1 in
 * a finally block.
 */
package org.drareza.curl.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class SiteWorkflowTest extends SiteHttpTest {

    private void start(String uuid, String action) throws Exception {
        assertEquals(204, send("PATCH", "/api/workflows/" + uuid + "?action=" + action).statusCode());
    }


    @Test
    void runsTheExampleEndToEnd() throws Exception {
        setupJob(example("site-config.json", "t-run"), example("keys.json", "t-run"));
        // One thread first, so the later two-thread output can be compared with this run's.
        json("PATCH", "/api/properties/numberOfThreads?value=1");
        try {
            // A paused step stops the run there; resume goes on from it.
            json("PATCH", "/api/workflows/t-run/Customize?paused=true");
            start("t-run", "start");
            // The run stops at the paused step, Customize, and reports PAUSED.
            assertEquals("Customize", await("t-run", "PAUSED").get("stepName").asText());
            start("t-run", "resume");
            await("t-run", "COMPLETED");

            // Row 1 of the Normalize review holds N1 with first name, last name and birth date;
            // Customize appends two derived columns to the same row.
            assertEquals("\"N1\"\t\"JOHN\"\t\"SMITH\"\t\"19800115\"", json("GET", "/api/files/review/t-run/Normalize").get(1).asText());
            assertEquals("\"N1\"\t\"JOHN\"\t\"SMITH\"\t\"19800115\"\t\"1980\"\t\"S530\"",
                    json("GET", "/api/files/review/t-run/Customize").get(1).asText());
            assertEquals(0, json("GET", "/api/errors/t-run/Normalize").size());
            String output = send("GET", "/api/files/output/t-run").body();
            List<String[]> rows = new ArrayList<>();
            for (String line : output.split("\n")) {
                // Quotes are stripped, and the -1 limit keeps trailing empty fields, so every row
                // keeps its column count.
                rows.add(line.replace("\"", "").split("\t", -1));
            }
            assertEquals(List.of("local_id", "last_name", "first_name", "dob"), List.of(rows.get(0)));
            // A header plus five data rows.
            assertEquals(6, rows.size());
            assertEquals("N3", rows.get(3)[0]);
            for (int column = 1; column < 4; column++) {
                // N1 and N3 are the same person written differently; N2 is another.
                assertEquals(rows.get(1)[column], rows.get(3)[column]);
                assertTrue(rows.get(1)[column].length() > 0);
                assertNotEquals(rows.get(1)[column], rows.get(2)[column]);
            }
            assertEquals(output.split("\n")[3], json("GET", "/api/files/review/t-run/Obfuscate").get(3).asText());

            // Two threads split the file into chunks that are joined in order.
            json("PATCH", "/api/properties/numberOfThreads?value=2");
            json("PATCH", "/api/workflows/t-run/Customize?paused=false");
            start("t-run", "start");
            await("t-run", "COMPLETED");
            // The output of the two-thread run must match the one-thread output exactly.
            assertEquals(output, send("GET", "/api/files/output/t-run").body());

            start("t-run", "start");
            // Cancel follows right after start, and the workflow ends CANCELED.
            start("t-run", "cancel");
            await("t-run", "CANCELED");
        } finally {
            json("PATCH", "/api/properties/numberOfThreads?value=1");
        }
    }

    /**
     * Starts the job, expects it to stop at Validate with status ERROR, and returns the messages
     * recorded for that step.
     */
    private List<String> validateErrors(String uuid) throws Exception {
        start(uuid, "start");
        assertEquals("Validate", await(uuid, "ERROR").get("stepName").asText());
        return json("GET", "/api/errors/" + uuid + "/Validate").findValuesAsText("message");
    }

    private void assertHas(List<String> messages, String text) {
        assertTrue(messages.stream().anyMatch(m -> m.contains(text)), text + " not in " + messages);
    }

    @Test
    void validateRefusesWhatTheJobCannotRunWith() throws Exception {
        ObjectNode config = example("site-config.json", "t-val");
        ((ObjectNode) config.get("obfuscationVariables").get(0).get("modules").get(0)).put("className", "no.such.Module");
        // Adding ssn to sourceVariables asks for a column the example source does not have.
        config.withArray("sourceVariables").add("ssn");
        // No key file is uploaded, so the missing-key message appears.
        setupJob(config, null);
        List<String> errors = validateErrors("t-val");
        assertHas(errors, "Key file keys.json is missing.");
        assertHas(errors, "Error loading method class no.such.Module");
        assertHas(errors, "source.txt is missing required variable ssn");
        // An empty source has no header at all, so even local_id is reported missing.
        upload("/api/files/sources/t-val", "source.txt", new byte[0]);
        assertHas(validateErrors("t-val"), "source.txt is missing required variable local_id");

        ObjectNode keys = example("keys.json", "t-val");
        ((ObjectNode) keys.get("job")).put("version", 2);
        upload("/api/files/keys/t-val", "keys.json", keys);
        assertHas(validateErrors("t-val"), "Key file's version 2 does not match job's version 1.");

        keys = example("keys.json", "t-val");
        // Removing the second key leaves the permutations key missing.
        keys.withArray("keys").remove(1);
        upload("/api/files/keys/t-val", "keys.json", keys);
        assertHas(validateErrors("t-val"), "Required key permutations is missing");

        config = example("site-config.json", "t-val");
        ((ObjectNode) config.get("job")).put("expiration", "2020-01-01");
        upload("/api/jobs", "site-config.json", config);
        assertHas(validateErrors("t-val"), "has past and this job is no longer valid");
        // a job without expiration fails Validate too, instead of passing it unchecked
        ((ObjectNode) config.get("job")).remove("expiration");
        upload("/api/jobs", "site-config.json", config);
        validateErrors("t-val");
        send("DELETE", "/api/jobs/t-val");
    }
}
