/*
 * Extends a list so elements can also be found by a name mapped to the position where they were
 * added.
 */
package org.drareza.curl.honestbroker.workflow;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ArrayListMap<T> extends ArrayList<T> {
  private static final Logger log = Logger.getLogger(ArrayListMap.class);
  private HashMap<String, Integer> indexes = new HashMap<String, Integer>();

  public void add(String name, T variable) {
    // The size before appending is the new element's position; reusing a name points it at the
    // newest element.
    indexes.put(name, super.size());
    super.add(variable);
  }

  public T get(String name) {
    return super.get(getIndex(name));
  }

  public int getIndex(String name) {
    // An unknown name yields null, and unboxing it to int throws NullPointerException.
    return indexes.get(name);
  }

  public boolean containsKey(String name) {
    return indexes.containsKey(name);
  }
  
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    // Lists names with their positions in HashMap order, not insertion order, and leaves out the
    // elements themselves.
    for(String key : indexes.keySet()) {
      s.append(key);
      s.append(" - ");
      s.append(indexes.get(key));
      s.append("\n");
    }
    return s.toString();
  }
}
