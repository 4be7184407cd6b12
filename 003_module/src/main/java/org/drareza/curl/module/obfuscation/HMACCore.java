/*
 * Computes a keyed hash of a string with a JCA Mac whose algorithm name is fixed at construction.
 */
package org.drareza.curl.module.obfuscation;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.drareza.curl.module.api.exception.WarningException;

public class HMACCore {
  private String HMACkey = null;
  private final String HMAC_ALGORITHM_PREFIX = "Hmac";
  private String HMAC_ALGORITHM = "";

  public HMACCore(String hash_function) {
    this.HMAC_ALGORITHM = hash_function;
  }

  /**
   * Creates and initialises a fresh Mac on every call, so calls share no Mac state. The text is
   * encoded with the platform default charset, which must match wherever hashes are compared.
   */
  public byte[] hash(byte[] keyBytes, String data) throws WarningException {
    try {
      SecretKeySpec signingKey = new SecretKeySpec(keyBytes, this.HMAC_ALGORITHM);
      Mac hmac = Mac.getInstance(this.HMAC_ALGORITHM);
      hmac.init(signingKey);

      return hmac.doFinal(data.getBytes());
    } catch (Exception e) {
      throw new WarningException("Error generating HMAC.", e);
    }
  }

}
