/*
 * Cleans a first name for matching: it uppercases the value, can replace Spanish characters,
 * strips listed prefixes and suffixes, can blank common first names and finally keeps only
 * letters. Multi-valued input is routed through NormaliserSplitter instead. init must run first to
 * set the resource name and the two flags, both of which default to true.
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
import org.drareza.curl.module.common.StringNormaliseHelper;

public class FirstNameNormalizer extends AbstractModule implements SingleValueModule {

	private boolean rmConnPrefix;
	private boolean rpSpanishChar;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		
		try{
			super.init(properties);
			this.commonResourceFileName = "/commonFirstName.txt";
			// Both flags are cast from the raw property values, so a value that is not a Boolean
			// throws ClassCastException, which the catch below does not wrap.
			rmConnPrefix = (boolean) properties.getOrDefault("rmConnPrefix", true);
			rpSpanishChar = (boolean) properties.getOrDefault("rpSpanishChar", true);
		}catch (ErrorException e) {
			throw new ErrorException("Error in initialising of 'FirstNameNormalizer' class", e);
		}
	}

	@Override
	public String process(String inFirstName) throws WarningException {
		
		try {
			if (StringUtils.isBlank(inFirstName)) {
				return "";
			}
	
			if(multipleValues) {
				// disable the multiple value check (to stop recursive call)
				multipleValues=false;
				String str = NormaliserSplitter.process(inFirstName,this,splitter);
				// enable the multiple value check (value of the member variable might change during process)
				multipleValues=true;
				return str;
			}
			
			// Uppercasing first lets the later prefix and suffix matches, which use uppercase
			// forms, work on mixed-case input.
			inFirstName = inFirstName.toUpperCase();
			
			if (this.rpSpanishChar) {
				//Replace Spanish characters
				inFirstName = StringNormaliseHelper.ReplaceSpecialChar(inFirstName);
			}
	
			for (String prefix : NameHelper.prefixes()) {
				prefix = prefix.toUpperCase();
				if(rmConnPrefix) {
					// removeStart strips the prefix letters even when no space or dot follows
					// them; this is the only step that rmConnPrefix controls.
					inFirstName = StringUtils.removeStart(inFirstName, prefix.toUpperCase());	//Remove the prefix if the name starts with prefix
				}
				inFirstName = StringUtils.replace(inFirstName, prefix.toUpperCase() + " ", "");	//Remove prefix followed by a space
				inFirstName = StringUtils.replace(inFirstName, prefix.toUpperCase() + ".", "");	//Remove prefix followed by a .
			}
			
			for (String suffix : NameHelper.suffixes()) {
				// A suffix is removed wherever it is followed by a space or a dot, or preceded by
				// one.
				inFirstName = StringUtils.replace(inFirstName, suffix.toUpperCase() + " ", "");
				inFirstName = StringUtils.replace(inFirstName, suffix.toUpperCase() + ".", "");
				inFirstName = StringUtils.replace(inFirstName, " " + suffix.toUpperCase(), "");
				inFirstName = StringUtils.replace(inFirstName, "." + suffix.toUpperCase(), "");				
			}
			
			if(rmCommon && NameHelper.containsCommonName(inFirstName,this.commonResourceFileName)) {
				return "";
			}
			
			if (StringUtils.isBlank(inFirstName)) {
				return "";
			}
					
			return inFirstName.replaceAll("[^A-Za-z]", "").toUpperCase();
		}
		catch (Exception e) {
			// Every exception from the steps above, including those thrown by the helpers, is
			// reported as a WarningException.
			throw new WarningException(String.format("Could not parse First Name"), e);	}
	}

}
