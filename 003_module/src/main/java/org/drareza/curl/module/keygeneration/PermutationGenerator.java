/*
 * Builds a table of random permutations: init reads the row count and row length from the
 * properties, and process fills each row with a fresh shuffle of the numbers 1 to length. init
 * must run first, because both fields stay zero until it does.
 */
package org.drareza.curl.module.keygeneration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.PermutationGenerationModule;
import org.drareza.curl.module.api.exception.ErrorException;

public class PermutationGenerator extends AbstractModule implements PermutationGenerationModule{

	private int length;
	
	private int count;

	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		this.length =(int) properties.getOrDefault("permutationLength", 64);
		this.count = (int) properties.getOrDefault("permutationCount", 100);
		
	}

	@Override
	public Short[][] process() {
		Short[][] seeds = new Short [count][length];
		List<Short> numberList = new ArrayList<>();
		
		for (Short i = 1; i <= length; ) {
			numberList.add(i);
			i++;
		}
		// The same list is shuffled in place for each row, so every row is a permutation of
		// 1..length; with length 3, a row might be 2, 3, 1.
		for (int i = 0; i < count; i++) {
			Collections.shuffle(numberList);
			for (int j = 0; j < length; j++) {
				seeds[i][j] = numberList.get(j);
			}
		}
		return seeds;
	}

	
}
