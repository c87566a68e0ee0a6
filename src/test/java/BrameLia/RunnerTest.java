/*
 * Checks that Runner.main, given no arguments or three, prints one message for each and returns.
 */
package BrameLia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RunnerTest {

	@Test
	void wrongArgumentCountsPrintTheirMessage() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Runner.main(new String[0]);
			// No arguments print the file question; three print the argument-count message.
			Runner.main(new String[] {"a", "b", "c"});
		} finally {
			System.setOut(old);
		}
		String nl = System.lineSeparator();
		assertEquals("Was an existing file argument passed?" + nl + "Incorrect number of arguments" + nl, out.toString());
	}
}
