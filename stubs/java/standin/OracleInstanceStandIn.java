/*
 * Stand-in for an Oracle instance, for tests and tries here only: never in the shipped jar.
 * A JDBC driver for jdbc:oracle:thin: URLs, asked only after the real driver has failed to reach
 * a listener, and only when the system property standin.dir names the instance folder. That folder
 * holds the instance's state (current SCN, archived logs, directory objects), so separate JVMs
 * see the same instance. Logins take the user standin.user (with or without " as sysdba") and the
 * password standin.password. Each statement advances the SCN by one, from standin.scn (1000 if
 * unset). Like a control file, it keeps archived log records in a ring of standin.slots slots
 * (unbounded if unset) and lists them in slot order, so a new log reuses the oldest slot. It runs
 * the few statements the program sends: the log switch, the V$ARCHIVED_LOG query (with or without
 * ORDER BY one of its number columns), create directory and the LogMiner dictionary build;
 * anything else is ORA-00900.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleInstanceStandIn implements Driver {

	static {
		try {
			DriverManager.registerDriver(new OracleInstanceStandIn());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final String START_SCN = "1000";
	private static final List<String> LOG_COLUMNS = Arrays.asList("FIRST_CHANGE#", "SEQUENCE#", "NAME", "NEXT_CHANGE#");
	private static final Pattern LOGS = Pattern.compile(
			"(?i)" + Pattern.quote("SELECT " + String.join(", ", LOG_COLUMNS) + " FROM V$ARCHIVED_LOG") + "(?: ORDER BY (\\w+#?))?");
	private static final Pattern DIRECTORY = Pattern.compile("(?is)create\\s+or\\s+replace\\s+directory\\s+(\\w+)\\s+as\\s+'((?:[^']|'')*)'");
	private static final Pattern BUILD = Pattern.compile(
			"(?is)begin\\s+dbms_logmnr_d\\.build\\(\\s*'([^']+)'\\s*,\\s*'(\\w+)'\\s*,\\s*dbms_logmnr_d\\.store_in_flat_file\\s*\\)\\s*;\\s*end\\s*;");

	private interface Call {
		Object call(Object[] args) throws SQLException;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:oracle:thin:");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		String home = System.getProperty("standin.dir");
		if (home == null || !acceptsURL(url)) return null;
		String user = info.getProperty("user", "").replaceFirst("(?i)\\s+as\\s+sysdba$", "");
		if (!user.equals(System.getProperty("standin.user"))
				|| !info.getProperty("password", "").equals(System.getProperty("standin.password")))
			throw new SQLException("ORA-01017: invalid username/password; logon denied");
		Path dir = Paths.get(home);
		String sid = url.substring(url.lastIndexOf(':') + 1);
		return proxy(Connection.class, Map.of(
				"createStatement", a -> proxy(Statement.class, Map.of(
						"executeQuery", q -> resultSet(run(dir, sid, (String) q[0])),
						"close", q -> null)),
				"prepareCall", a -> proxy(CallableStatement.class, Map.of(
						"execute", q -> run(dir, sid, (String) a[0]) == null,
						"close", q -> null)),
				"close", a -> null));
	}

	/** Runs one statement against the instance state and returns its rows, or an empty list. */
	static synchronized List<Object[]> run(Path home, String sid, String sql) throws SQLException {
		try {
			Properties state = new Properties();
			Path statePath = home.resolve("instance.properties");
			Files.createDirectories(home);
			if (Files.exists(statePath)) try (Reader r = Files.newBufferedReader(statePath)) {
				state.load(r);
			}
			String start = System.getProperty("standin.scn", START_SCN);
			long scn = Long.parseLong(state.getProperty("scn", start)) + 1;
			int seq = Integer.parseInt(state.getProperty("seq", "0"));
			Path redo = home.resolve("redo.txt");
			List<Object[]> rows = new ArrayList<>();
			Path arc = null;
			Matcher m;
			String s = sql.trim();
			if (s.equalsIgnoreCase("alter system archive log current")) {
				// The new log starts where the previous one ended.
				String first = seq == 0 ? start : state.getProperty("log." + seq).split(",")[1];
				seq++;
				arc = home.resolve("arch").resolve("1_" + seq + ".arc");
				Files.createDirectories(arc.getParent());
				state.setProperty("log." + seq, first + "," + scn + "," + arc.toAbsolutePath());
				state.setProperty("seq", Integer.toString(seq));
			} else if ((m = LOGS.matcher(s.replaceAll("\\s+", " "))).matches()) {
				int slots = Integer.getInteger("standin.slots", Integer.MAX_VALUE);
				for (int slot = 0; slot < Math.min(seq, slots); slot++) {
					int i = slot + 1 + (seq - 1 - slot) / slots * slots; // the newest log in this slot
					String[] log = state.getProperty("log." + i).split(",", 3);
					rows.add(new Object[] {Long.parseLong(log[0]), i, Files.exists(Paths.get(log[2])) ? log[2] : null, Long.parseLong(log[1])});
				}
				if (m.group(1) != null) {
					int col = LOG_COLUMNS.indexOf(m.group(1).toUpperCase());
					if (col < 0) throw new SQLException("ORA-00904: \"" + m.group(1) + "\": invalid identifier");
					rows.sort(Comparator.comparingLong(r -> ((Number) r[col]).longValue()));
				}
			} else if ((m = DIRECTORY.matcher(s)).matches()) {
				state.setProperty("dir." + m.group(1).toUpperCase(), m.group(2).replace("''", "'"));
			} else if ((m = BUILD.matcher(s)).matches()) {
				String folder = state.getProperty("dir." + m.group(2).toUpperCase());
				if (folder == null || !Files.isDirectory(Paths.get(folder)))
					throw new SQLException("ORA-29280: invalid directory path");
				Files.write(Paths.get(folder, m.group(1)), ("LogMiner dictionary of " + sid + " at SCN " + scn + "\n").getBytes(StandardCharsets.UTF_8));
			} else {
				throw new SQLException("ORA-00900: invalid SQL statement");
			}
			Files.write(redo, (sql + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			if (arc != null) Files.move(redo, arc);
			state.setProperty("scn", Long.toString(scn));
			try (Writer w = Files.newBufferedWriter(statePath)) {
				state.store(w, "Oracle instance stand-in");
			}
			return rows;
		} catch (IOException e) {
			throw new SQLException("ORA-01114: IO error: " + e.getMessage(), e);
		}
	}

	/** A scrollable result over the V$ARCHIVED_LOG columns; isAfterLast is false when empty. */
	private static ResultSet resultSet(List<Object[]> rows) {
		int[] pos = {0};
		Call value = a -> {
			int col = LOG_COLUMNS.indexOf(((String) a[0]).toUpperCase());
			if (col < 0) throw new SQLException("ORA-00904: \"" + a[0] + "\": invalid identifier");
			if (pos[0] < 1 || pos[0] > rows.size()) throw new SQLException("Exhausted ResultSet");
			return rows.get(pos[0] - 1)[col];
		};
		Call number = a -> {
			Object v = value.call(a);
			return v == null ? 0L : ((Number) v).longValue();
		};
		return proxy(ResultSet.class, Map.of(
				"next", a -> {
					pos[0] = Math.min(pos[0] + 1, rows.size() + 1);
					return pos[0] <= rows.size();
				},
				"isAfterLast", a -> !rows.isEmpty() && pos[0] > rows.size(),
				"getInt", a -> {
					long n = (Long) number.call(a);
					if (n != (int) n) throw new SQLException("Numeric Overflow");
					return (int) n;
				},
				"getLong", number,
				"getString", a -> {
					Object v = value.call(a);
					return v == null ? null : v.toString();
				},
				"close", a -> null));
	}

	private static <T> T proxy(Class<T> type, Map<String, Call> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			Call call = calls.get(method.getName());
			if (call != null) return call.call(args);
			if (method.getDeclaringClass() == Object.class)
				return method.getName().equals("equals") ? self == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getSimpleName() + " stand-in";
			throw new SQLFeatureNotSupportedException(method.getName() + " is not in the Oracle instance stand-in");
		}));
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
