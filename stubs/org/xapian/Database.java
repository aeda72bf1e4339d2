/*
 * Stand-in for Xapian's old Java API (org.xapian), with only the members that tools.TestXapian calls.
 * Reads the segment files that WritableDatabase.flush() wrote, numbering documents from 1 in the
 * order they were added, and keeps for each term the set of documents holding it.
 */
package org.xapian;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.xapian.errors.XapianError;

public class Database {
	static final String SEGMENT = ".segment.gz";

	final Map<String, BitSet> postings = new HashMap<String, BitSet>();
	int docCount;

	public Database(String path) throws XapianError {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			throw new XapianError("Cannot open database " + path, null);
		}
		File[] files = segments(dir);
		for (int i = 0; i < files.length; i++) {
			try {
				read(new File(dir, i + SEGMENT));
			} catch (IOException e) {
				throw new XapianError("Cannot read database " + path, e);
			}
		}
	}

	static File[] segments(File dir) {
		return dir.listFiles(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.endsWith(SEGMENT);
			}
		});
	}

	private void read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file),
				1 << 16)));
		try {
			while (true) {
				int terms;
				try {
					terms = in.readInt();
				} catch (EOFException e) {
					return;
				}
				docCount++;
				for (int i = 0; i < terms; i++) {
					String term = in.readUTF();
					BitSet docs = postings.get(term);
					if (docs == null) {
						postings.put(term, docs = new BitSet());
					}
					docs.set(docCount);
				}
				// Values and data are not read back by any caller, so they are skipped.
				for (int values = in.readInt(); values > 0; values--) {
					in.readInt();
					in.readUTF();
				}
				in.skipBytes(in.readInt());
			}
		} finally {
			in.close();
		}
	}

	public int getDocCount() {
		return docCount;
	}
}
