/*
 * Parses a date in a configured source pattern and reformats it as yyyyMMdd, storing the parsed
 * date in a Calendar so the day, month and year getters report the last value given to process.
 * init must run before process because both formats are built there; the source pattern defaults
 * to MM-dd-yyyy.
 */
package org.drareza.curl.module.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class DateExtractor extends AbstractModule implements SingleValueModule {
	
	private SimpleDateFormat sourceFormat;
	private SimpleDateFormat targetFormat;
	/**
	 * Calendar.getInstance starts at the current time, so the getters report today's fields until
	 * process succeeds.
	 */
	private Calendar cal = Calendar.getInstance();
	Date currentDate = null;

	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException{
		super.init(properties);
		sourceFormat = new SimpleDateFormat((String)properties.getOrDefault("sourceFormat","MM-dd-yyyy"));
		targetFormat = new SimpleDateFormat("yyyyMMdd");
	}
	
	public String getDay() throws WarningException{
		return Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public String getMonth() throws WarningException{
		// Calendar months are zero-based, so January reads 0 and is reported as 1.
		return Integer.toString(cal.get(Calendar.MONTH)+1);
	}
	
	public String getYear() throws WarningException{
		return Integer.toString(cal.get(Calendar.YEAR));
	}
	
	@Override
	public String process(String value) throws WarningException {
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
			// rolls into the next year instead of failing.
			currentDate = sourceFormat.parse(value);
			cal.setTime(currentDate);
		} catch (ParseException e) {
			throw new WarningException("Date source value did not match format.",e);
		}
		return targetFormat.format(currentDate);
	}

}
