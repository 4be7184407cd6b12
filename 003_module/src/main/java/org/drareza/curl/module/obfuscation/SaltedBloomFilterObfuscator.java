package org.drareza.curl.module.obfuscation;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.drareza.curl.module.api.MultiValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NGram;

public class SaltedBloomFilterObfuscator extends BloomFilter implements MultiValueModule {
  private static final Logger log = Logger.getLogger(SaltedBloomFilterObfuscator.class);
  public void init(HashMap<String, Object> properties) throws ErrorException {
    super.init(properties);
  }

  /**
   * Both entries are required, and a missing or blank one gives an empty string rather than an
   * error. Only mainValue is cleaned and length-checked; saltValue reaches NGram unchanged.
   */
  public String process(HashMap<String,String> values) throws WarningException {
    try {
      String data = values.get("mainValue");
      String saltValue = values.get("saltValue");

      if (StringUtils.isBlank(data) || StringUtils.isBlank(saltValue)) return "";
      data = data.replaceAll("[^A-Za-z0-9]", "").toUpperCase();

      if (data.length() < minSize || data.length() > maxSize) {
        throw new WarningException(String.format("The given input does not satisfy required length. The length should be between %d and %d", minSize, maxSize));
      }

      // Resets the filter at the configured size (balanceBitset doubles bitSetSize), so each call
      // starts empty.
      initBloomFilter((int) properties.get("bitSetSize"), this.expectedNumberOfElements);
      String[] ngrams = NGram.addAsBigrams(data, saltValue, this.nGramSize);

      if (ngrams.length < minNGrams || ngrams.length > maxNGrams) {
        throw new WarningException(String.format("The given input does not have enough nGrams"));
      }

      for (String item: ngrams) {
        this.add(item);
      }

      // Balancing and permuting run only when permutations were configured. Permutation rows must
      // then have twice the configured bitSetSize entries.
      if(this.permutation != null && this.permutation.length != 0) {
        this.bitset = balanceBitset(this.bitset);
        this.bitset = this.permutate(this.bitset, this.permutation, this.permutationIndex);
      }
    
      // Any exception, including the range checks above, is printed to standard error and rethrown
      // as a WarningException.
      return encoder.encodeToString(bitset.toByteArray());
    } catch (Exception e) {
      e.printStackTrace();
      throw new WarningException("Error generating Bloomfilter.", e);
    }
  }
}
