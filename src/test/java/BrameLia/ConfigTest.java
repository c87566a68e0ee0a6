/*
 * Runs Runner.main's interactive setup by feeding scripted answers through System.in and capturing
 * System.out, then reads back the properties file and SCN file it writes. instance() points each
 * test's JDBC logins at a fresh instance folder. Tests that need the database's OS user first
 * start a process named ora_pmon_SETUPTEST. Tests that need an SCN write a backup agent log at a
 * fixed system path, so they skip wherever such a log already exists. Successive setup calls in
 * one test share the work folder, so a later call finds the earlier properties.
 */
package BrameLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Answers setup's prompts through System.in, against the Oracle instance stand-in in stubs/. */
class ConfigTest {

	/**
	 * Passed to Runner.main, and expected in the process name setup looks for, the properties file
	 * name and db_url.
	 */
	static final String SID = "SETUPTEST";
	/**
	 * A fixed host path, not under the temp folder; tests create and delete it themselves.
	 */
	static final Path AGENT_LOG = Path.of("/var/log/commvault/Log_Files/ClOraAgent.log");

	@TempDir
	Path dir;
	/**
	 * Where setup is expected to write its answers:
	 * work/extractor/.config-extractor-SETUPTEST-properties.
	 */
	Path propsFile;
	/**
	 * Destroyed after each test so its sleep 600 does not outlive the test.
	 */
	Process pmon;

	@BeforeEach
	void instance() {
		// Logins succeed only as sys with password pw; the instance state lives under this test's
		// temp folder.
		System.setProperty("standin.dir", dir.resolve("instance").toString());
		System.setProperty("standin.user", "sys");
		System.setProperty("standin.password", "pw");
		propsFile = dir.resolve("work").resolve("extractor").resolve(".config-extractor-" + SID + "-properties");
	}

	@AfterEach
	void stopPmon() {
		if (pmon != null) pmon.destroy();
	}

	/** Starts the process setup takes the database's OS user from. */
	private void startPmon() throws Exception {
		// exec -a replaces bash with sleep under the name ora_pmon_SETUPTEST, keeping the same
		// pid, so pmon.pid() names the renamed process.
		pmon = new ProcessBuilder("bash", "-c", "exec -a ora_pmon_" + SID + " sleep 600").start();
		// Polls the kernel's command line until the rename has happened, since bash runs briefly
		// under its own name first.
		Path cmdline = Path.of("/proc/" + pmon.pid() + "/cmdline");
		while (!new String(Files.readAllBytes(cmdline)).startsWith("ora_pmon_")) Thread.sleep(10);
	}

	private String setup(String answers) {
		// Answers are read in order, one line per prompt.
		System.setIn(new ByteArrayInputStream(answers.getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush puts all output into the buffer before it is read; finally restores System.out
		// even if setup throws.
		System.setOut(new PrintStream(out, true));
		try {
			// Two arguments, the work folder and a SID, run setup.
			Runner.main(new String[] {dir.resolve("work").toString(), SID});
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	private Properties props() throws Exception {
		Properties p = new Properties();
		try (FileReader r = new FileReader(propsFile.toFile())) {
			p.load(r);
		}
		return p;
	}

	@Test
	void firstSetupAsksAgainUntilValidAndWritesEveryProperty() throws Exception {
		assumeFalse(Files.exists(AGENT_LOG), "a real backup agent log is present");
		Path dict = Files.createDirectory(dir.resolve("shared"));
		// A relative answer checks that setup stores it resolved against the working directory, as
		// the expected dict_dir shows.
		Path relative = Path.of("").toAbsolutePath().relativize(dict);
		startPmon();
		Path created = AGENT_LOG.getParent().getParent();
		// Records whether the test creates the folder two levels up, so cleanup removes only what
		// it made.
		boolean ownFolder = !Files.exists(created);
		Files.createDirectories(AGENT_LOG.getParent());
		// Two lines carry nextChange; setup must keep the last one, 1717.
		Files.write(AGENT_LOG, "a nextChange=[1500] b\nc nextChange=[1717] d\ne\n".getBytes());
		String out;
		try {
			// missing is rejected as a directory, then the relative path is accepted; ten is
			// rejected as a number, then 10; sys with wrong fails the login, and the final sys and
			// pw are the stored credentials.
			out = setup(dir.resolve("missing") + "\n" + relative + "\nten\n10\nsys\nwrong\n\nsys\npw\n");
		} finally {
			// Removed even on failure, so later tests are not skipped by their assumeFalse.
			Files.delete(AGENT_LOG);
			if (ownFolder) {
				Files.delete(AGENT_LOG.getParent());
				Files.delete(created);
			}
		}
		assertTrue(out.contains("Directory is invalid") && out.contains("Incorrect numerical value"), out);
		assertTrue(out.endsWith("Setup is complete" + System.lineSeparator()), out);
		// sys_user gains " as sysdba"; user is this JVM's user because the ora_pmon_ process runs
		// as that user.
		assertEquals(Map.of("dict_dir", Path.of("").toAbsolutePath().resolve(relative).toString(), "interval", "10", "jdbc_driver", "oracle.jdbc.driver.OracleDriver",
				"sys_user", "sys as sysdba", "sys_pass", "pw", "db_url", "jdbc:oracle:thin:@localhost:1521:" + SID,
				"user", System.getProperty("user.name")), props());
		assertEquals("1717", new String(Files.readAllBytes(dict.resolve("scn").resolve("scnFile.txt"))));
	}

	@Test
	void setupAgainAsksOnlyTheIntervalAndKeepsTheScnFile() throws Exception {
		// An SCN file and properties from an earlier setup; setup must keep the SCN file and ask
		// only the interval.
		Path scnFile = Files.createDirectories(dir.resolve("shared").resolve("scn")).resolve("scnFile.txt");
		Files.write(scnFile, "42".getBytes());
		Properties p = new Properties();
		p.setProperty("dict_dir", dir.resolve("shared").toString());
		p.setProperty("interval", "5");
		p.setProperty("sys_user", "sys as sysdba");
		Files.createDirectories(propsFile.getParent());
		try (FileWriter w = new FileWriter(propsFile.toFile())) {
			p.store(w, null);
		}

		// x is rejected with the current value 5 shown in brackets; the blank answer keeps 5,
		// leaving the file unchanged.
		String out = setup("x\n\n");
		assertEquals(p, props());
		assertTrue(out.contains("[5] Incorrect numerical value") && out.contains("Setup is complete"), out);
		// 7 replaces the interval while every other property stays.
		setup("7\n");
		p.setProperty("interval", "7");
		assertEquals(p, props());
		assertEquals("42", new String(Files.readAllBytes(scnFile)));
	}

	@Test
	void setupTellsWhatTheHostLacks() throws Exception {
		assumeFalse(Files.exists(AGENT_LOG), "a real backup agent log is present");
		// Answers for directory, interval, user and password, reused for both runs.
		String answers = Files.createDirectory(dir.resolve("shared")) + "\n10\nsys\npw\n";
		// With no ora_pmon_ process, setup reports that it cannot find the database's OS user.
		assertTrue(setup(answers).contains("Could not get system user running database"));
		startPmon();
		// With the process running but no agent log, setup names the log path it could not read.
		assertTrue(setup(answers).contains("Could not get scn from " + AGENT_LOG));
	}
}
