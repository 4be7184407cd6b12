/*
 * Holds one job's site settings: the shared job, application and site configs, arrays of key and
 * source variable names, and three groups of variables, each carrying its own module settings.
 * Lombok generates the accessors and toString.
 */
package org.drareza.curl.site.config.site;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.drareza.curl.framework.config.common.ApplicationConfig;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.framework.config.common.SiteConfig;

@Getter
@Setter
@ToString
public class SiteConfigFile {

	private JobConfig job;
	private ApplicationConfig application;
	private SiteConfig site;
	
	private String[] keys;
	private String[] sourceVariables;
	private VariableConfig[] normalizationVariables;
	private VariableConfig[] customizationVariables;
	private VariableConfig[] obfuscationVariables;
}
