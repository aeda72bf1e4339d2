/*
 * Runs DBHelper against the test group on a table that is dropped and recreated before each test.
 * The tests cover writes with update and batch, scalar and bean reads, paging with and without a
 * total, serializing a page, and errors for an unknown group and a missing table. Item from
 * DBHelperExample is the row bean, and its id:name toString keeps the expected values short.
 */
package tools.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import tools.db.DBHelper.Page;
import tools.db.DBHelperExample.Item;

public class DBHelperTest {
	private final DBHelper db = DBHelper.createDBHelper("test");

	@Before
	public void createTable() {
		db.update("drop table if exists dbhelper_test");
		db.update("create table dbhelper_test (id int primary key, name varchar(32))");
	}

	@Test
	public void writesAndReadsBack() {
		assertEquals(1, db.update("insert into dbhelper_test values (?, ?)", 1, "a"));
		Object[][] rows = { { 2, "b" }, { 3, "c" }, { 4, "d" }, { 5, "e" } };
		// Each of the four batched inserts affects one row, so the batch returns four ones.
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, db.batch("insert into dbhelper_test values (?, ?)", rows));
		// Rows 3, 4 and 5 have id > 2, so three rows change, and the count below finds the same
		// three.
		assertEquals(3, db.update("update dbhelper_test set name = ? where id > ?", "x", 2));
		assertEquals(3, db.count("select count(*) from dbhelper_test where name = ?", "x"));
		assertEquals("[1:a, 2:b, 3:x, 4:x, 5:x]", db.query(Item.class, "select * from dbhelper_test order by id").toString());
	}

	@Test
	public void scalarsAndBeans() {
		db.batch("insert into dbhelper_test values (?, ?)", new Object[][] { { 1, "a" }, { 2, "b" } });
		assertEquals("b", db.read(String.class, "select name from dbhelper_test where id = ?", 2));
		// Two rows were inserted, and the cast lets the count be read as a Long.
		assertEquals(2L, (long) db.read(Long.class, "select cast(count(*) as unsigned) from dbhelper_test"));
		assertEquals("2:b", db.read(Item.class, "select * from dbhelper_test where id = ?", 2).toString());
		// No row has id 9, so read returns null rather than throwing.
		assertEquals(null, db.read(Item.class, "select * from dbhelper_test where id = ?", 9));
		assertEquals(Arrays.asList(2L, 1L), db.query(Long.class, "select cast(id as unsigned) from dbhelper_test order by id desc"));
	}

	@Test
	public void pages() throws Exception {
		db.batch("insert into dbhelper_test values (?, ?)", new Object[][] { { 1, "a" }, { 2, "b" }, { 3, "c" } });
		String sql = "select * from dbhelper_test where id > ? order by id";
		// After the SQL come page number 2, page size 1 and the id parameter 1. Rows 2 and 3
		// match, so total is 2 and page 2 holds only 3:c.
		Page<Item> page = db.queryPageWithTotal(Item.class, sql, 2, 1, 1);
		assertEquals(2, page.total);
		assertEquals(1, page.pageSize);
		assertEquals("[3:c]", page.result.toString());
		// Page 1 with page size 0 returns all three rows.
		assertEquals("[1:a, 2:b, 3:c]", db.queryPage(Item.class, "select * from dbhelper_test order by id", 1, 0).result.toString());
		// Page 3 at size 2 with id > 0 begins past the three matching rows, so the result is empty
		// and, without a total query, total reads -1.
		Page<Item> beyond = db.queryPage(Item.class, sql, 3, 2, 0);
		assertEquals("-1 []", beyond.total + " " + beyond.result);
		try {
			// A negative page number is rejected with IllegalArgumentException before any result
			// is returned.
			db.queryPage(Item.class, sql, -1, 2, 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A page can be serialized, e.g. to be kept in a cache.
		Page<String> names = db.queryPageWithTotal(String.class, "select name from dbhelper_test order by id", 1, 2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(names);
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Page [total=3, pageNo=1, pageSize=2, result=[a, b]]", copy.toString());
	}

	@Test
	public void errors() {
		try {
			DBHelper.createDBHelper("nosuchdb").count("select 1");
			fail();
		} catch (DBException e) {
			assertEquals("DB nosuchdb not config", e.getMessage());
		}
		try {
			// The database error for a missing table surfaces as the unchecked DBException.
			db.query(Item.class, "select * from no_such_table");
			fail();
		} catch (DBException e) {
		}
	}
}
