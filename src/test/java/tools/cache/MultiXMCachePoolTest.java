/*
 * Exercises MultiXMCachePool with the mediaresource group. Repeated lookups share one client, an
 * unknown group throws CacheException, and changing the config file's modification time makes the
 * next lookup return a new working client. clients runs one lookup on eight threads released
 * together and collects the distinct results, so a set of size one shows that a concurrent first
 * build, and a concurrent reload, each give a single client.
 */
package tools.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.Test;

public class MultiXMCachePoolTest {
	@Test
	public void storesAndReadsBack() throws Exception {
		MemcachedClient first = MultiXMCachePool.getPool().getXMClient("mediaresource");
		first.set("MultiXMCachePoolTest", 0, "value");
		MemcachedClient second = MultiXMCachePool.getPool().getXMClient("mediaresource");
		// The assertion checks for the same instance, not just an equal one, so the second lookup
		// must reuse the client built by the first.
		assertSame(first, second);
		assertEquals("value", second.get("MultiXMCachePoolTest"));
	}

	@Test
	public void groupsAndReload() throws Exception {
		MultiXMCachePool pool = MultiXMCachePool.getPool();
		try {
			pool.getXMClient("nosuchgroup");
			fail();
		} catch (CacheException e) {
			assertEquals("XMCache nosuchgroup not config", e.getMessage());
		}
		// A changed file is loaded again, and the group gets a new working client.
		MemcachedClient before = pool.getXMClient("mediaresource");
		File conf = new File(getClass().getClassLoader().getResource(MultiXMCachePool.DEFAULT_CONFIG_FILE).getFile());
		// The timestamp is moved ten seconds back rather than forward and the content is left as
		// it was. The assertNotSame below depends on a change in time alone being seen.
		conf.setLastModified(conf.lastModified() - 10000);
		MemcachedClient after = pool.getXMClient("mediaresource");
		assertNotSame(before, after);
		after.set("MultiXMCachePoolTest.reload", 0, "v");
		assertEquals("v", after.get("MultiXMCachePoolTest.reload"));
	}

	@Test
	public void concurrentCallsShareOneClient() throws Exception {
		// A group not built yet, and a changed file, each asked for by several threads at once.
		Properties p = new Properties();
		p.setProperty("servers", "127.0.0.1:11211");
		final MultiXMCachePool pool = MultiXMCachePool.getPool();
		// A standalone group built from inline properties, so no client exists yet when the eight
		// threads first call getClient.
		final MultiXMCachePool.XMClient group = pool.new XMClient("concurrent", p);
		assertEquals(1, clients(new Callable<MemcachedClient>() {
			public MemcachedClient call() {
				return group.getClient();
			}
		}).size());
		// The standalone group is closed before the file is changed for the reload check.
		group.close();
		File conf = new File(getClass().getClassLoader().getResource(MultiXMCachePool.DEFAULT_CONFIG_FILE).getFile());
		conf.setLastModified(conf.lastModified() - 10000);
		assertEquals(1, clients(new Callable<MemcachedClient>() {
			public MemcachedClient call() {
				return pool.getXMClient("mediaresource");
			}
		}).size());
	}

	/** The distinct clients that eight threads, started together, get; a thread's failure is thrown. */
	private static Set<MemcachedClient> clients(final Callable<MemcachedClient> get) throws Exception {
		// Every task waits on this latch until countDown, so the eight calls start together
		// instead of one after another as they are submitted.
		final CountDownLatch start = new CountDownLatch(1);
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<MemcachedClient>> results = new ArrayList<Future<MemcachedClient>>();
		for (int i = 0; i < 8; i++) {
			results.add(threads.submit(new Callable<MemcachedClient>() {
				public MemcachedClient call() throws Exception {
					start.await();
					return get.call();
				}
			}));
		}
		start.countDown();
		Set<MemcachedClient> clients = new HashSet<MemcachedClient>();
		for (Future<MemcachedClient> result : results) {
			// Future.get rethrows a task's failure wrapped in ExecutionException, which fails the
			// calling test.
			clients.add(result.get());
		}
		threads.shutdown();
		return clients;
	}
}
