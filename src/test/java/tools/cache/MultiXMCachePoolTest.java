package tools.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;

import net.rubyeye.xmemcached.MemcachedClient;

import org.junit.Test;

public class MultiXMCachePoolTest {
	@Test
	public void storesAndReadsBack() throws Exception {
		MemcachedClient first = MultiXMCachePool.getPool().getXMClient("mediaresource");
		first.set("MultiXMCachePoolTest", 0, "value");
		MemcachedClient second = MultiXMCachePool.getPool().getXMClient("mediaresource");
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
		conf.setLastModified(conf.lastModified() - 10000);
		MemcachedClient after = pool.getXMClient("mediaresource");
		assertNotSame(before, after);
		after.set("MultiXMCachePoolTest.reload", 0, "v");
		assertEquals("v", after.get("MultiXMCachePoolTest.reload"));
	}
}
