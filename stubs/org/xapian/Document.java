/*
 * Stand-in for Xapian's old Java API (org.xapian), with only the members that tools.TestXapian calls.
 */
package org.xapian;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Document {
	final List<String> terms = new ArrayList<String>();
	final Map<Integer, String> values = new TreeMap<Integer, String>();
	String data = "";

	public void addTerm(String term) {
		terms.add(term);
	}

	public void addValue(int slot, String value) {
		values.put(slot, value);
	}

	public void setData(String data) {
		this.data = data;
	}
}
