/*
 * Replaces a value with the Base64 form of its HMAC under one configured salt, chosen by a 1-based
 * index at init.
 */
package org.drareza.curl.module.obfuscation;

import java.util.Base64;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class HMACObfuscator extends AbstractModule implements SingleValueModule { 
  private String valueForNull; 
  private String HMACkey = null;
  private String HMAC_ALGORITHM = "";
  byte[] keyBytes = null;
  HMACCore myHMACCore  = null;

  protected Base64.Encoder encoder;
  
  public void init(HashMap<String, Object> properties) throws ErrorException {
    super.init(properties);
    valueForNull = (String) properties.getOrDefault("valueForNull",null);
    byte[][] salts = (byte[][]) properties.get("salts");
    // saltIndex is 1-based
    int keyIndex = (int) properties.get("saltIndex");
    // A saltIndex of 0 or above salts.length throws ArrayIndexOutOfBoundsException here, at init
    // rather than per value.
    keyBytes = salts[keyIndex-1];
    
    HMAC_ALGORITHM = (String) properties.getOrDefault("algorithm", "HmacSHA256");
    myHMACCore = new HMACCore(HMAC_ALGORITHM);
    encoder = Base64.getEncoder();
  }


  @Override
  public String process(String data) throws WarningException {
    // Blank values map to an empty string instead of being hashed. Other values are not cleaned,
    // so differences in case or punctuation change the output. With HmacSHA256 the 32-byte tag
    // encodes to 44 characters.
    if (StringUtils.isBlank(data)) return "";
    return encoder.encodeToString(myHMACCore.hash(keyBytes, data));
    
  }
}
