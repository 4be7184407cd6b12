/*
 * Produces random salts: init reads how many salts to make and how many bytes each holds,
 * defaulting to 100 salts of 64 bytes, and process fills a new two-dimensional array with bytes
 * from a SecureRandom.
 */
package org.drareza.curl.module.keygeneration;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.KeyGenerationModule;
import org.drareza.curl.module.api.exception.ErrorException;

public class SaltGenerator extends AbstractModule implements KeyGenerationModule {
	
	private static final Logger log = Logger.getLogger(SaltGenerator.class);
	
	private int saltLength;
	
	private int saltCount;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		this.saltLength =(int) properties.getOrDefault("saltLength", 64);
		this.saltCount = (int) properties.getOrDefault("saltCount", 100);
		
	}
	@Override
	public byte[][] process() {

		byte[][] salt = new byte [saltCount][saltLength];
		Random randomno = new SecureRandom();
		for(int i=0;i<saltCount;i++) {
		// nextBytes overwrites every byte of the row, so each salt is exactly saltLength bytes
		// long.
		randomno.nextBytes(salt[i]);
		}
		return salt;
	}

}
