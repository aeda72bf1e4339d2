/*
 * Unchecked exception for cache configuration or client errors, built from a message or wrapping a
 * cause.
 */
package tools.cache;

/**
 * XMCache配置或客户端错误
 */
public class CacheException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}

	public CacheException(Throwable cause) {
		super(cause);
	}
}
