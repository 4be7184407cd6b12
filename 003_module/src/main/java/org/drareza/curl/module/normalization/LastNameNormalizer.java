/*
 * Cleans a last name for matching: it uppercases the value, can replace Spanish characters, strips
 * listed prefixes and suffixes and removes leading dashes. It can also cut a hyphenated name to
 * its first part and blank common last names, then keeps only letters. Multi-valued input is
 * routed through NormaliserSplitter. init must run first to set the resource name and the flags.
 */
package org.drareza.curl.module.normalization;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;
import org.drareza.curl.module.common.ParameterValues;
import org.drareza.curl.module.common.StringNormaliseHelper;

public class LastNameNormalizer extends AbstractModule implements SingleValueModule {

	/**
	 * Besides controlling suffix removal, this flag also gates the removeStart of prefixes in
	 * process.
	 */
	private boolean rmConnSuffix;
	private boolean truncateTwoWordLastName;
	private boolean rpSpanishChar;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		
		super.init(properties);
		
		this.commonResourceFileName = "/commonLastName.txt";
		
		rmConnSuffix = (boolean) properties.getOrDefault("rmConnSuffix", true);
		truncateTwoWordLastName = (boolean) properties.getOrDefault("truncateTwoWordLastName", false);
		rpSpanishChar = (boolean) properties.getOrDefault("rpSpanishChar", true);
	}
	
	@Override
	public String process(String inLastName) throws WarningException {
		
		try {
			if (StringUtils.isBlank(inLastName)) {
				return "";
			}
	
			if(multipleValues) {
				// disable the multiple value check (to stop recursive call)
				multipleValues=false;
				String str = NormaliserSplitter.process(inLastName,this,splitter);
				// enable the multiple value check (value of the member variable might change during process)
				multipleValues=true;
				return str;
			}
	
			inLastName = inLastName.toUpperCase();
			if (this.rpSpanishChar) {
				//Replace Spanish characters
				inLastName = StringNormaliseHelper.ReplaceSpecialChar(inLastName);
			}
			
			for (String prefix : NameHelper.prefixes()) {
				prefix = prefix.toUpperCase();
				if(rmConnSuffix) {
					inLastName = StringUtils.removeStart(inLastName, prefix);
				}
				inLastName = StringUtils.replace(inLastName, prefix.toUpperCase() + " ", "");
				inLastName = StringUtils.replace(inLastName, prefix.toUpperCase() + ".", "");
			}
			
			for (String suffix : NameHelper.suffixes()) {
				if(rmConnSuffix) {
					// These two removals use the suffix as listed rather than uppercased, and the
					// endsWith check strips a suffix at the very end even when no separator
					// precedes it.
					inLastName = StringUtils.remove(inLastName, suffix + " ");
					inLastName = StringUtils.remove(inLastName, suffix + ".");
					if(inLastName.endsWith(suffix)) {
						inLastName = StringUtils.removeEnd(inLastName, suffix);
					}
				}
				inLastName = StringUtils.replace(inLastName, " " + suffix.toUpperCase(), "");
				inLastName = StringUtils.replace(inLastName, "." + suffix.toUpperCase(), "");
				// Trimming after each suffix lets the next suffix's endsWith check see the real
				// last characters.
				inLastName = inLastName.trim();
			}
	
			// Strip leading dashes
			int i=0;
			while(!StringUtils.isBlank(inLastName) && inLastName.charAt(0)=='-') {
				inLastName = inLastName.substring(1);
				i=i+1;
				// At most ParameterValues.LowTHRESHOLD dashes are removed. Reaching that count
				// throws ErrorException, which the catch below turns into a WarningException.
				if(i>=ParameterValues.LowTHRESHOLD) {
					throw(new ErrorException("The loop hits the threshold of iteration"));
				}
			}
	
			// indexOf must be above zero, so a dash at position 0 never causes a cut; for
			// SMITH-JONES the result is SMITH.
			if(truncateTwoWordLastName && inLastName.indexOf("-")>0) {
				inLastName = inLastName.substring(0, inLastName.indexOf("-"));
			}
			
			if(rmCommon && NameHelper.containsCommonName(inLastName,this.commonResourceFileName)) {
				return "";
			}
	
			if (StringUtils.isBlank(inLastName)) {
				return "";
			}
	
			return inLastName.replaceAll("[^A-Za-z]", "").toUpperCase();
	
		}
		catch (Exception e) {
			// Every exception, including the dash-limit ErrorException, is reported as a
			// WarningException.
			throw new WarningException(String.format("Could not parse Last Name"), e);
		}
	}
}
