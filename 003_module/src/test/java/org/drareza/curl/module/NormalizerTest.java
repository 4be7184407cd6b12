/*
 * Checks each normalizer on typical input and on placeholder or invalid values, which are expected
 * to become an empty string. Modules are set up through Modules.init, some with properties that
 * change their output.
 */
package org.drareza.curl.module;

import static org.drareza.curl.module.Modules.init;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.drareza.curl.module.common.AddressNormalizer;
import org.drareza.curl.module.normalization.*;
import org.junit.jupiter.api.Test;

class NormalizerTest {

	@Test
	void namesLoseTitlesAccentsAndPlaceholders() throws Exception {
		FirstNameNormalizer first = init(new FirstNameNormalizer());
		assertEquals("JOSE", first.process("Dr. José"));
		// Baby is treated as a placeholder and yields an empty string.
		assertEquals("", first.process("Baby"));
		// With multipleValues each value split on "#$#" is normalized on its own, and the
		// separator is kept.
		assertEquals("ANN#$#BOB", init(new FirstNameNormalizer(), "multipleValues", true).process("Mrs Ann#$#bob"));
		LastNameNormalizer last = init(new LastNameNormalizer());
		assertEquals("NUNEZ", last.process("Núñez Jr."));
		assertEquals("SMITH", last.process("Smith III"));
		assertEquals("OBRIEN", last.process("O'Brien"));
		assertEquals("SMITH", init(new LastNameNormalizer(), "truncateTwoWordLastName", true).process("Smith-Jones"));
		assertEquals("DR", init(new PrefixNormalizer()).process("Dr."));
		SuffixNormalizer suffix = init(new SuffixNormalizer());
		assertEquals("JR", suffix.process("Jr."));
		assertEquals("", suffix.process("unknown"));
	}

	@Test
	void numbersDatesAndCodes() throws Exception {
		DateNormalizer date = init(new DateNormalizer());
		assertEquals("19800315", date.process("03-15-1980"));
		// The date 01-01-1900 is expected to come out empty, as a placeholder would.
		assertEquals("", date.process("01-01-1900"));
		assertEquals("19800315", init(new DateNormalizer(), "sourceFormat", "yyyy/MM/dd").process("1980/03/15"));
		PhoneNumberNormalizer phone = init(new PhoneNumberNormalizer());
		assertEquals("3175551234", phone.process("(317) 555-1234"));
		// Numbers made of repeated or sequential digits are expected to come out empty.
		assertEquals("", phone.process("555-555-5555"));
		assertEquals("", phone.process("123-456-7890"));
		SSNNormalizer ssn = init(new SSNNormalizer());
		assertEquals("234567891", ssn.process("234-56-7891"));
		// 123-45-6789 and an area of 000 are rejected, while keepLast4 below still keeps the last
		// four digits.
		assertEquals("", ssn.process("123-45-6789"));
		assertEquals("", ssn.process("000-00-1234"));
		assertEquals("1234", init(new SSNNormalizer(), "keepLast4", true).process("000-00-1234"));
		assertEquals("7891", init(new SSN4Normalizer()).process("234-56-7891"));
		ZipCodeNormalizer zip = init(new ZipCodeNormalizer());
		assertEquals("46202", zip.process("46202-1234"));
		// The ZIP+4 part is dropped, and 99999 is expected to come out empty.
		assertEquals("", zip.process("99999"));
	}

	@Test
	void placesGenderEmailAndText() throws Exception {
		StateNormalizer state = init(new StateNormalizer());
		assertEquals("NY", state.process("New York"));
		assertEquals("IN", state.process("in"));
		CityNormalizer city = init(new CityNormalizer());
		assertEquals("AUSTIN", city.process("Austin, TX"));
		// Spaces are removed, so a multi-word city becomes one token; Unknown comes out empty.
		assertEquals("SALTLAKECITY", city.process("Salt Lake City"));
		assertEquals("", city.process("Unknown"));
		GenderNormalizer gender = init(new GenderNormalizer());
		assertEquals("F", gender.process("Female"));
		assertEquals("M", gender.process("male"));
		assertEquals("", gender.process("x"));
		assertEquals("JOHN.DOE@MAIL.COM", init(new EmailNormalizer()).process(" John.Doe@Mail.com "));
		assertEquals("AB", init(new StringNormalizer()).process("a b"));
		// The street suffix is dropped, the state name becomes its code and the comma goes.
		assertEquals("123 MAIN SPRINGFIELD IL 62701", init(new AddressNormalizer()).process("123 Main St, Springfield, Illinois 62701"));
	}
}
