/*
 * Runs the extraction loop through Runner.main on a background thread, against an instance whose
 * state lives in a per-test temp folder. archive() has the instance archive logs and returns each
 * log's first SCN and file; start() writes the stored SCN and a properties file. Tests then poll
 * until sleeping() sees the loop resting between passes. They check the folder each pass creates
 * under dict_dir, named from the stored SCN plus one and the SCN file's new value. stop() ends the
 * thread through a stop file and an interrupt.
 */
package BrameLia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Runner.main against the Oracle instance stand-in in stubs/. */
class ExtractorTest {

	/**
	 * Matches the instance's log query; every statement, including this one, advances the SCN by
	 * one.
	 */
	static final String LOGS = "SELECT FIRST_CHANGE#, SEQUENCE#, NAME, NEXT_CHANGE# FROM V$ARCHIVED_LOG";

	/** One properties folder for the class: logback takes log.path once per JVM. */
	@TempDir
	static Path work;
	Path dict;
	Path scnFile;

	@BeforeEach
	void instance(@TempDir Path dir) throws Exception {
		// A new instance folder per test, so SCNs restart at standin.scn, or 1000 if unset.
		System.setProperty("standin.dir", dir.resolve("instance").toString());
		System.setProperty("standin.user", "sys");
		System.setProperty("standin.password", "pw");
		dict = Files.createDirectories(dir.resolve("shared"));
		scnFile = Files.createDirectories(dict.resolve("scn")).resolve("scnFile.txt");
	}

	@AfterEach
	void plainInstance() {
		// Cleared so later tests get the default start SCN and an unbounded log list.
		System.clearProperty("standin.scn");
		System.clearProperty("standin.slots");
	}

	/** Archives that many logs and returns the instance's FIRST_CHANGE# and NAME of each. */
	private List<String[]> archive(int logs) throws Exception {
		List<String[]> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:ORCL", "sys", "pw");
				Statement st = c.createStatement()) {
			for (int i = 0; i < logs; i++) {
				// From SCN 1000 this gives logs spanning 1000–1002, 1002–1004 and 1004–1006: the
				// query and the switch each take one SCN.
				st.executeQuery(LOGS);
				st.executeQuery("alter system archive log current");
			}
			ResultSet rs = st.executeQuery(LOGS);
			while (rs.next()) rows.add(new String[] {rs.getString("first_change#"), rs.getString("name")});
		}
		return rows;
	}

	/** Stores the SCN and starts the extraction as a user does, on a thread the test stops. */
	private Thread start(String storedScn) throws Exception {
		// The pass starts at this SCN plus one, as the folder names below show.
		Files.write(scnFile, storedScn.getBytes());
		Properties p = new Properties();
		p.setProperty("dict_dir", dict.toString());
		p.setProperty("interval", "1");
		p.setProperty("jdbc_driver", "oracle.jdbc.driver.OracleDriver");
		p.setProperty("sys_user", "sys as sysdba");
		p.setProperty("sys_pass", "pw");
		p.setProperty("db_url", "jdbc:oracle:thin:@localhost:1521:ORCL");
		p.setProperty("user", System.getProperty("user.name"));
		// Kept in the static work folder, so the log written under work/logs stays valid across
		// tests.
		Path props = work.resolve(".config-extractor-ORCL-properties");
		try (FileWriter w = new FileWriter(props.toFile())) {
			p.store(w, null);
		}
		// One argument, a properties file, runs the loop, which blocks, so it gets its own thread.
		Thread t = new Thread(() -> Runner.main(new String[] {props.toString()}));
		t.start();
		return t;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails after 1500 tries, about 30 seconds.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 1500, "timed out");
			Thread.sleep(20);
		}
	}

	/** True while the loop sleeps between passes. */
	private static boolean sleeping(Thread t) {
		// Skips frames in Thread itself, such as sleep and getStackTrace; the first other frame
		// must be launcher, in a timed wait.
		for (StackTraceElement f : t.getStackTrace())
			if (!f.getClassName().equals(Thread.class.getName()))
				return f.getMethodName().equals("launcher") && t.getState() == Thread.State.TIMED_WAITING;
		// An ended thread has no frames.
		return false;
	}

	private static void stop(Thread t) throws Exception {
		Path stopFile = work.resolve("extractor.stop");
		Files.createFile(stopFile);
		// The stop file ends the loop; the interrupt wakes it from its sleep so it sees the file
		// at once.
		t.interrupt();
		t.join(30000);
		// Deleted because work is shared, or the next test's loop would stop at once.
		Files.delete(stopFile);
		assertFalse(t.isAlive());
	}

	/**
	 * Wraps IOException so scn() can be used inside await's lambdas.
	 */
	private String scn() {
		try {
			return new String(Files.readAllBytes(scnFile));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Set<String> list(Path dir) throws Exception {
		try (Stream<Path> s = Files.list(dir)) {
			// Sorted names let sets compare regardless of listing order.
			return s.map(f -> f.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void passCopiesFromTheLogHoldingTheNextScnThenOnlyNewLogs() throws Exception {
		List<String[]> logs = archive(3);
		Files.delete(Path.of(logs.get(2)[1])); // a later log without a name is passed over
		String stored = logs.get(1)[0];
		Thread t = start(stored);
		await(() -> sleeping(t));
		String last = scn();
		// With logs from SCN 1000, stored is 1002, so the folder is extractor-1003_ followed by
		// the new SCN.
		Path folder = dict.resolve("extractor-" + (Integer.parseInt(stored) + 1) + "_" + last);
		// Log 2 (1002–1004) holds SCN 1003; log 3 has no file; 4.arc is the log the pass's own
		// switch archives.
		assertEquals(new TreeSet<>(List.of("2.arc", "4.arc", "dictionary.ora")), list(folder));
		// The copy must match the archived file byte for byte.
		assertArrayEquals(Files.readAllBytes(Path.of(logs.get(1)[1])), Files.readAllBytes(folder.resolve("2.arc")));
		assertEquals(PosixFilePermissions.fromString("rwxrw----"), Files.getPosixFilePermissions(folder.resolve("2.arc")));
		assertTrue(Files.size(work.resolve("logs").resolve("extractor.log")) > 0);

		t.interrupt(); // wakes the loop for a second pass
		// The SCN file changes when the second pass ends.
		await(() -> !scn().equals(last));
		await(() -> sleeping(t));
		stop(t);
		Path second = dict.resolve("extractor-" + (Integer.parseInt(last) + 1) + "_" + scn());
		// The second pass copies only the log archived since the first.
		assertEquals(new TreeSet<>(List.of("5.arc", "dictionary.ora")), list(second));
	}

	@Test
	void scnsBeyondTheIntRangeAndReusedLogRecordsAreCopiedInScnOrder() throws Exception {
		// Starts beyond the int range, so SCNs must be handled as long values.
		System.setProperty("standin.scn", "5000000000");
		System.setProperty("standin.slots", "3"); // the pass's switch puts log 4 in log 1's slot, listed first
		String stored = archive(3).get(1)[0];
		Thread t = start(stored);
		await(() -> sleeping(t));
		stop(t);
		Path folder = dict.resolve("extractor-" + (Long.parseLong(stored) + 1) + "_" + scn());
		// Logs 2 to 4 are all copied, though log 4 is listed ahead of logs 2 and 3.
		assertEquals(new TreeSet<>(List.of("2.arc", "3.arc", "4.arc", "dictionary.ora")), list(folder));
	}

	@Test
	void noLogHoldingTheScnCopiesNothingAndLogsWithoutNameArePassedOver() throws Exception {
		List<String[]> logs = archive(3);
		Files.delete(Path.of(logs.get(1)[1])); // only this log holds the next SCN, and it is gone
		Thread t = start(logs.get(1)[0]);
		await(() -> sleeping(t));
		stop(t);
		// No extractor folder is created, only the scn folder.
		assertEquals(Set.of("scn"), list(dict));
		// The stored SCN stays put, so a later pass retries from the same point.
		assertEquals(logs.get(1)[0], scn());
	}
}
