/*
 * Unchecked exception for database configuration or SQL failures, built from a message or wrapping
 * a cause.
 */
package tools.db;

/**
 * 数据库配置或SQL执行错误
 */
public class DBException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}

	public DBException(Throwable cause) {
		super(cause);
	}
}
