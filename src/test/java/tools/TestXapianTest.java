/*
 * Runs TestXapian.main against an empty index directory and checks its output. The second stdout
 * line must read 1000000, and stderr must begin with a report of 100 matches that contains the
 * first stdout line. removeIndex runs before and after the test, so each run starts without an
 * index and leaves none behind.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestXapianTest {
	private final File dir = new File(TestXapian.dbpath);

	@Before
	@After
	public void removeIndex() {
		// listFiles returns null when the directory does not exist, so the loop is skipped. Only
		// files directly inside the directory are deleted before the directory itself.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}

	@Test
	public void indexesAndQueries() throws Exception {
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		System.setErr(new PrintStream(err));
		try {
			TestXapian.main(new String[0]);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		String[] lines = out.toString().split("\n");
		assertEquals("1000000", lines[1]);
		// The stderr text is the failure message, so a mismatch shows what was actually printed.
		assertTrue(err.toString(), err.toString().startsWith("Found 100 matching documents using " + lines[0]));
	}
}
