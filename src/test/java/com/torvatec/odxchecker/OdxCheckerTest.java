/*
 * Runs OdxChecker from the command line end to end. runMain captures what main prints to
 * System.out, pdx builds a ZIP archive from name/content pairs, and rules writes one <id>.xpath
 * file per id/expression pair, both inside the temporary folder. The tests cover the usage text,
 * the -version flag, the XML violation report, the exceptions that execute throws on bad input,
 * and the -logFile option in a child JVM. After each test, restore puts back System.out and
 * System.err and resets log4j, since several tests replace them.
 */
package com.torvatec.odxchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tsystems.checker.IF_Checker4J;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OdxCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so these hold the streams in effect when that
	 * test starts.
	 */
	private final PrintStream out = System.out;

	private final PrintStream err = System.err;

	@After
	public void restore() {
		System.setOut(out);
		System.setErr(err);
		// Drops any appenders a test added, such as the log file opened by initRootLogger, so
		// later tests do not write into it.
		LogManager.resetConfiguration();
	}

	private String runMain(String... args) {
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		OdxChecker.main(args);
		// If main throws, this line is skipped and System.out stays redirected until restore runs.
		System.setOut(out);
		return captured.toString();
	}

	private File pdx(String... namesAndContents) throws Exception {
		// TemporaryFolder.newFile throws if the name already exists, so pdx, like rules with its
		// fixed folder name, can be called only once per test.
		File pdx = tmp.newFile("my.pdx");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pdx))) {
			// Arguments come in name/content pairs, so an odd count throws
			// ArrayIndexOutOfBoundsException; pdx("a.odx-d", "<ODX/>") gives one entry.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
			}
		}
		return pdx;
	}

	private File rules(String... idsAndExpressions) throws Exception {
		File rules = tmp.newFolder("rules");
		for (int i = 0; i < idsAndExpressions.length; i += 2) {
			// rules("R1", "//DIAG-SERVICE") writes R1.xpath, and rules() leaves an empty folder.
			Files.writeString(new File(rules, idsAndExpressions[i] + ".xpath").toPath(), idsAndExpressions[i + 1]);
		}
		return rules;
	}

	@Test
	public void tooFewFlagsPrintUsage() {
		String output = runMain("-pdx", "my.pdx");
		// The misspelling and the newline must match OdxChecker's output exactly.
		assertTrue(output.contains("recieved arguments:\n[-pdx, my.pdx]"));
		assertTrue(output.contains("Usage Example : Checker -pdx myPackage.pdx"));
	}

	@Test
	public void versionWinsOverOtherFlags() {
		String output = runMain("-pdx", "my.pdx", "-version");
		// The output is trimmed and compared whole, so -version must print nothing but the
		// version.
		assertEquals(IF_Checker4J.Factory.newInstance().getVersion(), output.trim());
	}

	@Test
	public void checkWritesEachViolation() throws Exception {
		// The expected report has no entry for index.xml. It lists the unnamed DIAG-SERVICE after
		// the one with an ID, and all R1 violations before R2.
		File pdx = pdx("a.odx-d", "<ODX><DIAG-SERVICE ID=\"DS_1\"/><DIAG-SERVICE/></ODX>",
				"b.odx-c", "<ODX><COMPARAM ID=\"CP_1\"/></ODX>", "index.xml", "<CATALOG/>");
		File rules = rules("R1", "//DIAG-SERVICE", "R2", "//COMPARAM");
		File result = new File(tmp.getRoot(), "result.xml");
		runMain("-pdx", pdx.getPath(), "-rpath", rules.getPath(), "-result", result.getPath());
		String report = Files.readString(result.toPath());
		assertTrue(report.contains("<violations><violation><rule>R1</rule><file>a.odx-d</file><text>DIAG-SERVICE ID=DS_1</text>"
				+ "</violation><violation><rule>R1</rule><file>a.odx-d</file><text>DIAG-SERVICE</text></violation>"
				+ "<violation><rule>R2</rule><file>b.odx-c</file><text>COMPARAM ID=CP_1</text></violation></violations>"));
	}

	@Test
	public void checkFailsOnMissingOrUnreadableInput() throws Exception {
		File rules = rules();
		File missing = new File(tmp.getRoot(), "missing.pdx");
		// execute is called directly so its exception reaches the test rather than going through
		// main.
		Exception ex = assertThrows(FileNotFoundException.class,
				new OdxChecker(new String[] {"-pdx", missing.getPath(), "-rpath", rules.getPath(), "-result", "r.xml"})::execute);
		// The missing PDX is reported by absolute path, while the rules directory below keeps the
		// path as given.
		assertEquals("PDX file " + missing.getAbsolutePath() + " does not exist", ex.getMessage());

		// The empty file passes the existence check, so the missing "no-rules" directory is the
		// failure reported here.
		File notZip = tmp.newFile("no-zip.pdx");
		ex = assertThrows(FileNotFoundException.class,
				new OdxChecker(new String[] {"-pdx", notZip.getPath(), "-rpath", "no-rules", "-result", "r.xml"})::execute);
		assertEquals("Rules directory no-rules does not exist", ex.getMessage());

		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		ex = assertThrows(Exception.class,
				new OdxChecker(new String[] {"-pdx", notZip.getPath(), "-rpath", rules.getPath(), "-result", "r.xml"})::execute);
		assertTrue(ex.getMessage().startsWith("Error. Container " + notZip.getAbsolutePath() + ". Rules from: " + rules.getPath()));
	}

	@Test
	public void logFileTakesLogAndSystemErr() throws Exception {
		File logFile = new File(tmp.getRoot(), "run.log");
		// main ends the JVM on a failure, so it runs in its own.
		new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				OdxChecker.class.getName(), "-pdx", "missing.pdx", "-rpath", "rules", "-result", "r.xml", "-logFile", logFile.getPath())
				.inheritIO().start().waitFor();
		// Reopens the log the child wrote, so the System.err line below lands in the same file.
		Log.initRootLogger(null);
		Log.initRootLogger(logFile);
		System.err.print("last line\r\n");
		String log = Files.readString(logFile.toPath());
		assertTrue(log.contains("[INFO] [] com.torvatec.odxchecker.OdxChecker: Fatal error!"));
		assertTrue(log.contains("[WARN] [] system.error: java.io.FileNotFoundException: PDX file "));
		// The trailing CRLF is expected to disappear and the thread name to be appended.
		assertTrue(log.contains("[WARN] [] system.error: last line [main]"));
		// Once a log file is set, no ConsoleAppender may remain on the root logger.
		assertFalse(Collections.list(Logger.getRootLogger().getAllAppenders()).stream()
				.anyMatch(ConsoleAppender.class::isInstance));
	}
}
