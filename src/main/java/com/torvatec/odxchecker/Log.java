/*
 * Configures the log4j root logger for the run, writing either to the console or, when a file is
 * given, to that file. Both branches use the same pattern layout and set the root level to
 * DEEP_TRACE. With a file, System.err is replaced by a stream that forwards each finished line to
 * the "system.error" logger at WARN, so error output also ends up in the log file.
 */
package com.torvatec.odxchecker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class Log {

    private Log() {

    }

    /**
     * A null logfile selects the console appender. Otherwise any appender named "STDOUT" is
     * removed first, then the file appender is attached and System.err is redirected.
     */
    public static void initRootLogger(File logfile) {
        // Init root Logger
        Logger log = Logger.getRootLogger();
        if (logfile != null) {
            log.removeAppender(APPENDER_CONSOLE);
            addFileAppender(logfile.getAbsolutePath());
            System.setErr(new PrintStream(new StdOut()));
        } else {
            addConsoleAppender();
        }
    }

    private static void addConsoleAppender() {
        Logger log = Logger.getRootLogger();
        ConsoleAppender console = new ConsoleAppender();
        console.setName(APPENDER_CONSOLE);

        PatternLayout cLayout = new PatternLayout();
        cLayout.setConversionPattern("%-7d{yy-MM-dd HH:mm:ss,SSS} [%p] [%x] %c: %m [%t]%n");
        console.setLayout(cLayout);

        log.addAppender(console);
        console.activateOptions();

        // DEEP_TRACE carries the TRACE_INT value, so the root logger passes trace events and every
        // coarser level.
        log.setLevel(DEEP_TRACE);
    }

    private static void addFileAppender(String filename) {
        Logger log = Logger.getRootLogger();
        FileAppender app = new FileAppender();
        app.setFile(filename);

        app.setName("OdxCheckerLight");

        PatternLayout cLayout = new PatternLayout();
        cLayout.setConversionPattern("%-7d{yy-MM-dd HH:mm:ss,SSS} [%p] [%x] %c: %m [%t]%n");
        app.setLayout(cLayout);

        log.addAppender(app);
        app.activateOptions();

        log.setLevel(DEEP_TRACE);
    }

    /**
     * Collects System.err output as text. Only the three-argument write turns it into WARN log
     * events, and single-byte writes are dropped.
     */
    private static class StdOut extends OutputStream {
        private final Logger log = Logger.getLogger(LOGGER_SYSERR);

        private StringBuilder sb = new StringBuilder();

        @Override
        public final void write(byte[] b) throws IOException {
            if (log.isEnabledFor(DEEP_TRACE)) {
                log.log(DEEP_TRACE, b);
            }
        }

        @Override
        public final void write(byte[] b, int off, int len) throws IOException {
            // Bytes are decoded with the platform default charset. Example: receiving "abc\r\nde"
            // logs "abc" and keeps "de" buffered until a later chunk supplies its "\n".
            sb.append(new String(b, off, len));
            // Chunks are buffered until a line ends in \n or \r\n; each whole line is then logged
            // at WARN without its line end, and the rest stays in the buffer.
            for (int end = sb.indexOf("\n"); end >= 0; end = sb.indexOf("\n")) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.log(Level.WARN, sb.substring(0, end > 0 && sb.charAt(end - 1) == '\r' ? end - 1 : end));
                }
                // Deleting up to and including the "\n" lets the loop find the next line end;
                // without it the same line would be logged forever.
                sb.delete(0, end + 1);
            }
        }

        @Override
        public final void write(int b) throws IOException {
            // Nothing to do.
        }
    }

    /**
     * Subclassing gives access to the protected log4j Level constructor, which DEEP_TRACE needs.
     */
    public static class Level extends org.apache.log4j.Level {
        private static final long serialVersionUID = 4014650062113216345L;

        protected Level(int level, String levelStr, int syslogEquivalent) {
            super(level, levelStr, syslogEquivalent);
        }
    }

    /**
     * The logging hierarchy for System.err.
     */
    private static final String LOGGER_SYSERR = "system.error";

    /**
     * The name of the console appender.
     */
    private static final String APPENDER_CONSOLE = "STDOUT";

    /**
     * A Level with the value of Level.TRACE_INT (5000), below Level.DEBUG.
     */
    public static final Level DEEP_TRACE = new Level(Level.TRACE_INT, "DEEP_TRACE", 8);

}
