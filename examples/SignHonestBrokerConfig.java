import java.io.File;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.drareza.curl.framework.config.HonestBrokerConfigFile;

/**
 * Reads an honest broker job written by hand as plain JSON (no checksum) and writes it signed, so
 * that the honest broker accepts it. The signed file is named as generateFilename gives, unless a
 * second argument names it.
 */
public class SignHonestBrokerConfig {

	public static void main(String[] args) throws Exception {
		HonestBrokerConfigFile config = new ObjectMapper().readValue(new File(args[0]), HonestBrokerConfigFile.class);
		File signed = new File(args.length > 1 ? args[1] : config.generateFilename());
		config.marshal(signed);
		System.out.println(signed.getPath());
	}
}
