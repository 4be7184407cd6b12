/*
 * Compiles a module class at test time, packs it in a jar, uploads it through /api/files/lib to
 * the site started from its executable jar, and checks that a job config can name that class both
 * before and after the site restarts. start launches the jar on a free port, with its base
 * directory under target, and the SiteHttpTest helpers then talk to that port. The lib folder is
 * cleared first, so no jar from an earlier run is present.
 */
package org.drareza.curl.site;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * Starts the executable jar as the README does. Only there is the class loader one that
 * /api/files/lib can add a jar to.
 */
class SiteJarIT extends SiteHttpTest {

    /** Starts the jar on a free port and waits until it answers. */
    Process start() throws Exception {
        // Binding port 0 and closing the socket finds a free port for the jar; port is the field
        // that send reads.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The jar's output is appended to target/site-it.log instead of being read here.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.net=ALL-UNNAMED", "-jar", "target/curl-site-1.0.0.jar", "--server.port=" + port)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/site-it.log")));
        builder.environment().put("CURL_SITE_BASE_DIRECTORY", new File("target/it-base").getAbsolutePath());
        // putIfAbsent keeps a datasource URL already set in the environment.
        builder.environment().putIfAbsent("SPRING_DATASOURCE_URL", "jdbc:postgresql://localhost:5432/site_test");
        Process site = builder.start();
        // Connection failures are retried every 100 ms until the site answers; the loop gives up
        // after about 1200 tries or as soon as the process has died.
        for (int i = 0; ; i++) {
            try {
                send("GET", "/api/properties");
                return site;
            } catch (IOException e) {
                if (i > 1200 || !site.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    void runJobNamingTheUploadedClass(String uuid) throws Exception {
        ObjectNode config = example("site-config.json", uuid);
        ((ObjectNode) config.get("obfuscationVariables").get(0).get("modules").get(0)).put("className", "uploaded.Reverser");
        setupJob(config, example("keys.json", uuid));
        assertEquals(204, send("PATCH", "/api/workflows/" + uuid + "?action=start").statusCode());
        await(uuid, "COMPLETED");
        // The uploaded class reverses its input, so the first field of the first data row reads
        // 1N, still quoted.
        assertEquals("\"1N\"", send("GET", "/api/files/output/" + uuid).body().split("\n")[1].split("\t")[0]);
        send("DELETE", "/api/jobs/" + uuid);
    }

    @Test
    void libAddsAModuleJarWhoseClassAConfigCanNameAlsoAfterARestart() throws Exception {
        FileSystemUtils.deleteRecursively(new File("target/it-base/lib"));
        Process site = start();
        try {
            Path dir = Files.createTempDirectory("module");
            Files.writeString(dir.resolve("Reverser.java"), "package uploaded; public class Reverser extends "
                    + "org.drareza.curl.module.api.AbstractModule implements org.drareza.curl.module.api.SingleValueModule {"
                    + " public String process(String s) { return new StringBuilder(s).reverse().toString(); } }");
            // The compiler gets this test's class path so AbstractModule and SingleValueModule
            // resolve; 0 means the compile succeeded.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                    System.getProperty("java.class.path"), dir.resolve("Reverser.java").toString()));
            ByteArrayOutputStream jar = new ByteArrayOutputStream();
            try (JarOutputStream out = new JarOutputStream(jar)) {
                out.putNextEntry(new JarEntry("uploaded/Reverser.class"));
                out.write(Files.readAllBytes(dir.resolve("Reverser.class")));
            }
            // The jar is stored under its uploaded name, lower-cased.
            assertEquals("{\"name\":\"reverser.jar\",\"exists\":true}", upload("/api/files/lib", "Reverser.jar", jar.toByteArray()).body());

            runJobNamingTheUploadedClass("t-lib");
            // The second job, after the restart, proves the class still loads from the lib folder.
            site.destroy();
            site.waitFor();
            site = start();
            runJobNamingTheUploadedClass("t-lib-restart");
        } finally {
            site.destroy();
            site.waitFor();
        }
    }
}
