/*
 * Exercises file logging end to end. Each test builds a FileLoggingConfig from a template under
 * templates/ through IlmHost. It opens a connection that writes app.log into a fresh temporary
 * directory, marks executions and logs, then reads the file back line by line to check the
 * rendered output. Configs that pass "ignore-exceptions" "false" are the strict variants: their
 * failures reach the test as exceptions. With the default, the error is kept on the returned
 * attributes instead. The IlmHost belongs to one test instance and is closed after each test, so
 * registered executions and licence-mock call counts never carry over.
 */
package cz.evtelor.mule.ilm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.LoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.exception.GenericLoggingException;
import cz.evtelor.mule.ilm.api.exception.TemplateProcessingException;
import cz.evtelor.mule.ilm.api.file.FileLoggingModuleAttributes;
import cz.evtelor.mule.ilm.api.file.SizeBasedRollingPolicy;
import cz.evtelor.mule.ilm.api.processor.LogPostProcessorParameters;
import cz.evtelor.mule.ilm.internal.component.CSVValueEscaper;
import cz.evtelor.mule.ilm.internal.component.JsonValueEscaper;
import cz.evtelor.mule.ilm.internal.component.SqlJsonValueEscaper;
import cz.evtelor.mule.ilm.internal.component.SqlValueEscaper;
import cz.evtelor.mule.ilm.internal.component.processor.JsonNullPostProcessor;
import cz.evtelor.mule.ilm.internal.component.validation.JsonValidator;
import cz.evtelor.mule.ilm.internal.config.FileLoggingConfig;
import cz.evtelor.mule.ilm.internal.context.ExecutionContext;
import cz.evtelor.mule.ilm.internal.parameter.LogParameters;
import cz.evtelor.mule.ilm.internal.provider.LoggingConnection;
import cz.evtelor.mule.ilm.internal.provider.file.FileConnectionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.message.Error;

class FileLoggingTest {

	/**
	 * JUnit Jupiter makes a new instance per test method by default, so each test gets its own
	 * host and licence mock, and verify counts start at zero.
	 */
	private final IlmHost ilm = new IlmHost();

	/**
	 * A new directory is injected per test, so app.log is absent at the start of each test.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void close() {
		ilm.close();
	}

	/**
	 * Builds a flat key/value array with the template first, then the caller's pairs. For example,
	 * config("msg.tpl", "a", "b") gives ["template-file", "templates/msg.tpl", "a", "b"]. The
	 * extra arguments must come in key/value pairs because IlmHost.map reads them two at a time.
	 */
	private FileLoggingConfig config(String template, Object... more) {
		Object[] parameters = new Object[more.length + 2];
		parameters[0] = "template-file";
		parameters[1] = "templates/" + template;
		System.arraycopy(more, 0, parameters, 2, more.length);
		return ilm.config(FileLoggingConfig.class, parameters);
	}

	/**
	 * Every connection writes app.log in the test's temp directory. Because IlmHost.map puts
	 * entries in order, a repeated "path" or "filename" pair in the extras would replace these
	 * defaults.
	 */
	private LoggingConnection<?, ?> connect(Object... more) throws Exception {
		Object[] parameters = new Object[more.length + 4];
		parameters[0] = "path";
		parameters[1] = dir.toString();
		parameters[2] = "filename";
		parameters[3] = "app.log";
		System.arraycopy(more, 0, parameters, 4, more.length);
		return ilm.create(FileConnectionProvider.class, parameters).connect();
	}

	private List<String> lines(String file) throws Exception {
		return Files.readAllLines(dir.resolve(file));
	}

	@Test
	void logsTemplatedMessageToFile() throws Exception {
		FileLoggingConfig config = config("plain.tpl", "application-name", "shop");

		FileLoggingModuleAttributes attributes = (FileLoggingModuleAttributes) ilm.send(config, connect(), "e1", "hello");

		// The template renders exactly one line for one log call. The written length is compared
		// with that line read back without its terminator.
		assertEquals(List.of("INFO|start|hello|joe|shop|e1|normal|ilm-test|4.1.1"), lines("app.log"));
		assertEquals(dir.resolve("app.log"), attributes.getFilename());
		assertEquals(lines("app.log").get(0).length(), attributes.getWrittenLength());
		// The licence check runs once per log call, whether or not the test looks at the output.
		verify(ilm.licence, times(1)).handleLicense();
	}

	@Test
	void rollsFilesOverAtSizeLimit() throws Exception {
		// A 25-character size limit with two backups. Each "message-N" line is nine characters
		// plus a terminator, so two lines fit in a file and a third triggers a roll. After seven
		// messages, 1 and 2 have been pushed past the second backup and dropped.
		SizeBasedRollingPolicy policy = ilm.create(SizeBasedRollingPolicy.class, "filename-pattern", "app.%i.log",
				"max-file-size", "25", "max-backup-count", "2");
		FileLoggingConfig config = config("msg.tpl");
		LoggingConnection<?, ?> connection = connect("rolling-policy", policy);

		for (int i = 1; i <= 7; i++) {
			ilm.send(config, connection, "r" + i, "message-" + i);
		}

		assertEquals(List.of("message-7"), lines("app.log"));
		assertEquals(List.of("message-5", "message-6"), lines("app.1.log"));
		assertEquals(List.of("message-3", "message-4"), lines("app.2.log"));
		assertFalse(Files.exists(dir.resolve("app.3.log")));
		// The same connection, used with a strict config: a 30-character message cannot fit under
		// the 25 limit even in an empty file. The failure surfaces as a GenericLoggingException
		// whose cause carries ILM_CON_002.
		FileLoggingConfig strict = config("msg.tpl", "ignore-exceptions", "false");
		GenericLoggingException tooLong = assertThrows(GenericLoggingException.class,
				() -> ilm.send(strict, connection, "r8", "a message longer than the file"));
		assertEquals(LoggingErrorCode.ILM_CON_002, ((GenericLoggingException) tooLong.getCause()).getErrorCode());
	}

	@Test
	void marksFeedDurationsAndTimestamps() throws Exception {
		FileLoggingConfig config = config("marks.tpl");
		LoggingConnection<?, ?> connection = connect();
		// The 20 ms sleeps keep start, offset and end apart, so the offset duration checked below
		// is at least 20 and below the total.
		ilm.support.markBeginning(config, "m1", null, null);
		Thread.sleep(20);
		ilm.support.markOffset(config, "m1", "o1", null, null);
		Thread.sleep(20);
		ilm.support.markEnd(config, "m1", null, null);

		LoggingModuleAttributes attributes = ilm.log.log(config, connection, ilm.parameters("x"), "m1", null,
				IlmHost.correlation("m1"), null);

		// The marks template renders total duration, offset duration, start timestamp and end
		// timestamp in that order, separated by pipes.
		String[] values = lines("app.log").get(0).split("\\|");
		long start = Long.parseLong(values[2]);
		long end = Long.parseLong(values[3]);
		assertEquals(end - start, Long.parseLong(values[0]));
		assertTrue(Long.parseLong(values[1]) >= 20 && Long.parseLong(values[1]) < Long.parseLong(values[0]));
		// The support operation hands back the very attributes object the last log call returned
		// for that execution id.
		assertSame(attributes, ilm.support.getLastLogAttributes(config, "m1", null, null));
		FileLoggingConfig strict = config("marks.tpl", "ignore-exceptions", "false");
		// Only the strict config lets the rejection of the offset name " End " reach the caller as
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ilm.support.markOffset(strict, "m1", " End ", null, null));
	}

	@Test
	void escapesValidatesAndPostProcessesByClassName() throws Exception {
		// The post-processor, escaper and validator are all named by class and created by the
		// module. Turning off fail-on-missing-properties lets the absent user render instead of
		// failing.
		LogPostProcessorParameters nulls = ilm.create(LogPostProcessorParameters.class, "class",
				JsonNullPostProcessor.class.getName(), "log-post-processor-parameters", List.of());
		FileLoggingConfig config = config("json.tpl", "escape-values", "true", "escaper-class", JsonValueEscaper.class.getName(),
				"validate-payload", "true", "payload-validator-class", JsonValidator.class.getName(),
				"log-post-processors", List.of(nulls), "fail-on-missing-properties", "false");
		LoggingConnection<?, ?> connection = connect();

		ilm.support.markBeginning(config, "j1", null, null);
		// There is no user parameter here, and the message holds quotes. The expected JSON has the
		// quotes backslash-escaped and the user rendered as a JSON null.
		LogParameters noUser = ilm.create(LogParameters.class, "level", "INFO", "logger-point", "p", "log-message", "say \"hi\"");
		ilm.log.log(config, connection, noUser, "j1", null, IlmHost.correlation("j1"), null);

		assertEquals(List.of("{\"message\":\"say \\\"hi\\\"\",\"user\":null}"), lines("app.log"));
		// The other escapers are checked directly: CSV quotes a value containing a comma, SQL
		// doubles the apostrophe, and the SQL-JSON escaper does both.
		assertEquals("\"a,b\"", new CSVValueEscaper().escape("a,b"));
		assertEquals("it''s", new SqlValueEscaper().escape("it's"));
		assertEquals("{\\\"it''s\\\"}", new SqlJsonValueEscaper().escape("{\"it's\"}"));
	}

	@Test
	void invalidPayloadIsRefused() throws Exception {
		FileLoggingConfig config = config("msg.tpl", "validate-payload", "true", "payload-validator-class",
				JsonValidator.class.getName(), "ignore-exceptions", "false");

		GenericLoggingException e = assertThrows(GenericLoggingException.class, () -> ilm.send(config, connect(), "v1", "{not json"));

		assertEquals(LoggingErrorCode.ILM_VAL_002, e.getErrorCode());
		// Passes when app.log either was never created or is empty, since the refused payload must
		// not be written.
		assertFalse(Files.exists(dir.resolve("app.log")) && !lines("app.log").isEmpty());
		// Trailing text after a complete object, and the empty string, both fail validation.
		assertFalse(new JsonValidator().isValid("{} x"));
		assertFalse(new JsonValidator().isValid(""));
	}

	@Test
	void disabledConnectionsSendNothing() throws Exception {
		FileLoggingConfig config = config("msg.tpl");
		LoggingModuleAttributes disabled = (LoggingModuleAttributes) ilm.send(config, connect("disabled", "true"), "d1", "x");
		// The system property disables logging globally. It is cleared in finally so that later
		// tests in the same JVM log normally even if this send throws.
		System.setProperty("ilm.logging.disabled", "true");
		try {
			ilm.send(config, connect(), "d2", "y");
		} finally {
			System.clearProperty("ilm.logging.disabled");
		}

		assertEquals(0, disabled.getWrittenLength());
		assertFalse(Files.exists(dir.resolve("app.log")));
		// The licence is still handled on both calls, even though neither wrote anything.
		verify(ilm.licence, times(2)).handleLicense();
	}

	@Test
	void missingPlaceholderFailsOrIsReplaced() throws Exception {
		FileLoggingConfig strict = config("tpl001.tpl", "ignore-exceptions", "false");
		FileLoggingConfig lax = config("tpl001.tpl", "fail-on-missing-properties", "false", "replace-if-missing-with", "-");
		LoggingConnection<?, ?> connection = connect();

		GenericLoggingException e = assertThrows(GenericLoggingException.class, () -> ilm.send(strict, connection, "p1", "x"));
		// The lax config writes the replacement "-" where the strict one failed with ILM_TPL_001,
		// so the file holds only the lax line.
		ilm.send(lax, connection, "p2", "x");

		assertEquals(LoggingErrorCode.ILM_TPL_001, e.getErrorCode());
		assertEquals(List.of("-"), lines("app.log"));
	}

	@Test
	void laxTimestampsWithoutMarksAreReplaced() throws Exception {
		FileLoggingConfig lax = config("marks.tpl", "fail-on-missing-properties", "false", "fail-on-missing-duration", "false",
				"replace-if-missing-with", "-", "replace-if-missing-duration-with", "-", "ignore-exceptions", "false");
		LoggingConnection<?, ?> connection = connect();
		// This execution is registered without mark-start, so it has no start timestamp; all four
		// mark values fall back to "-".
		ExecutionContext unstarted = new ExecutionContext(lax.getConfigName());
		unstarted.setId("t1");
		lax.addExecution(unstarted);

		ilm.log.log(lax, connection, ilm.parameters("x"), "t1", null, IlmHost.correlation("t1"), null);
		// send calls mark-start first, so only the start timestamp renders as digits; the end and
		// both durations are still replaced.
		ilm.send(lax, connection, "t2", "x");

		assertEquals("-|-|-|-", lines("app.log").get(0));
		assertTrue(lines("app.log").get(1).matches("-\\|-\\|\\d+\\|-"));
	}

	@Test
	void markStartAgainReplacesTheExecution() {
		FileLoggingConfig config = config("msg.tpl");
		ilm.support.markBeginning(config, "s1", null, null);
		ExecutionContext first = config.getExecution("s1");

		// A second mark-start for the same id puts a new ExecutionContext in place of the first
		// one instead of reusing it.
		ilm.support.markBeginning(config, "s1", null, null);

		assertNotSame(first, config.getExecution("s1"));
	}

	@Test
	void templateErrorsAreReported() throws Exception {
		LoggingConnection<?, ?> connection = connect();
		// Each template is paired with the error code its rendering must raise; the code is
		// compared by enum name. Each template name also serves as the execution id.
		String[][] cases = { { "tpl006.tpl", "ILM_TPL_006" }, { "tpl007.tpl", "ILM_TPL_007" }, { "tpl008.tpl", "ILM_TPL_008" } };
		for (String[] c : cases) {
			FileLoggingConfig config = config(c[0], "ignore-exceptions", "false");
			ilm.support.markBeginning(config, c[0], null, null);
			ilm.support.markEnd(config, c[0], null, null);
			TemplateProcessingException e = assertThrows(TemplateProcessingException.class,
					() -> ilm.log.log(config, connection, ilm.parameters("x"), c[0], null, IlmHost.correlation(c[0]), null));
			assertEquals(c[1], e.getErrorCode().name());
		}
	}

	@Test
	void logWithoutMarkStartFailsOrIsKeptOnAttributes() throws Exception {
		FileLoggingConfig strict = config("msg.tpl", "ignore-exceptions", "false");
		FileLoggingConfig ignoring = config("msg.tpl");
		LoggingConnection<?, ?> connection = connect();

		// No mark-start was done for "none". The strict config throws ILM_TPL_004, while the
		// default config returns attributes that hold the exception and its code in the error
		// message.
		TemplateProcessingException e = assertThrows(TemplateProcessingException.class,
				() -> ilm.log.log(strict, connection, ilm.parameters("x"), "none", null, IlmHost.correlation("none"), null));
		LoggingModuleAttributes attributes = ilm.log.log(ignoring, connection, ilm.parameters("x"), "none", null,
				IlmHost.correlation("none"), null);

		assertEquals(LoggingErrorCode.ILM_TPL_004, e.getErrorCode());
		assertInstanceOf(TemplateProcessingException.class, attributes.getException());
		assertTrue(attributes.getErrorMessage().contains("ILM_TPL_004"));
	}

	@Test
	void errorPlaceholdersAndStackTraceLimit() throws Exception {
		// The mocked Error has a description and a cause that wraps a root exception. The error
		// template renders description, cause class, root class, root message, then the stack
		// trace cut to two lines.
		FileLoggingConfig config = config("error.tpl", "stack-trace-limit", "2");
		IllegalStateException root = new IllegalStateException("disk full");
		Error error = mock(Error.class);
		when(error.getDescription()).thenReturn("write failed");
		when(error.getCause()).thenReturn(new RuntimeException("wrapped", root));
		LoggingConnection<?, ?> connection = connect();

		ilm.support.markBeginning(config, "x1", null, null);
		ilm.sendError(config, connection, "x1", error);

		// The stack trace spans several file lines, so the lines are rejoined with newlines before
		// splitting on the pipe separators.
		String[] values = String.join("\n", lines("app.log")).split("\\|");
		assertEquals(List.of("write failed", RuntimeException.class.getName(), IllegalStateException.class.getName(), "disk full"),
				List.of(values).subList(0, 4));
		assertEquals(2, values[4].split("\n").length);
	}
}
