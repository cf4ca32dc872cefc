// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store.Values;

/**
 * SQL over data sets, on a private in-memory H2 database per call (MySQL mode, names in lower case): the
 * data sets' rows are loaded into tables, the statement runs, its result is the new data set.
 */
public final class Sql {

	private static final String URL = "jdbc:h2:mem:;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
	private static final Pattern TABLES = Pattern.compile("(?i)\\b(?:from|join)\\s+([a-z_][a-z0-9_]*)");

	private Sql() {
	}

	static DataSet select(DataSet data, String sql) {
		Set<String> tables = new LinkedHashSet<String>();
		Matcher m = TABLES.matcher(sql);
		while (m.find()) {
			tables.add(m.group(1).toLowerCase());
		}
		try (Connection c = connection()) {
			for (String table : tables) {
				load(c, table, data);
			}
			return run(c, sql);
		} catch (SQLException e) {
			throw new RuntimeException("DataSet SQL failed: " + sql + ": " + e.getMessage(), e);
		}
	}

	static DataSet filter(DataSet data, String condition) {
		if (condition == null || condition.trim().isEmpty()) {
			return data;
		}
		List<String> names = new ArrayList<String>();
		for (String f : data.getFieldNames()) {
			names.add(quote(f));
		}
		String sql = "SELECT " + String.join(", ", names) + " FROM standin_data WHERE " + condition;
		try (Connection c = connection()) {
			load(c, "standin_data", data);
			DataSet result = run(c, sql);
			return new DataSet(data.getFieldNames(), result.getRows(), data.types());
		} catch (SQLException e) {
			throw new RuntimeException("DataSet filter failed: " + condition + ": " + e.getMessage(), e);
		}
	}

	static DataSet join(DataSet left, DataSet right, String joinType, List<String[]> keys, List<String> leftFields,
			List<String> rightFields) {
		StringBuilder l = new StringBuilder("SELECT ");
		StringBuilder r = new StringBuilder("SELECT ");
		l.append(selectList(left, leftFields));
		r.append(selectList(right, rightFields));
		StringBuilder on = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			l.append(", ").append(quote(keys.get(i)[0])).append(" AS standin_lk").append(i);
			r.append(", ").append(quote(keys.get(i)[1])).append(" AS standin_rk").append(i);
			on.append(i == 0 ? "" : " AND ").append("a.standin_lk").append(i).append(" = b.standin_rk").append(i);
		}
		l.append(" FROM standin_left");
		r.append(" FROM standin_right");
		String sql = "SELECT a.*, b.* FROM (" + l + ") a " + joinType + " (" + r + ") b"
				+ (keys.isEmpty() ? " ON 1 = 1" : " ON " + on);
		try (Connection c = connection()) {
			load(c, "standin_left", left);
			load(c, "standin_right", right);
			DataSet all = run(c, sql);
			List<Integer> kept = new ArrayList<Integer>();
			List<String> names = new ArrayList<String>();
			List<Class<?>> types = new ArrayList<Class<?>>();
			for (int i = 0; i < all.getFieldNames().size(); i++) {
				String name = all.getFieldNames().get(i);
				if (!name.startsWith("standin_lk") && !name.startsWith("standin_rk")) {
					kept.add(i);
					names.add(name);
					types.add(all.typeOf(i));
				}
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Object[] row : all.getRows()) {
				Object[] values = new Object[kept.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row[kept.get(i)];
				}
				rows.add(values);
			}
			return new DataSet(names, rows, types.toArray(new Class<?>[types.size()]));
		} catch (SQLException e) {
			throw new RuntimeException("DataSet join failed: " + sql + ": " + e.getMessage(), e);
		}
	}

	private static String selectList(DataSet data, List<String> fields) {
		List<String> items = new ArrayList<String>();
		if (fields == null) {
			for (String f : data.getFieldNames()) {
				items.add(quote(f));
			}
		} else {
			for (String f : fields) {
				items.add(data.indexOf(f.trim()) >= 0 ? quote(f.trim()) : f);
			}
		}
		return String.join(", ", items);
	}

	private static String quote(String name) {
		return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
	}

	private static Connection connection() throws SQLException {
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException("the H2 database (com.h2database:h2) is not on the class path", e);
		}
		return DriverManager.getConnection(URL, "sa", "");
	}

	/** Creates the table with one column per field (typed from the values) and inserts the rows. */
	private static void load(Connection c, String table, DataSet data) throws SQLException {
		List<String> fields = data.getFieldNames();
		List<Object[]> rows = data.getRows();
		int[] types = new int[fields.size()];
		StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
		for (int i = 0; i < fields.size(); i++) {
			types[i] = columnType(rows, i, data.typeOf(i));
			ddl.append(i == 0 ? "" : ", ").append(quote(fields.get(i))).append(' ').append(typeName(types[i]));
			insert.append(i == 0 ? "?" : ", ?");
		}
		ddl.append(')');
		insert.append(')');
		try (Statement s = c.createStatement()) {
			s.execute(ddl.toString());
		}
		try (PreparedStatement ps = c.prepareStatement(insert.toString())) {
			for (Object[] row : rows) {
				for (int i = 0; i < fields.size(); i++) {
					Object v = i < row.length ? Values.comparable(row[i]) : null;
					if (v == null) {
						ps.setNull(i + 1, types[i]);
					} else if (types[i] == Types.BIGINT) {
						ps.setLong(i + 1, Values.toLong(v));
					} else if (types[i] == Types.DECIMAL) {
						ps.setBigDecimal(i + 1, Values.toDecimal(v));
					} else if (types[i] == Types.BOOLEAN) {
						ps.setBoolean(i + 1, Values.toBoolean(v));
					} else if (types[i] == Types.TIMESTAMP) {
						ps.setTimestamp(i + 1, new Timestamp(Values.toDate(v).getTime()));
					} else {
						ps.setString(i + 1, Values.toStr(v));
					}
				}
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	/** The column type of the values; where no row holds a value, that of the field's declared type. */
	private static int columnType(List<Object[]> rows, int column, Class<?> declared) {
		int type = Types.NULL;
		for (Object[] row : rows) {
			Object v = column < row.length ? Values.comparable(row[column]) : null;
			if (v == null) {
				continue;
			}
			int t = sqlType(v.getClass());
			if (type == Types.NULL || type == t) {
				type = t;
			} else if ((type == Types.BIGINT && t == Types.DECIMAL) || (type == Types.DECIMAL && t == Types.BIGINT)) {
				type = Types.DECIMAL;
			} else {
				type = Types.VARCHAR;
			}
		}
		return type != Types.NULL ? type : declared == null ? Types.VARCHAR : sqlType(declared);
	}

	private static int sqlType(Class<?> c) {
		if (c == Long.class || c == Integer.class || c == Short.class || c == Byte.class) {
			return Types.BIGINT;
		}
		if (Number.class.isAssignableFrom(c)) {
			return Types.DECIMAL;
		}
		if (c == Boolean.class) {
			return Types.BOOLEAN;
		}
		return Date.class.isAssignableFrom(c) ? Types.TIMESTAMP : Types.VARCHAR;
	}

	/** The Java type of a result column's values, as {@link #javaValue(Object)} gives them (null for an untyped column). */
	private static Class<?> javaType(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return Long.class;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return BigDecimal.class;
		case Types.BOOLEAN:
			return Boolean.class;
		case Types.DATE:
		case Types.TIMESTAMP:
			return Date.class;
		case Types.VARCHAR:
		case Types.CHAR:
			return String.class;
		default:
			return null;
		}
	}

	/** Stand-in helper: the column definition for values of this Java type, as the data sets' tables declare it. */
	public static String columnDefinition(Class<?> type) {
		return typeName(sqlType(type));
	}

	private static String typeName(int type) {
		switch (type) {
		case Types.BIGINT:
			return "BIGINT";
		case Types.DECIMAL:
			return "DECIMAL(38, 10)";
		case Types.BOOLEAN:
			return "BOOLEAN";
		case Types.TIMESTAMP:
			return "TIMESTAMP";
		default:
			return "VARCHAR";
		}
	}

	private static DataSet run(Connection c, String sql) throws SQLException {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			List<String> names = new ArrayList<String>();
			Class<?>[] types = new Class<?>[meta.getColumnCount()];
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				names.add(meta.getColumnLabel(i).toLowerCase());
				types[i - 1] = javaType(meta.getColumnType(i));
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			while (rs.next()) {
				Object[] row = new Object[names.size()];
				for (int i = 0; i < row.length; i++) {
					row[i] = javaValue(rs.getObject(i + 1));
				}
				rows.add(row);
			}
			return new DataSet(names, rows, types);
		}
	}

	private static Object javaValue(Object v) {
		if (v instanceof Timestamp || v instanceof java.sql.Date) {
			return new Date(((Date) v).getTime());
		}
		if (v instanceof java.time.LocalDateTime) {
			return new Date(Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
		}
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return Long.valueOf(((Number) v).longValue());
		}
		if (v instanceof BigDecimal) {
			BigDecimal d = (BigDecimal) v;
			return d.scale() > 0 ? new BigDecimal(d.stripTrailingZeros().toPlainString()) : d;
		}
		return v;
	}
}
