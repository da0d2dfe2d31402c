/*
 * Formats java.util.logging records as single text lines. The three flags, each guarded by the
 * instance's lock, choose the date, level and thread parts. format is synchronized, so a flag
 * changed while another thread is logging applies only to whole records.
 */
package ru.galtatra.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, thread and message, then the stack trace of a thrown
 * exception. File format adds the date to the time, full format gives the whole level name and
 * the logger name instead of the level's first letter.
 */
public class LogFormatter extends Formatter {

    private boolean threadInfo = true;
    private boolean fullFormat = false;
    private boolean fileFormat = false;

    /**
     * @param threadInfo true - the name of the logging thread is written
     */
    public synchronized void setThreadInfoFormat(boolean threadInfo) {
        this.threadInfo = threadInfo;
    }

    public synchronized void setFullFormat(boolean fullFormat) {
        this.fullFormat = fullFormat;
    }

    public synchronized void setFileFormat(boolean fileFormat) {
        this.fileFormat = fileFormat;
    }

    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        // A new SimpleDateFormat is created per record. A short line then looks like "12:03:04.005
        // I [main] started".
        builder.append(new SimpleDateFormat(fileFormat ? "yyyy-MM-dd HH:mm:ss.SSS" : "HH:mm:ss.SSS")
                .format(new Date(record.getMillis())));
        builder.append(' ');
        if (fullFormat) {
            builder.append(record.getLevel().getName()).append(' ').append(record.getLoggerName());
        } else {
            // Only the first letter of the level name is used: INFO gives I, WARNING gives W and
            // SEVERE gives S, while FINE, FINER and FINEST all give F.
            builder.append(record.getLevel().getName().charAt(0));
        }
        // Handlers format on the thread that logs, so it is the current one.
        if (threadInfo) builder.append(" [").append(Thread.currentThread().getName()).append(']');
        // formatMessage fills {0}-style parameters from the record before the line separator ends
        // the line.
        builder.append(' ').append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            // The stack trace follows the message line and brings its own line ends.
            record.getThrown().printStackTrace(new PrintWriter(trace));
            builder.append(trace);
        }
        return builder.toString();
    }
}
