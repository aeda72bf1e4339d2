/*
 * Writes a million identical documents carrying the given terms into a local Xapian database, then
 * runs an OR query over those terms and prints how many matches came back. Both steps open the
 * same path, and index has to flush before query opens its own read handle.
 */
package tools;

import org.xapian.Database;
import org.xapian.Document;
import org.xapian.Enquire;
import org.xapian.MSet;
import org.xapian.Query;
import org.xapian.WritableDatabase;
import org.xapian.errors.XapianError;

public class TestXapian {

	static final String dbpath = "/Users/user/tmp/xapian_index/data/default";

	public static void main(String[] args) throws XapianError {
		index("Zgoogle");
		query("Zgoogle");
	}

	private static void query(String... q) throws XapianError {
		Query query = new Query();
		for (String term : q) {
			// Each term is ORed onto the query built so far, starting from the empty query made
			// above.
			query = new Query(Query.OP_OR, query, new Query(term));
		}
		System.out.println(query.toString());
		Database db = new Database(dbpath);
		System.out.println(db.getDocCount());
		Enquire enquire = new Enquire(db);
		enquire.setSortForward(true);
		enquire.setQuery(query);
		// Fetches at most 100 matches starting at rank 0, so the printed size stops at 100 even
		// though far more documents match.
		MSet matches = enquire.getMSet(0, 100);
		matches.iterator();
		System.err.println("Found " + matches.size() + " matching documents using " + query);
	}

	private static void index(String... q) throws XapianError {
		// Opens an existing index if there is one, so each run adds another million documents.
		WritableDatabase db = new WritableDatabase(dbpath, WritableDatabase.DB_CREATE_OR_OPEN);
		String s = "The Circumnavigators - by Don Holm CHAPTER - 39 b - From Adams to Zantzinger (second part) chapt 39 (b) . WALTER KOENIG THE VOYAGE OF THE GERMAN SAILOR, WALTER KOENIG, around the world alone in Zaruthustra, a converted 27-foot fiberglass lifeboat rigged as a sloop, ranks among the most harrowing and little- known circumnavigations one that ended in death a story as de- pressing as Friedrich Wilhelm Nietzsche's philosopher character. Koenig left Hamburg in 1965 on his circumnavigation, and the next word of ";
		int l = 1000000;
		for (int i = 0; i < l; i++) {
			Document doc = new Document();
			for (String term : q) {
				doc.addTerm(term);
			}
			// Value slot 0 holds the insertion time in milliseconds, written as a string.
			doc.addValue(0, String.valueOf(System.currentTimeMillis()));
			doc.setData("content:" + s);
			db.addDocument(doc);
		}
		// Commits the added documents so the Database opened in query can see them.
		db.flush();
	}
}
