/*
 * Stand-in for Xapian's old Java API (org.xapian), with only the members that tools.TestXapian calls.
 */
package org.xapian;

import java.util.BitSet;

public class Query {
	public static final int OP_AND = 0;
	public static final int OP_OR = 1;
	public static final int OP_AND_NOT = 2;
	private static final String[] OPS = { "AND", "OR", "AND_NOT" };

	private String term;
	private int op;
	private Query left, right;

	/** The empty query, which matches nothing and so drops out of an OR. */
	public Query() {
	}

	public Query(String term) {
		this.term = term;
	}

	public Query(int op, Query left, Query right) {
		if (op < OP_AND || op > OP_AND_NOT) {
			throw new IllegalArgumentException("Unsupported op " + op);
		}
		if (op == OP_OR && left.isEmpty()) {
			copy(right);
		} else if (op == OP_OR && right.isEmpty()) {
			copy(left);
		} else {
			this.op = op;
			this.left = left;
			this.right = right;
		}
	}

	private void copy(Query q) {
		term = q.term;
		op = q.op;
		left = q.left;
		right = q.right;
	}

	private boolean isEmpty() {
		return term == null && left == null;
	}

	/** The documents of db that match. */
	BitSet match(Database db) {
		BitSet docs = new BitSet();
		if (term != null) {
			BitSet posting = db.postings.get(term);
			if (posting != null) {
				docs.or(posting);
			}
		} else if (left != null) {
			docs = left.match(db);
			BitSet r = right.match(db);
			if (op == OP_AND) {
				docs.and(r);
			} else if (op == OP_OR) {
				docs.or(r);
			} else {
				docs.andNot(r);
			}
		}
		return docs;
	}

	private String describe() {
		if (term != null) {
			return term;
		}
		return left == null ? "" : "(" + left.describe() + " " + OPS[op] + " " + right.describe() + ")";
	}

	@Override
	public String toString() {
		return "Xapian::Query(" + describe() + ")";
	}
}
