/*
 * Encodes strings into a Bloom filter bit set keyed by HMAC. init reads sizes, keys and limits
 * from a property map, and initBloomFilter creates an empty filter and derives the hash count. add
 * then sets one bit per key for each element, and balanceBitset followed by permutate can double
 * and reorder the result. Subclasses run this sequence once per value and share the bitset and
 * bitSetSize fields across calls, so initBloomFilter must come before add, and balanceBitset must
 * come before permutate because permutate checks the doubled bitSetSize.
 */
package org.drareza.curl.module.obfuscation;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class BloomFilter extends AbstractModule {
  private static final Logger log = Logger.getLogger(BloomFilter.class);
  protected String valueForNull;

  protected BitSet bitset;
  protected double bitsPerElement;
  protected int bitSetSize;

  /* HMAC */
  protected final String HMAC_ALGORITHM_PREFIX = "Hmac";
  protected String HMAC_ALGORITHM = "";

  protected int expectedNumberOfElements;
  protected int numberOfAddedElements;
  protected int k; // number of hash functions.
  protected int expectedNumberOfFilterElements;

  protected HMACCore myHMACCore;
  protected byte[][] keyBytes;
  protected int numberOfKeys;
  protected Base64.Encoder encoder;

  protected int minSize = 2;
  protected int maxSize = 100;
  protected int minNGrams = 2;
  protected int maxNGrams = 100;
  protected int nGramSize = 2;

  protected Short[][] permutation = null;
  protected int permutationIndex = 0;
  protected int[] countsBits;

  /**
   * Reads every setting from the property map. bitSetSize, numberOfKeys and
   * expectedNumberOfElements have no default, so a missing key makes the int cast unbox null and
   * throw NullPointerException. The salts array must hold at least k keys for add to work.
   */
  public void init(HashMap<String, Object> properties) throws ErrorException {
    super.init(properties);
    valueForNull = (String) properties.getOrDefault("valueForNull", null);
    bitSetSize = (int) properties.get("bitSetSize");
    numberOfKeys = (int) properties.get("numberOfKeys");
    expectedNumberOfElements = (int) properties.get("expectedNumberOfElements");
    keyBytes = (byte[][]) properties.get("salts");

    HMAC_ALGORITHM = (String) properties.getOrDefault("algorithm", "HmacSHA256");
    myHMACCore = new HMACCore(HMAC_ALGORITHM);
    encoder = Base64.getEncoder();

    minSize = (int) (properties.getOrDefault("dnp_minSize", 2));
    maxSize = (int) (properties.getOrDefault("dnp_maxSize", 100));
    minNGrams = (int) (properties.getOrDefault("dnp_minNGrams", 2));
    maxNGrams = (int) (properties.getOrDefault("dnp_maxNGrams", 100));
    nGramSize = (int) (properties.getOrDefault("nGramSize", 2));

    this.permutation = (Short[][]) properties.getOrDefault("permutations", null);
    this.permutationIndex = (int) properties.getOrDefault("permutationIndex", 0);

    this.countsBits = new int[this.bitSetSize];

  }

  /**
   * Returns a filter of twice the size holding the bits followed by their complement, so exactly
   * half of the doubled positions are set whatever the input. It also doubles the bitSetSize
   * field, which permutate relies on.
   */
  protected BitSet balanceBitset(BitSet bitset) {
    BitSet reversed = (BitSet) bitset.clone();
    reversed.flip(0, bitSetSize);

    BitSet result = new BitSet(bitSetSize * 2);

    int index = -1;
    int offset = 0;

    do {
      index = bitset.nextSetBit(index + 1);
      if (index > -1) {
        result.set(index + offset);
      }
    } while (index > -1);

    // The complement goes after the filter; with size 4 and bits {1}, the complement is {0,2,3},
    // result {1,4,6,7}.
    offset = bitSetSize;
    index = -1;

    do {
      index = reversed.nextSetBit(index + 1);
      if (index > -1) {
        result.set(index + offset);
      }
    } while (index > -1);

    // Doubling here lets permutate accept rows of length 2·bitSetSize; a second call without
    // initBloomFilter in between would double it again.
    this.bitSetSize = this.bitSetSize * 2;

    return result;
  }

  /**
   * Initializes the bloom filter with required parameters.
   * 
   * @param bitSetSize                Size of the bloom filter in bits.
   * @param expectedNumberOfElements  Expected number of elements to be added to the bloom filter.
   */
  protected void initBloomFilter(int bitSetSize, int expectedNumberOfElements) {
    // With bitSetSize 1000 and 100 expected elements, c is 10 and k is round(10·ln 2) =
    // round(6.93) = 7, the hash count that minimises false positives for that bits-per-element
    // ratio.
    initBloomFilter((double) bitSetSize / (double) expectedNumberOfElements, expectedNumberOfElements,
        (int) Math.round(((double) bitSetSize / (double) expectedNumberOfElements) * Math.log(2.0)));
  }

  /**
   * Discards any previous filter and zeroes the added count; k also fixes how many of the salts
   * add will use.
   */
  protected void initBloomFilter(double c, int n, int k) {
    this.expectedNumberOfFilterElements = n;
    this.k = k;
    this.bitsPerElement = c;
    // round(c·n) gives back the requested size exactly.
    this.bitSetSize = (int) Math.round(c * n);

    numberOfAddedElements = 0;

    this.bitset = new BitSet(bitSetSize);
  }

  /**
   * Adds a valString to the bloom filter.
   * 
   * @param valString
   * @throws WarningException
   */
  protected void add(String valString) throws WarningException {
    try {
      for (int x = 0; x < this.k; x++) {
        // Each of the k hash functions is HMAC under its own key, keyBytes[x]. The signum 1 reads
        // the tag as a non-negative integer, so the modulo below falls in 0..bitSetSize-1, and two
        // keys landing on one position just set it twice.
        BigInteger Hmac_tag = new BigInteger(1, this.myHMACCore.hash(this.keyBytes[x], valString));
        int bit_position_to_set = Hmac_tag.mod(new BigInteger(String.valueOf(this.bitSetSize))).intValue();
        bitset.set(bit_position_to_set, true);
      }
      // Counted only once all k bits are set; if an HMAC fails midway, bits already set stay in
      // the filter.
      numberOfAddedElements += 1;

    } catch (Exception e) {
      throw new WarningException("Error adding bit to Bloom filter ", e);
    }
  }

  /**
   * Permutates the bloom filter along the selected permutation (1-based positions).
   * 
   * @param bitset
   * @param permutation
   * @param permutationIndex
   * @throws ErrorException
   */
  public BitSet permutate(BitSet bitset, Short[][] permutation, int permutationIndex) throws ErrorException {
    if (permutationIndex >= permutation.length) {
      throw new ErrorException("The permutation index should be less than size of permutation array ");
    }
    // The row length must equal the current bitSetSize, which after balanceBitset is twice the
    // configured size.
    if (this.bitSetSize != permutation[permutationIndex].length) {
      throw new ErrorException("Size of permutation array and keys should be equal " + bitset.length());
    }

    // Collects the set indices first, then moves each index i to permutation[row][i] - 1 because
    // rows hold 1-based positions; with row {3,1,4,2}, a bit at 0 moves to 2.
    ArrayList<Integer> setBit = new ArrayList<>();
    int nextsetBit = -1;
    do {
      nextsetBit = bitset.nextSetBit(nextsetBit + 1);
      if (nextsetBit > -1) {
        setBit.add(nextsetBit);
      }
    } while (nextsetBit > -1);

    BitSet result = new BitSet(this.bitSetSize);
    for (int i : setBit) {
      result.set(permutation[permutationIndex][i] - 1);
    }
    return result;
  }
}
