/*
 * Manages several named groups of memcached clients built from one properties file found on the
 * classpath. Keys shaped "group.setting" are split at the first dot into per-group property sets,
 * each wrapped in an XMClient that builds its XMemcached client only when first requested.
 * getXMClient reloads the whole file whenever its modification time changes, which shuts down and
 * drops every existing client before the group map is rebuilt. getPool hands out one shared
 * instance, and the file-based constructors register a shutdown hook that closes all clients.
 */
package tools.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import net.rubyeye.xmemcached.CommandFactory;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;

/**
 * 多组XMCache客户端管理
 */
public class MultiXMCachePool {
	/**
	 * 单组XMCache客户端
	 */
	class XMClient {
		/**
		 * Null until getClient first builds it; initClient puts it back to null on failure, so the
		 * next request tries again from scratch.
		 */
		MemcachedClient client;
		Properties prop;
		String name;

		XMClient(String name, Properties prop) {
			this.name = name;
			this.prop = prop;
		}

		/**
		 * Synchronized together with initClient so that concurrent first callers build only one
		 * client.
		 */
		synchronized MemcachedClient getClient() {
			if (client == null) {
				initClient();
			}
			return client;
		}

		synchronized void initClient() {
			MemcachedClientBuilder builder = new XMemcachedClientBuilder();
			// Without poolsize one connection is used; a non-numeric value throws before any
			// client exists.
			builder.setConnectionPoolSize(prop.getProperty("poolsize") == null ? 1 : Integer.parseInt(prop
					.getProperty("poolsize")));
			String locator = prop.getProperty("locator");
			if (locator != null) {
				try {
					// locator and commandFactory name classes that are created through their
					// no-argument constructor; any failure to load, create or cast them becomes a
					// CacheException.
					MemcachedSessionLocator l = (MemcachedSessionLocator) Class.forName(locator).newInstance();
					builder.setSessionLocator(l);
				} catch (Exception e) {
					throw new CacheException(e);
				}
			}
			String cf = prop.getProperty("commandFactory");
			if (cf != null) {
				try {
					CommandFactory factory = (CommandFactory) Class.forName(cf).newInstance();
					builder.setCommandFactory(factory);
				} catch (Exception e) {
					throw new CacheException(e);
				}
			}

			try {
				client = builder.build();
				client.setSanitizeKeys(true);
				String comp = prop.getProperty("compressionthreshold");
				if (comp != null) {
					int v = 1;
					try {
						// The threshold may be written as factors joined by '*': "16*1024" gives
						// 16384. A product of 1 or less, or any factor that will not parse, leaves
						// the transcoder's default in place.
						for (String factor : comp.split("[*]")) {
							v *= Integer.parseInt(factor);
						}
						if (v > 1) {
							client.getTranscoder().setCompressionThreshold(v);
						}
					} catch (Throwable ex) {
					}
				}
				String servers = prop.getProperty("servers");
				if (servers != null && servers.trim().length() > 0) {
					// Each entry is host:port, or host:port:weight, where the third part is passed
					// as an integer to addServer.
					for (String server : servers.trim().split("[, ]")) {
						String[] tmp = server.trim().split("[:]");
						if (tmp.length == 2) {
							client.addServer(AddrUtil.getOneAddress(tmp[0] + ":" + tmp[1]));
						} else if (tmp.length == 3) {
							client.addServer(AddrUtil.getOneAddress(tmp[0] + ":" + tmp[1]), Integer.parseInt(tmp[2]));
						} else {
							// An entry with any other shape shuts the half-built client and
							// throws; the outer catch then finds client null and wraps that
							// exception once more.
							try {
								client.shutdown();
							} catch (IOException e1) {
							}
							client = null;
							throw new CacheException("XMCache server error:" + server);
						}
					}
				}
			} catch (Throwable e) {
				// Any failure after build shuts the client down and leaves it null, so the group
				// is not left half configured.
				if (client != null) {
					try {
						client.shutdown();
					} catch (IOException e1) {
					}
					client = null;
				}
				throw new CacheException(e);
			}
		}

		/**
		 * Called only from destroy, which removes every group from the map right afterwards.
		 */
		void close() {
			if (client != null)
				try {
					client.shutdown();
				} catch (IOException e) {
				}
			if (prop != null)
				prop.clear();
		}
	}

	private static MultiXMCachePool pool;

	public static final String DEFAULT_CONFIG_FILE = "xmcache.properties";
	private String conf = DEFAULT_CONFIG_FILE;
	private File configFile;
	/**
	 * Timestamp of the file at its last successful load, compared by check.
	 */
	private AtomicLong lastModified = new AtomicLong();
	/**
	 * Static, so every instance shares the same group map, keyed by group name.
	 */
	private static final ConcurrentMap<String, XMClient> poolGroups = new ConcurrentHashMap<String, XMClient>(5);

	private MultiXMCachePool() {
		loadConfig(conf);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				destroy();
			}
		});
	}

	private MultiXMCachePool(String conf) {
		this.conf = conf;
		loadConfig(conf);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				destroy();
			}
		});
	}

	private MultiXMCachePool(Properties properties) {
		initMultiPool(properties);
	}

	/**
	 * Synchronized so a reload cannot run between the group lookup and the client build.
	 */
	public synchronized MemcachedClient getXMClient(String name) {
		check();
		XMClient client = poolGroups.get(name);
		if (client == null) {
			throw new CacheException("XMCache " + name + " not config");
		}
		MemcachedClient cache = client.getClient();
		if (cache == null) {
			throw new CacheException("XMCache " + name + " config error");
		}
		return cache;
	}

	private void check() {
		// configFile is null before any file has been loaded, so the first check loads conf.
		if (configFile == null || configFile.lastModified() != lastModified.get()) {
			loadConfig(conf);
		}
	}

	private synchronized void destroy() {
		for (XMClient pg : poolGroups.values()) {
			pg.close();
		}
		poolGroups.clear();
	}

	private synchronized void loadConfig(String fileName) {
		// Old clients are shut down first, even if the new file then fails to load.
		destroy();
		URL url = MultiXMCachePool.class.getClassLoader().getResource(fileName);
		if (url == null) {
			throw new CacheException(fileName + " not found");
		}
		// The resource is opened through its path on disk, which the FileInputStream and the
		// lastModified checks depend on.
		configFile = new File(url.getFile());
		Properties p = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(configFile);
			p.load(in);
			initMultiPool(p);
			// Set only after the groups are rebuilt, so a failed load is retried on the next call.
			lastModified.set(configFile.lastModified());
		} catch (IOException e) {
			throw new CacheException(e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
	}

	private void initMultiPool(Properties prop) {
		Set<String> names = new HashSet<String>();
		for (String key : prop.stringPropertyNames()) {
			// "mediaresource.servers" gives the group "mediaresource"; keys without a dot, or
			// starting with one, name no group.
			int p = key.indexOf(".");
			if (p > 0) {
				names.add(key.substring(0, p));
			}
		}
		for (String name : names) {
			Properties p = new Properties();
			for (Map.Entry<Object, Object> e : prop.entrySet()) {
				String key = e.getKey().toString();
				String value = e.getValue().toString();
				if (key.startsWith(name + ".")) {
					// Strips the group prefix, so the group's client sees "servers" rather than
					// "mediaresource.servers".
					p.setProperty(key.replaceFirst(name + ".", ""), value);
				}
			}
			poolGroups.put(name, new XMClient(name, p));
			System.out.print(name);
			p.list(System.out);
		}
	}

	/**
	 * The first call creates the instance; later calls of either getPool return it, and
	 * getPool(conf) then ignores its argument.
	 */
	public synchronized static MultiXMCachePool getPool() {
		if (pool == null) {
			pool = new MultiXMCachePool();
		}
		return pool;
	}

	public synchronized static MultiXMCachePool getPool(String conf) {
		if (pool == null) {
			pool = new MultiXMCachePool(conf);
		}
		return pool;
	}

	public static void main(String... args) throws IOException, TimeoutException, InterruptedException,
			MemcachedException {
		MemcachedClient client = MultiXMCachePool.getPool().getXMClient("mediaresource");
		client.flushAll();
		List<String> list = new ArrayList<String>();
		list.add("1");
		// An expiry of 0 stores the value without a time limit, and 5000 is the wait for the
		// operation in milliseconds.
		client.set("list", 0, list, 5000);
		list = client.get("list");
		System.out.println(list);
		client.shutdown();
	}
}
