/*
 * Computes a lowercase hex HMAC-MD5 checksum of a JSON string, keyed by an entry picked from a
 * static key table, and rethrows the two checked crypto exceptions as ErrorException.
 */
package org.drareza.curl.framework.config;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.drareza.curl.module.api.exception.ErrorException;

public class ChecksumHandler {

	/*
	 * HMAC keys; the one used is picked by the index passed to generate().
	 */
	private static final byte[][] salts = {

			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }

	};

	public static String generate(int index, String json) throws ErrorException {

		try {

			Mac mac;
			mac = Mac.getInstance("HmacMD5");
			// The index wraps by the table size; with the single entry here every index, negative
			// ones included, selects entry 0.
			Key key = new SecretKeySpec(salts[index % salts.length], "HmacMD5");
			mac.init(key);
			// Bytes come from the platform default charset, so checksums only match between
			// runtimes that share it.
			mac.update(json.getBytes());

			// The 16-byte MAC becomes 32 hex characters.
			return Hex.encodeHexString(mac.doFinal());

		} catch (NoSuchAlgorithmException e) {
			throw new ErrorException("Unable to use mac algorithm.", e);
		} catch (InvalidKeyException e) {
			throw new ErrorException("Unable to use specified mac key.", e);
		}

	}
}
