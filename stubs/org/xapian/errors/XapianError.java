/*
 * Stand-in for Xapian's old Java API (org.xapian), with only the members that tools.TestXapian calls.
 */
package org.xapian.errors;

public class XapianError extends Exception {
	private static final long serialVersionUID = 1L;

	public XapianError(String message, Throwable cause) {
		super(message, cause);
	}
}
