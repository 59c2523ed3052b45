/*
 * Checks that Logging writes a default trace properties file, that Trace output reaches the set
 * file only after start with the configured format and stack traces, and that start with a missing
 * properties file leaves tracing off. The shared Logging is stopped after every test.
 */
package com.valtarex.vsi.debug;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.debug.Trace;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

	@TempDir
	Path dir;

	private final Logging logging = new Logging();

	@AfterEach
	void stop() {
		logging.stop();
	}

	@Test
	void enableTraceWritesDefaultsAndStartLogsToTheFile() throws Exception {
		String props = dir.resolve("trace.properties").toString();
		Path log = dir.resolve("vsi.log");
		logging.enableTrace(props, true);

		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(props)) {
			p.load(in);
		}
		assertEquals("false", p.getProperty("LogToConsole"));
		for (String key : new String[] { "LogToFile", "AppendLogFile", "LogInfo", "LogError", "LogStack" }) {
			assertEquals("true", p.getProperty(key), key);
		}
		assertEquals("45", p.getProperty("ContextWidth"));
		assertEquals("DATE TIME CONTEXT", p.getProperty("OutputFields"));

		// Logged before start, so it must not appear in the file.
		Trace.logInfo("Test", "before start");
		logging.setLoggingOutFile(log.toString());
		logging.start(props);
		assertTrue(logging.isRunning());
		Trace.logInfo("Test", "after start");
		Trace.logError("Test", "failed", new IllegalStateException("boom"));

		String text = Files.readString(log);
		assertFalse(text.contains("before start"));
		// ContextWidth 45 pads "Test" with 41 spaces to 45 characters, then the field separator
		// adds one more space before the message.
		assertTrue(text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Test {41} after start.*"), text);
		assertTrue(text.contains("java.lang.IllegalStateException: boom"));
		assertTrue(text.contains("at com.valtarex.vsi.debug.LoggingTest"), "LogStack prints the stack");

		logging.stop();
		assertFalse(logging.isRunning());
	}

	@Test
	void startWithoutPropertiesFileLeavesTracingOff() {
		logging.setLoggingOutFile(dir.resolve("vsi.log").toString());
		// With no properties file, start neither enables tracing nor creates the log file.
		logging.start(dir.resolve("missing.properties").toString());
		assertFalse(logging.isRunning());
		assertFalse(Files.exists(dir.resolve("vsi.log")));
	}
}
