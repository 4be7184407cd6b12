package org.drareza.curl.site.config.site;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates getters, setters and toString. Fields never set stay null.
 */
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
