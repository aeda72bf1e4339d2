/*
 * Checks that tools.Test.main prints exactly 3, capturing System.out in a buffer and restoring it
 * in finally so later output goes to the console.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TestTest {
	@org.junit.Test
	public void printsThree() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("3", out.toString().trim());
	}
}
