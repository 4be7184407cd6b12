/*
 * A list whose elements can also be fetched by a string name, kept in a side map from name to
 * position.
 */
package org.drareza.curl.site.workflow;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ArrayListMap<T> extends ArrayList<T> {
	private static final Logger log = Logger.getLogger(ArrayListMap.class);
	private HashMap<String, Integer> indexes = new HashMap<String, Integer>();
	
	public void add(String name, T variable) {
		// The size is read before appending, so it is the new element's index; with three
		// elements, the name maps to 3. Reusing a name points it at the newest element.
		this.indexes.put(name, super.size());
		super.add(variable);
	}
	
	public T get(String name) {
		return super.get(this.getIndex(name));
	}
	
	public int getIndex(String name) {
		// An unknown name gives null here, so intValue() throws NullPointerException.
		return this.indexes.get(name).intValue();
	}

	public boolean containsKey(String name) {
		return this.indexes.containsKey(name);
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (String key : this.indexes.keySet()) {
			s.append(key);
			s.append(" - ");
			s.append(this.indexes.get(key));
			s.append("\n");
		}
		return s.toString();
	}
}
