/*
 * Stand-in for Xapian's old Java API (org.xapian), with only the members that tools.TestXapian calls.
 */
package org.xapian;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class Enquire {
	private final Database db;
	private Query query = new Query();
	private boolean forward = true;

	public Enquire(Database db) {
		this.db = db;
	}

	/** True orders the matches by ascending document id, false by descending. */
	public void setSortForward(boolean forward) {
		this.forward = forward;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	/** Skips the first matches and returns up to maxItems of the rest. */
	public MSet getMSet(int first, int maxItems) {
		BitSet docs = query.match(db);
		List<Integer> ids = new ArrayList<Integer>();
		int skip = first;
		for (int id = forward ? docs.nextSetBit(0) : docs.previousSetBit(db.docCount); id >= 0
				&& ids.size() < maxItems; id = forward ? docs.nextSetBit(id + 1) : docs.previousSetBit(id - 1)) {
			if (skip-- <= 0) {
				ids.add(id);
			}
		}
		return new MSet(ids);
	}
}
