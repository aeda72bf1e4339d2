/*
 * Stand-in for Xapian's old Java API (org.xapian), with only the members that tools.TestXapian calls.
 * Added documents go to a GZIP stream in the database folder; flush() makes them the next segment
 * file, which Database reads.
 */
package org.xapian;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.xapian.errors.XapianError;

public class WritableDatabase {
	/** The only action supported: create the database, or open it if it exists. */
	public static final int DB_CREATE_OR_OPEN = 1;

	private final File dir;
	private final File pending;
	private DataOutputStream out;

	public WritableDatabase(String path, int action) throws XapianError {
		if (action != DB_CREATE_OR_OPEN) {
			throw new XapianError("Unsupported action " + action, null);
		}
		dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new XapianError("Cannot create database " + path, null);
		}
		pending = new File(dir, "pending");
	}

	public void addDocument(Document doc) throws XapianError {
		try {
			if (out == null) {
				out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(pending),
						1 << 16)));
			}
			out.writeInt(doc.terms.size());
			for (String term : doc.terms) {
				out.writeUTF(term);
			}
			out.writeInt(doc.values.size());
			for (Map.Entry<Integer, String> e : doc.values.entrySet()) {
				out.writeInt(e.getKey());
				out.writeUTF(e.getValue());
			}
			byte[] data = doc.data.getBytes("UTF-8");
			out.writeInt(data.length);
			out.write(data);
		} catch (IOException e) {
			throw new XapianError("Cannot add document to " + dir, e);
		}
	}

	public void flush() throws XapianError {
		if (out == null) {
			return;
		}
		try {
			out.close();
			out = null;
			if (!pending.renameTo(new File(dir, Database.segments(dir).length + Database.SEGMENT))) {
				throw new IOException("rename failed");
			}
		} catch (IOException e) {
			throw new XapianError("Cannot flush " + dir, e);
		}
	}
}
