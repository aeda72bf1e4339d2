/*
 * Loads db.properties from the classpath once, builds one DBCP data source per group prefix, and
 * hands out connections by group name. getPool creates the single instance lazily under the class
 * lock, and the constructor parses the file and fills poolGroups through initMultiPool.
 * getConnection turns both an unknown group and an SQLException into DBException.
 */
package tools.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * 多组数据库连接池管理
 */
public class MultiDBPool {
	private static MultiDBPool pool;

	public static final String DEFAULT_CONFIG_FILE = "db.properties";
	private final ConcurrentMap<String, DataSource> poolGroups = new ConcurrentHashMap<String, DataSource>(5);

	private MultiDBPool(String fileName) {
		InputStream in = MultiDBPool.class.getClassLoader().getResourceAsStream(fileName);
		// getResourceAsStream returns null when the file is not on the classpath, so the missing
		// file is reported by name.
		if (in == null) {
			throw new DBException(fileName + " not found");
		}
		Properties p = new Properties();
		try {
			p.load(in);
			initMultiPool(p);
		} catch (Exception e) {
			throw new DBException(e);
		} finally {
			// The stream is closed whether or not loading succeeded, and a failure to close is
			// ignored.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Keys take the form group.key, as in MultiXMCachePool; each group's keys (url, username,
	 * password, driverClassName, ...) are handed to BasicDataSourceFactory as they are.
	 */
	private void initMultiPool(Properties prop) throws Exception {
		Set<String> names = new HashSet<String>();
		for (String key : prop.stringPropertyNames()) {
			// The requirement p > 0 drops keys with no dot and keys that start with one. For
			// example, test.url gives group test, while url and .url belong to no group.
			int p = key.indexOf(".");
			if (p > 0) {
				names.add(key.substring(0, p));
			}
		}
		for (String name : names) {
			Properties p = new Properties();
			for (Map.Entry<Object, Object> e : prop.entrySet()) {
				String key = e.getKey().toString();
				// Matching on name plus the dot keeps group test from also taking testing.url.
				// test.url is then passed on as url.
				if (key.startsWith(name + ".")) {
					p.setProperty(key.substring(name.length() + 1), e.getValue().toString());
				}
			}
			poolGroups.put(name, BasicDataSourceFactory.createDataSource(p));
		}
	}

	/**
	 * Synchronizing makes concurrent first calls build only one instance. If the constructor
	 * throws, pool stays null and the next call tries again.
	 */
	public synchronized static MultiDBPool getPool() {
		if (pool == null) {
			pool = new MultiDBPool(DEFAULT_CONFIG_FILE);
		}
		return pool;
	}

	public Connection getConnection(String name) {
		DataSource ds = poolGroups.get(name);
		if (ds == null) {
			throw new DBException("DB " + name + " not config");
		}
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}
}
