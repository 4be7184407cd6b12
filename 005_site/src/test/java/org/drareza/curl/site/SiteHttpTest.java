package org.drareza.curl.site;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;

import org.springframework.boot.web.server.LocalServerPort;

/**
 * Talks to the site over HTTP, with the README's example files (examples/site) as the job. The
 * Spring tests run the site on a random port against the site_test database.
 */
abstract class SiteHttpTest {

    static final ObjectMapper JSON = new ObjectMapper();
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static final File EXAMPLES = new File("../examples/site");

    @LocalServerPort
    int port;

    HttpResponse<String> send(String method, String path) throws Exception {
        return send(method, path, BodyPublishers.noBody(), "text/plain");
    }

    HttpResponse<String> send(String method, String path, BodyPublisher body, String type) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", type).method(method, body).build(), BodyHandlers.ofString());
    }

    JsonNode json(String method, String path) throws Exception {
        HttpResponse<String> response = send(method, path);
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /** A multipart POST with one file part, as a browser or curl -F sends it. */
    HttpResponse<String> upload(String path, String filename, byte[] content) throws Exception {
        String boundary = "site-test-boundary";
        byte[] head = String.format("--%1$s\r\nContent-Disposition: form-data; name=\"file\"; filename=\"%2$s\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n", boundary, filename).getBytes();
        return send("POST", path, BodyPublishers.concat(BodyPublishers.ofByteArray(head), BodyPublishers.ofByteArray(content),
                BodyPublishers.ofByteArray(("\r\n--" + boundary + "--\r\n").getBytes())), "multipart/form-data; boundary=" + boundary);
    }

    HttpResponse<String> upload(String path, String filename, JsonNode content) throws Exception {
        return upload(path, filename, JSON.writeValueAsBytes(content));
    }

    /** An example file (site-config.json or keys.json) with the job uuid set to the given one. */
    ObjectNode example(String name, String uuid) throws Exception {
        ObjectNode node = (ObjectNode) JSON.readTree(new File(EXAMPLES, name));
        ((ObjectNode) node.get("job")).put("uuid", uuid);
        return node;
    }

    /** Uploads the job's config, its key file (unless null) and the example source file. */
    void setupJob(ObjectNode config, ObjectNode keys) throws Exception {
        String uuid = config.get("job").get("uuid").asText();
        assertEquals(200, upload("/api/jobs", "site-config.json", config).statusCode());
        if (keys != null) {
            assertEquals(200, upload("/api/files/keys/" + uuid, "keys.json", keys).statusCode());
        }
        assertEquals(200, upload("/api/files/sources/" + uuid, "source.txt",
                Files.readAllBytes(new File(EXAMPLES, "source.txt").toPath())).statusCode());
    }

    /** Polls /api/status until the workflow reports the given status, and returns that report. */
    JsonNode await(String uuid, String status) throws Exception {
        JsonNode report = null;
        for (int i = 0; i < 600; i++) {
            report = json("GET", "/api/status/" + uuid);
            if (status.equals(report.get("status").asText())) {
                return report;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Status never became " + status + ": " + report);
    }
}
