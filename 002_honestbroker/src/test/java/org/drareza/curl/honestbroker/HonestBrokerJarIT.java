/*
 * Builds a jar holding one compiled empty class, starts the packaged broker as a separate process
 * and uploads the jar through the lib endpoint. It checks that a job naming that class passes
 * Validate, then restarts the process and checks the same job again. It reuses the linkage test's
 * helpers, pointing their client at the started process.
 */
package org.drareza.curl.honestbroker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.ResourceAccessException;

/**
 * Starts the executable jar as the README does: only its class loader takes the jars that
 * /api/files/lib uploads, and a restart shows that the jars kept in lib/ are loaded again.
 */
class HonestBrokerJarIT {
	/**
	 * Only its helpers are used; start() replaces its client with one aimed at the started
	 * process.
	 */
	private final LinkageWorkflowTests linkage = new LinkageWorkflowTests();

	/** Starts the jar on a free port and waits until it answers. */
	private Process start() throws Exception {
		// Binding port 0 gets a free port from the system; closing the socket frees it for the
		// child process.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-jar", "target/curl-honestbroker-1.0.0.jar", "--server.port=" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/honestbroker-it.log")));
		// Keeps the broker's files under target; the database URL is only a default, so a value
		// already in the environment wins.
		builder.environment().put("CURL_HONESTBROKER_BASE_DIRECTORY", new File("target/it-base").getAbsolutePath());
		builder.environment().putIfAbsent("SPRING_DATASOURCE_URL", "jdbc:postgresql://localhost:5432/honestbroker_test");
		Process broker = builder.start();
		linkage.http = new TestRestTemplate(new RestTemplateBuilder().rootUri("http://localhost:" + port));
		// Retries every 100 ms for about two minutes, and gives up at once if the process has
		// exited.
		for (int i = 0; ; i++) {
			try {
				linkage.http.getForObject("/api/properties", String.class);
				return broker;
			} catch (ResourceAccessException e) {
				if (i > 1200 || !broker.isAlive())
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** The linkage test's job, with the uploaded class as its distance module, runs past Validate. */
	private void assertAJobNamingTheUploadedClassPassesValidate() throws Exception {
		// Swaps the distance class name for the uploaded class and pauses Load Site Data, so
		// reaching that pause shows Validate accepted the class.
		String uuid = linkage.postJob(LinkageWorkflowTests.JOB.replace("org.drareza.curl.module.distance.ExactMatchDistance", "UploadedModule"), "2099-12-31");
		linkage.patch("/api/workflows/{uuid}/Load Site Data?paused=true", uuid);
		assertEquals("Load Site Data PAUSED", linkage.run(uuid, "start"));
	}

	@Test
	void anUploadedModuleJarIsLoadedAtOnceAndAfterARestart() throws Exception {
		// Removes jars from earlier runs, so only this run's upload can make the first check pass.
		FileSystemUtils.deleteRecursively(new File("target/it-base/lib"));
		Path source = Files.createTempDirectory("lib").resolve("UploadedModule.java");
		Files.writeString(source, "public class UploadedModule {}");
		// The compiler returns 0 on success; the class has no package, so its jar entry sits at
		// the root.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new JarEntry("UploadedModule.class"));
			out.write(Files.readAllBytes(source.resolveSibling("UploadedModule.class")));
		}
		Process broker = start();
		try {
			linkage.upload("/api/files/lib", "Module.jar", jar.toByteArray());
			assertAJobNamingTheUploadedClassPassesValidate();
			// The restarted process must load the jar kept in lib again on its own.
			broker.destroy();
			broker.waitFor();
			broker = start();
			assertAJobNamingTheUploadedClassPassesValidate();
		} finally {
			// Stops whichever process is current, the first or the restarted one.
			broker.destroy();
			broker.waitFor();
		}
	}
}
