// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL on the stand-in's embedded database (H2, in memory, MySQL mode, names in lower case): one database for
 * every route, holding the tables the run creates (the run file's sql statements). Reading a table that does
 * not exist reads no rows.
 */
public class DB {

	private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;"
			+ "CASE_INSENSITIVE_IDENTIFIERS=TRUE";
	private static boolean used;

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (SQLException e) {
			if (isMissingTable(e)) {
				System.err.println("[DB] " + e.getMessage().split("\n")[0] + " - read as no rows");
				return emptyResult(handler);
			}
			throw new RuntimeException("SQL failed: " + sql + ": " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			return ps.execute();
		} catch (SQLException e) {
			throw new RuntimeException("SQL failed: " + sql + ": " + e.getMessage(), e);
		}
	}

	/** Drops every table of the run's database. */
	public static synchronized void reset() {
		if (!used) {
			return;
		}
		try (Connection c = connection(); Statement s = c.createStatement()) {
			s.execute("DROP ALL OBJECTS");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static synchronized Connection connection() throws SQLException {
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException("the H2 database (com.h2database:h2) is not on the class path", e);
		}
		used = true;
		return DriverManager.getConnection(URL, "sa", "");
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
				p = new java.sql.Timestamp(((java.util.Date) p).getTime());
			}
			ps.setObject(i + 1, p);
		}
	}

	private static boolean isMissingTable(SQLException e) {
		int code = e.getErrorCode();
		return code == 42102 || code == 42103 || code == 42104;
	}

	private static <T> T emptyResult(ResultSetHandler<T> handler) {
		try (Connection c = connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT 1 WHERE 1 = 0")) {
			return handler.handle(rs);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
