/*
 * Generates a batch of secret keys with the JCA KeyGenerator for the algorithm named by the
 * hashFunction property, HmacSHA256 by default, and returns the encoded bytes of each key. init
 * sets the count and the algorithm, and process must run after it.
 */
package org.drareza.curl.module.keygeneration;

import java.util.HashMap;

import javax.crypto.KeyGenerator;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.KeyGenerationModule;
import org.drareza.curl.module.api.exception.ErrorException;

public class SecretKeyGenerator extends AbstractModule implements KeyGenerationModule {
	
	private static final Logger log = Logger.getLogger(SecretKeyGenerator.class);
	
	private int keyCount;
	
	private String function;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		this.keyCount = (int) properties.getOrDefault("keyCount", 64);
		this.function = (String) properties.getOrDefault("hashFunction", "HmacSHA256");
		
	}
	@Override
	public byte[][] process() throws ErrorException {

		try {
		KeyGenerator keyGen = KeyGenerator.getInstance(function);
		byte[][] secKeys = new byte [keyCount][];
		for(int i=0; i<keyCount; i++) {
			secKeys[i] = keyGen.generateKey().getEncoded();
		}
		
		return secKeys;
		} catch (Exception e) {
			throw new ErrorException("Error generating secret key", e);
		}
	}

}
