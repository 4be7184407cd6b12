/*
 * Checks name, address and date extractors on whole strings, including inputs that yield an empty
 * string. Each module is set up with no properties through the extract helper.
 */
package org.drareza.curl.module;

import static org.drareza.curl.module.Modules.init;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.common.DateExtractor;
import org.drareza.curl.module.common.StreetAddressExtractor;
import org.drareza.curl.module.extractor.*;
import org.junit.jupiter.api.Test;

class ExtractorTest {

	/**
	 * The module is set up afresh with no properties on every call, so no state is carried between
	 * cases.
	 */
	private static String extract(SingleValueModule module, String value) throws Exception {
		return init(module).process(value);
	}

	@Test
	void nameParts() throws Exception {
		String name = "Dr. John A. Smith Jr.";
		assertEquals("Dr.", extract(new PrefixExtractor(), name));
		assertEquals("John", extract(new FirstNameExtractor(), name));
		assertEquals("Smith", extract(new LastNameExtractor(), name));
		assertEquals("Jr.", extract(new SuffixExtractor(), name));
		assertEquals("", extract(new PrefixExtractor(), "John Smith"));
		assertEquals("", extract(new LastNameExtractor(), "John"));
		// Baby is a placeholder rather than a name, so the first name is empty even though a token
		// is there.
		assertEquals("", extract(new FirstNameExtractor(), "Baby Smith"));
	}

	@Test
	void addressParts() throws Exception {
		String address = "123 N Main St Apt 4, Springfield, IL 62701-1234";
		assertEquals("123", extract(new StreetNumberExtractor(), address));
		assertEquals("MAIN", extract(new StreetNameExtractor(), address));
		assertEquals("SPRINGFIELD", extract(new CityExtractor(), address));
		assertEquals("IL", extract(new StateExtractor(), address));
		assertEquals("627011234", extract(new ZipCodeExtractor(), address));
		// A street number of 0 counts as no number and yields an empty string.
		assertEquals("", extract(new StreetNumberExtractor(), "0 Unknown St"));
		assertEquals("12 OAK", extract(new StreetAddressExtractor(), "12 Oak Ave"));
		assertEquals("12", extract(new StrNumFrmStrAddrExtractor(), "12 Oak Ave"));
		assertEquals("OAK", extract(new StrNameFrmStrAddrExtractor(), "12 Oak Ave"));
		// The leading space must be skipped before the number is read.
		assertEquals("12", extract(new TempStreetNumberExtractor(), " 12 Oak Ave"));
		// For a PO box the box number is taken as the street number.
		assertEquals("4", extract(new StrNumFrmStrAddrExtractor(), "P.O. Box 4"));
		// a city or a street that merely begins with Po is no PO box
		assertEquals("83201", extract(new ZipCodeExtractor(), "12 Main St, Pocatello, ID 83201"));
		// Powell begins with Po but is kept whole as the street name, not read as a PO box.
		assertEquals("POWELL", extract(new StreetNameExtractor(), "Powell St, Springfield, IL 62701"));
		assertEquals("POWELL", extract(new StreetAddressExtractor(), "Powell St"));
	}

	@Test
	void dateParts() throws Exception {
		assertEquals("07", extract(new DayExtractor(), "03-07-1980"));
		assertEquals("03", extract(new MonthExtractor(), "03-07-1980"));
		assertEquals("1980", extract(new YearExtractor(), "03-07-1980"));
		// The combined date comes out as yyyyMMdd from MM-dd-yyyy input.
		assertEquals("19800307", extract(new DateExtractor(), "03-07-1980"));
	}
}
