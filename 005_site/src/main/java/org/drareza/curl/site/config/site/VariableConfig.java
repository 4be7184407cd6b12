/*
 * Pairs one variable name with its module settings; Lombok adds the accessors.
 */
package org.drareza.curl.site.config.site;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.drareza.curl.framework.config.common.ModuleConfig;

@Getter
@Setter
@ToString
public class VariableConfig {

	private String name;
	private ModuleConfig[] modules;
}
