/*
 * Runs DBHelper from start to finish against the test group. It recreates a table, inserts one row
 * and then a batch of three, and prints bean and scalar queries, single-row reads, a count and a
 * page with its total. Item is the bean type that the row queries return.
 */
package tools.db;

import java.util.Arrays;

/**
 * DBHelper的例子: 在db.properties的test组上建表, 写入后读回并分页
 */
public class DBHelperExample {
	public static class Item {
		private int id;
		private String name;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return id + ":" + name;
		}
	}

	public static void main(String[] args) {
		DBHelper db = DBHelper.createDBHelper("test");
		// Dropping the table first lets the example run again without the inserts clashing on the
		// primary key.
		db.update("drop table if exists dbhelper_example");
		db.update("create table dbhelper_example (id int primary key, name varchar(32))");
		String insert = "insert into dbhelper_example values (?, ?)";
		System.out.println("update: " + db.update(insert, 1, "one"));
		Object[][] rows = { { 2, "two" }, { 3, "three" }, { 4, "four" } };
		System.out.println("batch: " + Arrays.toString(db.batch(insert, rows)));
		System.out.println("query beans: " + db.query(Item.class, "select * from dbhelper_example order by id"));
		System.out.println("query scalars: " + db.query(String.class, "select name from dbhelper_example order by id"));
		System.out.println("read bean: " + db.read(Item.class, "select * from dbhelper_example where id = ?", 3));
		System.out.println("read scalar: " + db.read(String.class, "select name from dbhelper_example where id = ?", 2));
		// The parameter 1 excludes only row 1, so three of the four rows are counted.
		System.out.println("count: " + db.count("select count(*) from dbhelper_example where id > ?", 1));
		// The arguments after the SQL are page number 2 and page size 3. With four rows, page 2
		// holds only 4:four.
		System.out.println("page 2 of 3: "
				+ db.queryPageWithTotal(Item.class, "select * from dbhelper_example order by id", 2, 3));
	}
}
