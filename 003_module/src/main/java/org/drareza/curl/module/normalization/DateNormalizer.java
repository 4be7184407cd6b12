/*
 * Rewrites a date from a configurable source pattern into the compact yyyyMMdd form. init builds
 * both formatters, with MM-dd-yyyy as the default source pattern. process either defers
 * multi-valued input to NormaliserSplitter or parses and reformats a single value, and can blank
 * results that are listed in the common-date resource.
 */
package org.drareza.curl.module.normalization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

public class DateNormalizer extends AbstractModule implements SingleValueModule {

	private SimpleDateFormat sourceFormat;
	private SimpleDateFormat targetFormat;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		this.commonResourceFileName = "/commonDate.txt";
		
		sourceFormat = new SimpleDateFormat((String) properties.getOrDefault("sourceFormat", "MM-dd-yyyy"));
		targetFormat = new SimpleDateFormat("yyyyMMdd");
	}
	
	@Override
	public String process(String inDate) throws WarningException {
		
		try {
			if (StringUtils.isBlank(inDate)) {
				return "";
			}
	
			if(multipleValues) {
				// disable the multiple value check (to stop recursive call)
				multipleValues=false;
				String str=NormaliserSplitter.process(inDate,this,splitter);
				// enable the multiple value check (value of the member variable might change during process)
				multipleValues=true;
				return str;
			}
	
			// With the default pattern, 03-15-2020 becomes 20200315; text that does not fit the
			// pattern raises ParseException, which is reported below as a WarningException.
			Date date = sourceFormat.parse(inDate);
			
			// The common-value lookup uses the reformatted text, so the resource must list dates
			// in yyyyMMdd form.
			if(rmCommon && NameHelper.containsCommonName(targetFormat.format(date),this.commonResourceFileName)) {
				return "";
			}
					
			return targetFormat.format(date);
		}
		catch (ParseException e) {
			throw new WarningException(String.format("Date source value did not match format."), e);
		}
	}
}
