/*
 * Runs SQL against one named database through commons-dbutils, taking a new connection from
 * MultiDBPool for each call and closing it in a finally block. The requested class picks the row
 * mapping: primitives, Long, Integer, String and the date types are read as single values or one
 * column, and any other class is filled as a bean per row. BigInteger results from these value
 * handlers are narrowed to long, and SQLExceptions are rethrown as DBException. Page carries one
 * slice of rows with its paging numbers.
 */
package tools.db;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.ArrayUtils;

public class DBHelper implements Serializable {

	/**
	 * Page is an inner class, so equals and hashCode include the owning DBHelper; since DBHelper
	 * does not override equals, pages from different helpers never compare equal.
	 */
	public final class Page<T> implements Serializable, Cloneable {
		private static final long serialVersionUID = -3123503233334990792L;
		/**
		 * Stays -1 from queryPage and is filled only by queryPageWithTotal.
		 */
		public long total;
		public int pageNo;
		public int pageSize;
		public List<T> result;

		public Page(long total, int pageNo, int pageSize, List<T> result) {
			this.total = total;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.result = result;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + pageNo;
			result = prime * result + pageSize;
			result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
			result = prime * result + (int) (total ^ (total >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			@SuppressWarnings("unchecked")
			Page<T> other = (Page<T>) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (pageNo != other.pageNo)
				return false;
			if (pageSize != other.pageSize)
				return false;
			if (result == null) {
				if (other.result != null)
					return false;
			} else if (!result.equals(other.result))
				return false;
			if (total != other.total)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return String.format("Page [total=%s, pageNo=%s, pageSize=%s, result=%s]", total, pageNo, pageSize, result);
		}

		private DBHelper getOuterType() {
			return DBHelper.this;
		}

	}

	public static DBHelper createDBHelper(String dbname) {
		return new DBHelper(dbname);
	}

	private String dbname;
	/**
	 * Shared by every helper and fetched once when the class loads.
	 */
	private static final MultiDBPool pool = MultiDBPool.getPool();

	private DBHelper() {
	};

	private DBHelper(String dbname) {
		this.dbname = dbname;
	}

	private static final QueryRunner runner = new QueryRunner();

	private static final ColumnListHandler columnListHandler = new ColumnListHandler() {
		@Override
		protected Object handleRow(ResultSet rs) throws SQLException {
			Object obj = super.handleRow(rs);
			if (obj instanceof BigInteger) {
				// longValue keeps only the low 64 bits when the value lies outside the long range.
				return ((BigInteger) obj).longValue();
			}
			return obj;
		}
	};

	private static final ScalarHandler scalarHandler = new ScalarHandler() {
		@Override
		public Object handle(ResultSet rs) throws SQLException {
			Object obj = super.handle(rs);
			if (obj instanceof BigInteger) {
				return ((BigInteger) obj).longValue();
			}
			return obj;
		}
	};

	/**
	 * Class.contains compares classes exactly, so a type missing from this list, such as Double or
	 * BigDecimal, is mapped as a bean.
	 */
	private static final List<Class<?>> PrimitiveClasses = new ArrayList<Class<?>>() {
		{
			add(Long.class);
			add(Integer.class);
			add(String.class);
			add(Date.class);
			add(java.sql.Date.class);
			add(Timestamp.class);
		}
	};

	private static final boolean isPrimitive(Class<?> cls) {
		if (cls.isPrimitive() || PrimitiveClasses.contains(cls))
			return true;
		return false;
	}

	/**
	 * Each call takes a new connection; whoever calls this directly must hand it back through
	 * close.
	 */
	public Connection conn() {
		return pool.getConnection(dbname);
	}

	/**
	 * A failing close is ignored so it cannot hide the exception of the query that used the
	 * connection.
	 */
	public void close(Connection con) {
		if (con != null)
			try {
				con.close();
			} catch (SQLException e) {
			}
	}

	public <T> T read(Class<T> clazz, String sql, Object... params) {
		Connection con = conn();
		try {
			// The scalar handler returns the first column of the first row, and the bean handler
			// returns null when no row comes back.
			return (T) runner.query(con, sql, isPrimitive(clazz) ? scalarHandler : new BeanHandler(clazz), params);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * pageNo counts from 1, and 0 is taken as 1: pageNo 3 and pageSize 10 give "limit 20,10". A
	 * pageSize of 0 means every row from offset 0. The sql must not already end in a limit clause.
	 */
	public <T> Page<T> queryPage(Class<T> clazz, String sql, int pageNo, int pageSize, Object... params) {
		if (pageNo < 0 || pageSize < 0)
			throw new IllegalArgumentException("Illegal parameter of 'page' or 'count', Must be positive.");
		int from = (Math.max(pageNo, 1) - 1) * pageSize;
		pageSize = pageSize > 0 ? pageSize : Integer.MAX_VALUE;
		// The offset and row count go after the caller's params, matching the two placeholders
		// appended at the end of the sql.
		List<T> result = query(clazz, sql + " limit ?,?", ArrayUtils.addAll(params, new Integer[] { from, pageSize }));
		// The page's pageSize is the number of rows actually returned, so the last page can show
		// fewer than requested.
		return new Page<T>(-1, pageNo, result.size(), result);
	}

	public <T> Page<T> queryPageWithTotal(Class<T> clazz, String sql, int pageNo, int pageSize, Object... params) {
		Page<T> page = queryPage(clazz, sql, pageNo, pageSize, params);
		// Wraps the unpaged sql as a derived table and reuses only the caller's params; it runs on
		// a separate connection, so rows may change between the two queries.
		page.total = count("select count(0) from ( " + sql + " ) t", params);
		return page;
	}

	public <T> List<T> query(Class<T> clazz, String sql, Object... params) {
		Connection con = conn();
		try {
			return (List<T>) runner.query(con, sql, isPrimitive(clazz) ? columnListHandler : new BeanListHandler(clazz),
					params);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			close(con);
		}
	}

	public long count(String sql, Object... params) {
		Connection con = conn();
		try {
			Number num = (Number) runner.query(con, sql, scalarHandler, params);
			// Returns -1 when the scalar handler yields null, for example when no row comes back.
			return num != null ? num.longValue() : -1;
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			close(con);
		}
	}

	public int update(String sql, Object... params) {
		Connection con = conn();
		try {
			return runner.update(con, sql, params);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * Each inner array is one set of parameters, and the result holds one update count per set.
	 */
	public int[] batch(String sql, Object[][] params) {
		Connection con = conn();
		try {
			return runner.batch(con, sql, params);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			close(con);
		}
	}
}
