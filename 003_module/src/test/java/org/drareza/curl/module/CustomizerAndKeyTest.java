/*
 * Checks string customizers and key generators, each set up with Modules.init from name and value
 * pairs as the programs pass them. Customizers are checked for exact output; generated keys, salts
 * and permutations are random, so only their counts, lengths, difference and contents are checked.
 */
package org.drareza.curl.module;

import static org.drareza.curl.module.Modules.init;
import static org.drareza.curl.module.Modules.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.drareza.curl.module.customization.*;
import org.drareza.curl.module.keygeneration.*;
import org.junit.jupiter.api.Test;

class CustomizerAndKeyTest {

	@Test
	void customizers() throws Exception {
		assertEquals("ABC", init(new LeftCustomizer(), "count", 3).process("ABCDEF"));
		assertEquals("DEF", init(new RightCustomizer(), "count", 3).process("ABCDEF"));
		// A count longer than the input returns the whole input instead of failing.
		assertEquals("AB", init(new RightCustomizer(), "count", 3).process("AB"));
		assertEquals("R163", init(new SoundexCustomizer()).process("ROBERT"));
		assertEquals("RABAD", init(new SoundexCustomizer(), "function", "NYSIIS").process("ROBERT"));
		ConcatenateCustomizer concatenate = init(new ConcatenateCustomizer());
		assertEquals("SMITH1980", concatenate.process(values("variable1", "SMITH", "variable2", "1980")));
		// With default settings an empty part makes the whole concatenation empty; ignore_null
		// instead skips the part.
		assertEquals("", concatenate.process(values("variable1", "SMITH", "variable2", "")));
		assertEquals("SMITH", init(new ConcatenateCustomizer(), "ignore_null", true)
				.process(values("variable1", "SMITH", "variable2", "")));
	}

	@Test
	void keyGenerators() throws Exception {
		byte[][] salts = init(new SaltGenerator(), "saltLength", 16, "saltCount", 3).process();
		assertEquals(3, salts.length);
		assertEquals(16, salts[2].length);
		// Two salts of 16 random bytes are expected to differ.
		assertFalse(Arrays.equals(salts[0], salts[1]));
		byte[][] keys = init(new SecretKeyGenerator(), "keyCount", 2).process();
		assertEquals(2, keys.length);
		assertEquals(32, keys[1].length);
		Short[][] permutations = init(new PermutationGenerator(), "permutationLength", 8, "permutationCount", 5).process();
		assertEquals(5, permutations.length);
		for (Short[] row : permutations) {
			Short[] sorted = row.clone();
			Arrays.sort(sorted);
			// Sorting each row must give 1 to 8 exactly once, so every row is a permutation of
			// 1..permutationLength.
			assertArrayEquals(new Short[] { 1, 2, 3, 4, 5, 6, 7, 8 }, sorted);
		}
	}
}
