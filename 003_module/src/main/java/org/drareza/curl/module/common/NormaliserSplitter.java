/*
 * Splits a value on any character of the splitter, normalises each piece, and rejoins the
 * non-empty results with the full splitter string. Adjacent separator characters count as one, and
 * any exception makes the whole result empty.
 */
package org.drareza.curl.module.common;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.SingleValueModule;

public class NormaliserSplitter {

	public static String process(String inValues, SingleValueModule normaliser, String splitter){
		try {
			String res = "";
			String[] vals = StringUtils.split(inValues, splitter);
			for (String val : vals){
				String nor = normaliser.process(val);
				if (StringUtils.isEmpty(res) && !StringUtils.isEmpty(nor))
					res = normaliser.process(val);
				else if (!StringUtils.isEmpty(res) && !StringUtils.isEmpty(nor))
					res = res + splitter + nor;
			}
			return res;
		} catch (Exception e) {
			return "";
		}
	}
}
