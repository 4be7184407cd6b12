package org.drareza.curl.module;

import static org.drareza.curl.module.Modules.init;
import static org.drareza.curl.module.Modules.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.common.NGram;
import org.drareza.curl.module.keygeneration.PermutationGenerator;
import org.drareza.curl.module.keygeneration.SaltGenerator;
import org.drareza.curl.module.obfuscation.*;
import org.junit.jupiter.api.Test;

class ObfuscatorTest {

	/**
	 * Field initializers run inside the constructor, so the checked exception process can throw
	 * makes the constructor declare throws Exception.
	 */
	private final byte[][] salts = init(new SaltGenerator(), "saltCount", 10).process();

	ObfuscatorTest() throws Exception {
	}

	/** Equal values give equal codes, different values different ones; returns the code of "SMITH". */
	private static String assertDeterministic(SingleValueModule module) throws Exception {
		String smith = module.process("SMITH");
		assertNotEquals(smith, module.process("SMYTHE"));
		assertEquals(smith, module.process("SMITH"));
		return smith;
	}

	@Test
	void hmac() throws Exception {
		HMACObfuscator first = init(new HMACObfuscator(), "salts", salts, "saltIndex", 1);
		// Salt indexes 1 and 2 pick different salts from the same array, so the same name must
		// give different codes; a blank input gives an empty code.
		assertNotEquals(assertDeterministic(first), init(new HMACObfuscator(), "salts", salts, "saltIndex", 2).process("SMITH"));
		assertEquals("", first.process(" "));
	}

	@Test
	void bloomFilters() throws Exception {
		Object[] bloom = { "bitSetSize", 64, "numberOfKeys", 5, "expectedNumberOfElements", 10, "salts", salts };
		assertDeterministic(init(new BloomFilterObfuscator(), bloom));

		// The permutation length, 128, matches the balanced filter's 128 bits, twice bitSetSize;
		// index 1 picks the second of the two permutations.
		Short[][] permutations = init(new PermutationGenerator(), "permutationLength", 128, "permutationCount", 2).process();
		BloomFilterObfuscator permuted = init(new BloomFilterObfuscator(), "bitSetSize", 64, "numberOfKeys", 5,
				"expectedNumberOfElements", 10, "salts", salts, "permutations", permutations, "permutationIndex", 1);
		String code = assertDeterministic(permuted);
		// the balanced filter holds the filter and its complement: half of its 128 bits are set
		assertEquals(64, BitSet.valueOf(Base64.getDecoder().decode(code)).cardinality());

		SaltedBloomFilterObfuscator salted = init(new SaltedBloomFilterObfuscator(), bloom);
		// The salted variant takes mainValue and saltValue together; changing only the salt from
		// 1980 to 1981 must change the code, and an empty salt gives an empty code.
		String smith = salted.process(values("mainValue", "SMITH", "saltValue", "1980"));
		assertEquals(smith, salted.process(values("mainValue", "SMITH", "saltValue", "1980")));
		assertNotEquals(smith, salted.process(values("mainValue", "SMITH", "saltValue", "1981")));
		assertEquals("", salted.process(values("mainValue", "SMITH", "saltValue", "")));
	}

	@Test
	void minHash() throws Exception {
		assertDeterministic(init(new MinHash()));
		// each minimum is the least unsigned n-gram hash of its seed, modulo the 10000 labels
		String[] grams = NGram.addAsBigrams("SMITH", 2);
		long[] minimums = init(new MinHash()).MinHash("SMITH", 2);
		for (int seed = 0; seed < minimums.length; seed++) {
			HashFunction hash = Hashing.murmur3_32(seed);
			// HashCode.toString gives hex, parsed as a long so the 32-bit hash is read unsigned
			// before the modulo; for example ffffffff parses to 4294967295, whose remainder mod
			// 10000 is 7295.
			assertEquals(Arrays.stream(grams).mapToLong(gram -> Long.parseLong(hash.hashUnencodedChars(gram).toString(), 16) % 10000).min().getAsLong(),
					minimums[seed]);
		}
	}
}
