/*
 * Stand-in for Xapian's old Java API (org.xapian), with only the members that tools.TestXapian calls.
 */
package org.xapian;

import java.util.Iterator;
import java.util.List;

/** The ids of the matching documents, in the order of the Enquire. */
public class MSet {
	private final List<Integer> ids;

	MSet(List<Integer> ids) {
		this.ids = ids;
	}

	public int size() {
		return ids.size();
	}

	public Iterator<Integer> iterator() {
		return ids.iterator();
	}
}
