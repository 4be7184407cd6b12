/*
 * Checks each distance module on its 0..100 scale, where an empty or null value gives -1 instead
 * of a score. Scale cases go through assertScale; further cases check thresholds, known string
 * pairs and multi-value input split on "#$#".
 */
package org.drareza.curl.module;

import static org.drareza.curl.module.Modules.init;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;

import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.common.Converter;
import org.drareza.curl.module.distance.*;
import org.junit.jupiter.api.Test;

class DistanceTest {

	/** same gives 100, different gives 0, an empty or missing value gives -1 */
	private static void assertScale(DistanceModule module, Object same, Object different) throws Exception {
		assertEquals(100, module.process(same, same), 1e-9);
		assertEquals(0, module.process(same, different), 1e-9);
		assertEquals(-1, module.process("", same));
		assertEquals(-1, module.process(same, null));
	}

	private static String longs(long... values) {
		// PPPRL input is the Base64 text of the longs' bytes as Converter.longToBytes lays them
		// out.
		return Base64.getEncoder().encodeToString(Converter.longToBytes(values));
	}

	@Test
	void eachModuleOnItsScale() throws Exception {
		assertScale(init(new ExactMatchDistance()), "SMITH", "JONES");
		assertScale(init(new CURLJWDistance()), "ABC", "XYZ");
		assertScale(init(new CURLLevenshteinDistance()), "ABC", "XYZ");
		// With a window of 2 the dates nine days apart score 0, while the next line's dates two
		// days apart still score 100.
		assertScale(init(new DateDistance(), "window", 2), "19800101", "19800110");
		assertEquals(100, init(new DateDistance(), "window", 2).process("19800101", "19800103"));
		assertScale(init(new DiceCoefficientDistance()), "Aw==", "DA==");
		assertEquals(200.0 / 3, init(new DiceCoefficientDistance()).process("Aw==", "AQ=="), 1e-9);
		DiceCoefficientDistanceString dice = init(new DiceCoefficientDistanceString(), "diceCoefficientThreshold", 0.6);
		assertScale(dice, "1100", "0011");
		// 1100 and 1010 share one of two set bits on each side, a Dice coefficient of 2*1/(2+2) =
		// 0.5, below the 0.6 threshold, so 0; without the threshold the score is 50.
		assertEquals(0, dice.process("1100", "1010"));
		assertEquals(50, init(new DiceCoefficientDistanceString()).process("1100", "1010"));
		PPPRLDistance ppprl = init(new PPPRLDistance());
		// The sets share the value 2, which is enough for 100, while sets sharing none score 0.
		assertEquals(100, ppprl.process(longs(1, 2), longs(2, 3)));
		assertEquals(0, ppprl.process(longs(1, 2), longs(4)));
	}

	@Test
	void nearStrings() throws Exception {
		// MARTHA against MARHTA is the common Jaro-Winkler example of about 0.9611, scaled here to
		// 96.11.
		assertEquals(96.11, init(new CURLJWDistance()).process("MARTHA", "MARHTA"), 0.01);
		// KITTEN to SITTING takes 3 edits over the longer length 7, so the score is 100 * (1 -
		// 3/7) = 100 * 4/7.
		assertEquals(100.0 * 4 / 7, init(new CURLLevenshteinDistance()).process("KITTEN", "SITTING"), 1e-9);
	}

	@Test
	void setModeOverSeveralRows() throws Exception {
		DistanceModule medium = init(new ExactMatchDistance(), "multipleValues", true, "setDistanceType", "Medium");
		// With Medium, A#$#B against A#$#C agrees on one of the two values, giving 50, while the
		// order of values does not matter.
		assertEquals(50, medium.process("A#$#B", "A#$#C"));
		assertEquals(100, medium.process("X#$#Y", "Y#$#X"));
		assertEquals(-1, medium.process("", "X"));
		assertEquals(100, medium.process("P#$#Q", "Q#$#P"));
		DistanceModule low = init(new CURLJWDistance(), "multipleValues", true);
		// Without setDistanceType, JON equals one of the values JOHN and JON, which is enough for
		// 100; a value with no close counterpart scores 0.
		assertEquals(100, low.process("JOHN#$#JON", "JON"));
		assertEquals(0, low.process("ANN#$#ANNA", "BOB"));
	}
}
