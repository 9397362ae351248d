/*
 * Command-line entry point that runs a PDX rule check through IF_Checker4J. "-version" prints the
 * checker version. Otherwise logging is set up, and if "-pdx", "-rpath" and "-result" are all
 * present, the PDX file is loaded, checked against the rules and a result report is written.
 * Missing arguments print the received list and a usage text. Any exception reaching main is
 * logged, printed and ends the process with status 1.
 */
package com.torvatec.odxchecker;

import com.tsystems.checker.IF_Checker4J;
import com.tsystems.checker.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class OdxChecker {

	/**
	 * The Logger for this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(OdxChecker.class);

	private final ArrayList<String> argList;

	private final IF_Checker4J checker;

	public OdxChecker(String[] args) {
		argList = new ArrayList<>(Arrays.asList(args));
		// One checker instance serves both the version query and the check.
		checker = IF_Checker4J.Factory.newInstance();
	}

	public static void main(String[] args) {

		try {
			new OdxChecker(args).execute();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Fatal error!", e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	public void execute() throws Exception {
		final StringBuilder requiredArgs = new StringBuilder();
		requiredArgs.append("Not enough parameters specified!\n");
		requiredArgs.append("Parameters:\n");
		requiredArgs.append("-pdx {file}   : File with the PDX-catalog\n");
		requiredArgs.append("-result {file}: Output file where checker results are saved in\n");
		requiredArgs.append("-rpath {path} : Rule path\n");
		requiredArgs.append("-logFile {path} : Log file (optional)\n");
		requiredArgs.append(
				"Usage Example : Checker -pdx myPackage.pdx -rpath c:/data/rules -result myXmlResult.xml");

		File logFile = null;

		if (argList.contains("-logFile")) {
			// The value is the element after the flag. If "-logFile" is the last argument, get
			// throws IndexOutOfBoundsException, which main treats as fatal.
			final int indexOfLogFile = argList.indexOf("-logFile") + 1;
			logFile = new File(argList.get(indexOfLogFile));
		}

		if (argList.contains("-version")) {
			// This branch never calls initRootLogger, so the log file is ignored here.
			getVersion();
		} else {
			Log.initRootLogger(logFile);
			// Six is the minimum for three flags that each take a value. The flags may appear in
			// any order, and the value positions are not checked here.
			if ((argList.size() >= 6) && argList.contains("-pdx")
					&& argList.contains("-rpath") && argList.contains("-result")) {
				checkPdx();
			} else {
				println("recieved arguments:\n" + argList.toString());
				println(requiredArgs.toString());
			}
		}
	}

	private void getVersion() {
		try {
			println(checker.getVersion());
		} catch (Exception ex) {
			println("Could not get the ODX checker version:\n", ex);
		}
	}

	private void checkPdx() throws Exception {

		final int indexOfPdxPath = argList.indexOf("-pdx") + 1;
		final int indexOfRulesPath = argList.indexOf("-rpath") + 1;
		final int indexOfResultPath = argList.indexOf("-result") + 1;

		final File pdxFile = new File(argList.get(indexOfPdxPath));
		final String rulesPath = argList.get(indexOfRulesPath);
		final File resultFile = new File(argList.get(indexOfResultPath));

		// Both paths are checked before the checker is used, so a missing PDX file or rules
		// directory fails with FileNotFoundException.
		verifyCheckPdxArgs(pdxFile, rulesPath);

		doCheckPdx(pdxFile, rulesPath, resultFile);
	}

	private void verifyCheckPdxArgs(File pdxFile, String rulesPath) throws FileNotFoundException {
		if (!pdxFile.exists()) {
			throw new FileNotFoundException("PDX file " + pdxFile.getAbsolutePath() + " does not exist");
		}

		if (!new File(rulesPath).exists()) {
			throw new FileNotFoundException("Rules directory " + rulesPath + " does not exist");
		}
	}

	private Message[] doCheckPdx(File pdx, String rulesPath, File resultFile) throws Exception {
		try {
			checker.setRulePath(rulesPath);
			checker.loadPDXFile(pdx);
			checker.checkAll();
			if (resultFile != null) {
				checker.reportResult(resultFile);
			}
			return checker.getRuleViolations();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Failures are printed, then rethrown with the container path and rules path added to
			// the message.
			throw new Exception("Error. Container " + pdx.getAbsolutePath() + ". Rules from: " + rulesPath
					+ "\n" + ex.getLocalizedMessage());
		}
	}

	private void println(String message) {
		println(message, null);
	}

	private void println(String message, Exception ex) {
		// Each message goes both to the log at INFO and to standard output, so it reaches the
		// console even when logging writes to a file.
		LOGGER.log(Level.INFO, message, ex);

		System.out.println(message);
	}

}
