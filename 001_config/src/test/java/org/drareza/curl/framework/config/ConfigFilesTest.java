/*
 * Tests the three signed configuration files, their file names and the key file made from a
 * keymaster configuration. The static builders make fixed configurations from the shared job, a
 * site and one-property modules. assertSigned marshals a file, unmarshals the bytes and writes the
 * result again with a plain ObjectMapper, so the text must match exactly; it then expects a
 * changed copy and a copy without its checksum to both fail with "Invalid checksum".
 * assertFilenames replaces each dot-separated token of a generated name with "wrong" in turn and
 * expects the message that names that token.
 */
package org.drareza.curl.framework.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.drareza.curl.framework.config.common.ApplicationConfig;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.framework.config.common.LinkageMethodConfig.LinkageMethodType;
import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.framework.config.common.ParticipantConfig;
import org.drareza.curl.framework.config.common.PropertyConfig;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.framework.config.common.VariableConfig;
import org.drareza.curl.module.api.exception.ErrorException;
import org.junit.jupiter.api.Test;

class ConfigFilesTest {

	/**
	 * Lets the static unmarshal method references of each file type be passed to assertSigned.
	 */
	interface Reader { Object read(ByteArrayInputStream in) throws ErrorException; }

	/**
	 * Shared by every fixture; its name holds a space and a dot, which the generated names turn
	 * into underscores, so "Trial run.2" with uuid 42 and version 3 begins "Trial_run_2.42.3".
	 * keyFileTakesJobAndKeyNamesInOrder checks that the key file holds this same instance.
	 */
	static final JobConfig JOB = new JobConfig("Trial run.2", 42, 3, new Date(0));

	/**
	 * The site name "North.Site" and uuid 7 appear in the site file name as "North_Site.7".
	 */
	static SiteConfig site() {
		ParticipantConfig participant = new ParticipantConfig();
		participant.setName("Ann");
		participant.setEmail("ann@example.org");
		return new SiteConfig("North.Site", 7, participant);
	}

	/**
	 * The property value is passed as Object, so the fixtures put a Double, an Integer, a Boolean
	 * and a String through the JSON round trip.
	 */
	static VariableConfig variable(String name, String className, Object value) {
		ModuleConfig module = new ModuleConfig();
		module.setClassName(className);
		PropertyConfig property = new PropertyConfig();
		property.setName("p");
		property.setValue(value);
		module.setProperties(new PropertyConfig[] { property });
		return new VariableConfig(name, module, 0.5);
	}

	static HonestBrokerConfigFile honestBroker() {
		HonestBrokerConfigFile config = new HonestBrokerConfigFile();
		config.setJob(JOB);
		ApplicationConfig application = new ApplicationConfig();
		application.setName("honestbroker");
		application.setVersion("1.0.0");
		config.setApplication(application);
		config.setSites(new SiteConfig[] { site() });
		config.setSourceVariables(new String[] { "local_id", "last_name" });
		LinkageMethodConfig method = new LinkageMethodConfig(LinkageMethodType.PROBABILISTIC, "last_name");
		method.setPrimaryVariables(new VariableConfig[] { variable("last_name", "a.Distance", 0.9) });
		config.setLinkageMethods(new LinkageMethodConfig[] { method });
		return config;
	}

	/**
	 * The two keys are given in this order, which the key file test expects to find unchanged.
	 */
	static KeymasterConfigFile keymaster() {
		KeymasterConfigFile config = new KeymasterConfigFile();
		config.setJob(JOB);
		config.setSites(new SiteConfig[] { site() });
		config.setKeys(new VariableConfig[] { variable("salts", "a.Salts", 64), variable("permutations", "a.Permutations", true) });
		return config;
	}

	static SiteConfigFile siteFile() {
		SiteConfigFile config = new SiteConfigFile();
		config.setJob(JOB);
		config.setSite(site());
		config.setKeys(new String[] { "salts" });
		config.setObfuscationVariables(new VariableConfig[] { variable("ln_hmac", "a.Hmac", "SHA256") });
		return config;
	}

	interface Marshal { void marshal(ByteArrayOutputStream out) throws ErrorException; }

	/** Signs through marshal, reads back through unmarshal, then tampers and strips the checksum. */
	static void assertSigned(Marshal marshal, Reader unmarshal) throws Exception {
		// The written text must equal the re-serialised object, so the object read back keeps its
		// checksum field and its field order.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marshal.marshal(out);
		String json = out.toString(StandardCharsets.UTF_8);
		assertEquals(json, new ObjectMapper().writeValueAsString(unmarshal.read(stream(json))));

		// Changing the participant name alters the content but leaves the stored checksum as it
		// was.
		String tampered = json.replace("\"Ann\"", "\"Bob\"");
		// The pattern drops the comma before the field too, so the JSON stays valid; if nothing
		// matched, this copy would equal the signed text and would not throw, failing the test.
		String unsigned = json.replaceAll(",\"checksum\":\"[0-9a-f]+\"", "");
		// A missing checksum must give the same error as a wrong one.
		for (String text : new String[] { tampered, unsigned })
			assertTrue(assertThrows(ErrorException.class, () -> unmarshal.read(stream(text))).getMessage().startsWith("Invalid checksum"));
	}

	static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void signedFilesReadBackAndRefuseChanges() throws Exception {
		HonestBrokerConfigFile honestBroker = honestBroker();
		assertSigned(honestBroker::marshal, HonestBrokerConfigFile::unmarshal);
		KeymasterConfigFile keymaster = keymaster();
		assertSigned(keymaster::marshal, KeymasterConfigFile::unmarshal);
		SiteConfigFile site = siteFile();
		assertSigned(site::marshal, SiteConfigFile::unmarshal);
	}

	interface Validator { void validate(String filename) throws ErrorException; }

	/** Each wrong token of a generated name, in order, with the message it must give. */
	static void assertFilenames(String generated, Validator validator, String type, String... parts) throws Exception {
		// The generated name has to pass before any broken variant is tried.
		validator.validate(generated);
		String[] tokens = generated.split("\\.");
		// One extra leading token must give the general "format" message, not the message for a
		// single token.
		assertEquals("File name of " + type + " does not have expected format.",
				assertThrows(ErrorException.class, () -> validator.validate("x." + generated)).getMessage());
		// parts[i] names token i, so parts needs one entry per token; for
		// "Trial_run_2.42.3.honestbroker.json", token 1 becomes "wrong" and the message must name
		// "job uuid".
		for (int i = 0; i < tokens.length; i++) {
			String[] wrong = tokens.clone();
			wrong[i] = "wrong";
			assertEquals("File name of " + type + " does not have expected " + parts[i] + ".",
					assertThrows(ErrorException.class, () -> validator.validate(String.join(".", wrong))).getMessage());
		}
	}

	@Test
	void generatedFilenamesValidateAndEachWrongPartIsNamed() throws Exception {
		HonestBrokerConfigFile honestBroker = honestBroker();
		assertEquals("Trial_run_2.42.3.honestbroker.json", honestBroker.generateFilename());
		assertFilenames(honestBroker.generateFilename(), honestBroker::validateFilename, "honestbroker configuration file",
				"job name", "job uuid", "job version", "configuration type", "file type");
		KeymasterConfigFile keymaster = keymaster();
		assertFilenames(keymaster.generateFilename(), keymaster::validateFilename, "keymaster configuration file",
				"job name", "job uuid", "job version", "configuration type", "file type");
		// Built from the keymaster configuration, so it carries the same job as that file.
		KeyConfigFile keys = new KeyConfigFile(keymaster);
		assertFilenames(keys.generateFilename(), keys::validateFilename, "key file",
				"job name", "job uuid", "job version", "configuration type", "file type");
		SiteConfigFile site = siteFile();
		// The site file name adds the site name and site uuid, seven tokens in all.
		assertEquals("Trial_run_2.42.3.North_Site.7.site.json", site.generateFilename());
		assertFilenames(site.generateFilename(), site::validateFilename, "site configuration file",
				"job name", "job uuid", "job version", "site name", "site uuid", "configuration type", "file type");
	}

	@Test
	void keyFileTakesJobAndKeyNamesInOrder() {
		// The key file takes the keymaster's keys in their given order and keeps the same job
		// object.
		KeyConfigFile keys = new KeyConfigFile(keymaster());
		assertSame(JOB, keys.getJob());
		assertArrayEquals(new String[] { "salts", "permutations" },
				java.util.Arrays.stream(keys.getKeys()).map(k -> k.getName()).toArray());
	}
}
