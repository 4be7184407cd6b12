/*
 * Turns one string into a Base64-encoded Bloom filter. It cleans the text, splits it into n-grams
 * and sets HMAC-chosen bits for each, then can balance and permute the filter before encoding.
 */
package org.drareza.curl.module.obfuscation;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NGram;

public class BloomFilterObfuscator extends BloomFilter implements SingleValueModule {
  private static final Logger log = Logger.getLogger(BloomFilterObfuscator.class);
  public void init(HashMap<String, Object> properties) throws ErrorException {
    super.init(properties);
  }

  @Override
  public String process(String data) throws WarningException {
    try {
      if (StringUtils.isBlank(data)) return "";
      // Keeps only ASCII letters and digits, uppercased, so "o'Neil-2" becomes "ONEIL2"; the
      // length limits apply to this cleaned form.
      data = data.replaceAll("[^A-Za-z0-9]", "").toUpperCase();

      if (data.length() < minSize || data.length() > maxSize) {
        throw new WarningException(String.format("The given input does not satisfy required length. The length should be between %d and %d", minSize, maxSize));
      }

      // Resets the filter at the configured size (balanceBitset doubles bitSetSize), so bits from a
      // previous call never carry over.
      initBloomFilter((int) properties.get("bitSetSize"), this.expectedNumberOfElements);
      String[] ngrams = NGram.addAsBigrams(data, this.nGramSize);

      if (ngrams.length < minNGrams || ngrams.length > maxNGrams) {
        throw new WarningException(String.format("The given input does not have enough nGrams"));
      }

      for (String item: ngrams) {
        this.add(item);
      }

      if(this.permutation != null && this.permutation.length != 0) {
        this.bitset = balanceBitset(this.bitset);
        this.bitset = this.permutate(this.bitset, this.permutation, this.permutationIndex);
      }
      // BitSet.toByteArray packs bits little-endian and drops trailing zero bytes, so the output
      // length varies with the highest set bit.
      return encoder.encodeToString(bitset.toByteArray());
    } catch (Exception e) {
      e.printStackTrace();
      throw new WarningException("Error generating Bloomfilter.", e);
    }
  }
}
