/*
 * Defines a logging interface and a stream-based writer for it. LogWriter prints a message only if
 * its level comes no later in LogLevel order than maxLevel and its category is in the LogFilter.
 * Fatal, Error and Warn go to the warn stream, and Info and Debug go to the info stream. Each line
 * has the form "Level: message".
 */
package app.asn;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;

public interface EventLog {
    final class LogWriter implements EventLog {
        private final LogLevel maxLevel;
        private final LogFilter filter;
        private final PrintStream infoStream;
        private final PrintStream warnStream;
        /**
         * Set to true in the constructor. log checks this flag, and logThrowable does not.
         */
        private boolean enabled;

        public LogWriter(OutputStream infoStream, OutputStream warnStream, LogLevel maxLevel, LogFilter filter) {
            this.enabled = true;
            this.infoStream = new PrintStream(infoStream);
            this.warnStream = new PrintStream(warnStream);
            this.maxLevel = maxLevel;
            this.filter = filter;
        }

        @Override
        public void log(LogLevel level, LogCategory category, String message) {
            if (enabled) {
                logThrowable(level, category, message, null);
            }
        }

        @Override
        public void logThrowable(LogLevel level, LogCategory category, String message, Throwable trace) {
            // Both tests must pass. For example, with maxLevel Info, Debug is dropped, while Warn
            // is printed if its category is in the filter.
            if ((level.compareTo(maxLevel) < 1) && filter.contains(category)) {
                PrintStream stream = (level.compareTo(LogLevel.Warn) < 1) ? warnStream : infoStream;
                stream.println(level + ": " + message);
                // With a throwable, its message is printed without a newline, followed by the
                // stack trace.
                if (trace != null) {
                    stream.print(trace.getMessage());
                    trace.printStackTrace(stream);
                }
            }
        }
    }

    final class LogFilter {
        private final HashSet<LogCategory> categories;

        public LogFilter(LogCategory... categories) {
            // Duplicate categories collapse in the set. With no categories, contains always
            // returns false and nothing is logged.
            this.categories = new HashSet<>();
            Collections.addAll(this.categories, categories);
        }

        public boolean contains(LogCategory category) {
            return categories.contains(category);
        }
    }

    enum LogCategory {
        Transport,
        ApduDispatch,
        Association,
        Config,
        Report,
        Boundary,
        MderCodec,
        Process20601,
        mOxpInternal,
        Application,
        Timeout,
        Pcd_01Conversion,
        WanSender,
        WanSecure,
        Hdata,
        PcdGatt,
    }

    static enum LogLevel {
        Fatal,
        Error,
        Warn,
        Info,
        Debug,
    }

    void log(LogLevel level, LogCategory category, String message);

    void logThrowable(LogLevel level, LogCategory category, String message, Throwable trace);
}
