/*
 * Sets up and holds one process-wide java.util.logging logger that writes through one shared
 * formatter to the console and, optionally, to a daily file named from a prefix and the current
 * date. The first getInstance call runs the private constructor, which picks the prefix, creates
 * the log folder, attaches the handlers and removes expired log files. When daily scheduling is
 * on, a task swaps the file handler for a new dated file and prunes old files once a day. All
 * state is static, so setLogPath, the scheduled task and close all act on the same logger,
 * handlers and folder.
 */
package ru.galtatra.util.logging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ru.galtatra.util.Utils;

/**
 * Single shared logger. All state is static, and the first getInstance call fixes name, file
 * output and scheduling. Later calls with other arguments get the same instance.
 */
public class Log {
    // имя архива с логами
    public final static String LOG_ZIP = "dc.log.zip";
    /**
     * Logger name used by the no-argument getInstance variants; the constructor maps it to the
     * file prefix "Connector" instead of using the name itself.
     */
    public final static String GLOBAL_NAME = "DualConnectorService";
    private final static String LOG_PREFIX = "Connector";
    private final static String LOG_EXT = ".log";
    /**
     * A single formatter instance is attached to both the console and the file handler, so the
     * settings the constructor applies to it affect both outputs.
     */
    private final static LogFormatter formatter = new LogFormatter();
    private static Logger logger = null;
    private static Log log = null;
    private static FileHandler fileHandler = null;
    private static ConsoleHandler consoleHandler = null;
    /**
     * Retention in days, read each time deleteOldLogFiles runs, so a value set through
     * setLogClearTime only takes effect at the next cleanup.
     */
    private static Integer logLifetime = 30; // время хранения лог-файлов (дней)
    /**
     * Single worker thread for the daily rotation task; close shuts it down only if
     * createScheduler actually scheduled a task.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Folder for log files; an empty string makes addLogFolder pass a bare file name, which
     * FileHandler resolves against the working directory.
     */
    private static String logPath;
    private static String logPrefix;
    // задание планировщику
    private ScheduledFuture<?> schedulerHandle = null;


    /**
     * Проверка поля на лог-файл
     *
     * @param file проверяемый файл
     * @return true - файл является лог-файлом
     */
    private static boolean isLogFile(File file) {
        // Matches any name that starts with the prefix and contains ".log" anywhere, so with
        // prefix "Connector" both a dated file and a name with a suffix after ".log" count, while
        // "dc.log.zip" does not.
        return file.getName().startsWith(logPrefix) && file.getName().contains(LOG_EXT);
    }

    /**
     * Returns bare file names, without the folder, of matching regular files in logPath; the list
     * is empty when the folder cannot be listed.
     */
    public static List<String> getLogFileNames() {
        final File folder = new File(logPath);
        final List<String> logFileNames = new ArrayList<>();
        final File[] filesInFolder = folder.listFiles();
        if (filesInFolder != null) {
            for (final File fileEntry : filesInFolder) {
                if (fileEntry.isFile() && isLogFile(fileEntry)) logFileNames.add(fileEntry.getName());
            }
        }
        return logFileNames;
    }

    /**
     * Экземпляр лога с записью в файл, без планировщика смены файла
     *
     * @param name имя логгера
     */
    public synchronized static Log getInstance(String name) {
        if (log == null) {
            log = new Log(true, name, false, false);
        }
        return log;
    }

    /**
     * With toFile false only the console handler is attached and no files are created or deleted;
     * none of the named variants schedule daily rotation.
     */
    public synchronized static Log getInstance(boolean toFile, String name) {
        if (log == null) {
            log = new Log(toFile, name, false, false);
        }
        return log;
    }

    /**
     * Default instance: global name, file output and daily rotation.
     */
    public synchronized static Log getInstance() {
        if (log == null) {
            log = new Log(true, GLOBAL_NAME, true, false);
        }
        return log;
    }

    /**
     * Same as the no-argument variant, but with toFile false the scheduler is never started,
     * because scheduling is only set up inside the file branch of the constructor.
     */
    public synchronized static Log getInstance(boolean toFile) {
        if (log == null) {
            log = new Log(toFile, GLOBAL_NAME, true, false);
        }
        return log;
    }

    /**
     * @param n кол-во дней, после которых лог считается "старым"
     */
    public void setLogClearTime(Integer n) {
        // Takes effect on the next call to deleteOldLogFiles, either from the daily task or from
        // setLogPath.
        logLifetime = n;
    }

    /**
     * Проверка файла на удаление
     *
     * @param file      проверяемый файл
     * @param oldestDay дата, старше которой файла считаются старыми
     * @return возвращает true, если файл нужно удалить
     */
    private boolean checkFileToDelete(File file, Date oldestDay) {
        boolean result = false;
        if (isLogFile(file)) {
            try {
                long lastModified = file.lastModified();
                // The comparison is strict, so a file modified exactly at the cutoff instant is
                // kept.
                if (lastModified < oldestDay.getTime()) {
                    result = true;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Производится поиск лог-файлов в каталоге, начинающихся на logPrefix,
     * и проверяется их время изменения, файлы старше logLifetime дней удаляются
     */
    private void deleteOldLogFiles() {
        final Calendar oldestDay = Calendar.getInstance();     // oldestDay сейчас
        // With logLifetime 30, the cutoff is this moment 30 days ago, and files last modified
        // before it are removed.
        oldestDay.add(Calendar.DAY_OF_MONTH, -logLifetime);     // ...minus n суток
        final Date oldestDate = oldestDay.getTime();
        // Файл, соответствующий текущей дате, все равно удаляться не будет,
        // а соответствующий текущей дате минус n суток - к удалению
        final File folder = new File(logPath);
        final File[] filesInFolder = folder.listFiles();
        if (filesInFolder != null) {
            for (final File fileEntry : filesInFolder) {
                // Only regular files that pass checkFileToDelete are removed, so subfolders and
                // files with other prefixes in the same folder are left alone.
                if (fileEntry.isFile() && checkFileToDelete(fileEntry, oldestDate))
                    //оставляем логи за последние logLifetime дней
                    fileEntry.delete();
            }
        }
    }

    /**
     * Каждый день в 00:00:30 проверяем список логов и меняем имя оперируемого файла
     */
    private void createScheduler() {
        Runnable logScheduler = new Runnable() {
            @Override
            public void run() {
                // Logged at Level.ALL, so this line appears only when the level is VERBOSE.
                Log.this.v("Changing log filename");
                // The new dated handler is opened before the old one is closed, and expired files
                // are pruned only after that, so records keep going to a file throughout the
                // switch.
                changeLogFolder();
                deleteOldLogFiles();
            }
        };
        final Calendar c = Calendar.getInstance();
        // Holds the current time first, then becomes the distance to the next 00:00:30. For
        // example, called at 22:15 the delay is about 1 h 45 min 30 s, and the task then repeats
        // every 86400000 ms (24 h) without running immediately.
        long delay = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.set(Calendar.SECOND, 30);
        c.add(Calendar.DATE, 1); //следующий день
        delay = c.getTimeInMillis() - delay;
        // запускаем каждый день, начиная с 00:00:30, сразу не запускаем!
        schedulerHandle = scheduler.scheduleAtFixedRate(logScheduler, delay, 86400000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Для имени "DualConnectorService" используется префикс файлов "Connector",
     * для остальных имён префиксом служит само имя, а информация о потоке не выводится
     */
    private Log(boolean isOutToFile, String name, boolean enableSchedule, boolean fullType) {
        // The prefix and the formatter are static, so a later instance would overwrite them. A
        // custom name also switches off thread info in the shared formatter for both outputs.
        if (GLOBAL_NAME.equals(name)) {
            logPrefix = LOG_PREFIX;
        } else {
            logPrefix = name;
            formatter.setThreadInfoFormat(false);
        }
        // Logger.getLogger returns the same named logger on repeated calls, so handlers added here
        // accumulate on that logger object.
        logger = Logger.getLogger(name);
        try {
            logPath = Utils.getLogFolder();
            final File f = new File(logPath);
            // If the folder is missing and cannot be created, logPath falls back to "" and files
            // are written to the working directory instead.
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    logPath = "";
                }
            }
            // Stops records from also reaching the parent handlers, so each message is printed
            // once, by the console handler added here.
            logger.setUseParentHandlers(false);
            formatter.setFullFormat(fullType);
            formatter.setFileFormat(isOutToFile);
            consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(formatter);
            logger.addHandler(consoleHandler);
            // The order matters: the file handler must exist before cleanup and scheduling.
            // Cleanup runs after the current file is opened, and a file that old would already be
            // expired anyway.
            if (isOutToFile) {
                addLogFolder();
                deleteOldLogFiles();
                if (enableSchedule) {
                    createScheduler();
                }
            }
        } catch (SecurityException | IOException e) {
            // On failure, any handlers already attached are detached and closed, so the logger
            // keeps no handler of its own from this constructor.
            if (consoleHandler != null) {
                logger.removeHandler(consoleHandler);
                consoleHandler.close();
            }
            if (fileHandler != null) {
                logger.removeHandler(fileHandler);
                fileHandler.close();
            }
            e.printStackTrace();
        }
    }

    /**
     * Detaches and closes both handlers and stops the rotation task if one was scheduled. The
     * static instance stays in place, so getInstance keeps returning this same object afterwards.
     */
    public synchronized void close() {
        if (consoleHandler != null) {
            logger.removeHandler(consoleHandler);
            consoleHandler.close();
        }
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
        }
        if (schedulerHandle != null) {
            schedulerHandle.cancel(true);
            scheduler.shutdown();
        }
    }

    /**
     * Uses the same LogLevel-to-Level mapping as setLogLevel: OFF to OFF, SYSTEM to SEVERE,
     * ADVANCED to INFO, DEBUG to FINE, VERBOSE to ALL. A null level returns false.
     */
    public boolean isLoggable(LogLevel logLevel) {
        if (logLevel != null) {
            Level level;
            switch (logLevel) {
                case OFF:
                    level = Level.OFF;
                    break;
                case ADVANCED:
                    level = Level.INFO;
                    break;
                case DEBUG:
                    level = Level.FINE;
                    break;
                case VERBOSE:
                    level = Level.ALL;
                    break;
                case SYSTEM:
                default:
                    level = Level.SEVERE;
                    break;
            }
            return logger.isLoggable(level);
        }
        return false;
    }

    public void v(String msg) {
        // Level.ALL has the lowest possible value, so this check passes only when the logger level
        // itself is ALL.
        if (logger.isLoggable(Level.ALL)) logger.log(Level.ALL, msg);
    }

    public void d(String msg, byte[] buf) {
        // The hex form of the buffer is built only after the FINE check passes, so disabled debug
        // logging skips the conversion.
        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, msg + " " + Utils.byteToHexString(buf));
    }

    public void d(String msg) {
        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, msg);
    }

    public void i(String msg) {
        if (logger.isLoggable(Level.INFO)) {
            final LogRecord record = new LogRecord(Level.INFO, msg);
            logger.log(record);
        }
    }

    public void w(String msg) {
        if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, msg);
    }

    /**
     * Логгирование ошибки
     *
     * @param msg Сообщение об ошибке
     */
    public void e(String msg) {
        if (logger.isLoggable(Level.SEVERE)) {
            final LogRecord record = new LogRecord(Level.SEVERE, msg);
            logger.log(record);
        }
    }

    /**
     * Логгирование ошибки вместе с исключением
     *
     * @param msg Сообщение об ошибке
     */
    public void e(String msg, Throwable thrown) {
        if (logger.isLoggable(Level.SEVERE)) {
            // The exception is attached to the record rather than concatenated into the message,
            // leaving it to the handlers' formatter to render.
            final LogRecord record = new LogRecord(Level.SEVERE, msg + " ");
            record.setThrown(thrown);
            logger.log(record);
        }
    }

    /**
     * A null level is ignored and leaves the current level unchanged. Unknown values fall back to
     * SEVERE.
     */
    public void setLogLevel(LogLevel logLevel) {
        if (logLevel != null) {
            Level newLevel;
            switch (logLevel) {
                case OFF:
                    newLevel = Level.OFF;
                    break;
                case ADVANCED:
                    newLevel = Level.INFO;
                    break;
                case DEBUG:
                    newLevel = Level.FINE;
                    break;
                case VERBOSE:
                    newLevel = Level.ALL;
                    break;
                case SYSTEM:
                default:
                    newLevel = Level.SEVERE;
                    break;
            }
            try {
                logger.setLevel(newLevel);
                // The confirmation is logged at SEVERE, so it is recorded at every level except
                // OFF.
                log.e("Log level is " + logLevel);
            } catch (SecurityException e) {
                e(e.getMessage(), e);
            }
        }
    }

    /**
     * @return Имя файла лога в формате <префикс>YYYYMMDD.log
     */
    private String getFileLogName() {
        // For example, prefix "Connector" yields "Connector" followed by eight date digits and
        // ".log". A new date therefore gives a new file only when a handler is reopened, which the
        // daily task does.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return logPrefix + dateFormat.format(new java.util.Date()) + LOG_EXT;
    }

    /**
     * Вывод лог-файла в папку
     *
     * @param logPathFolder папка лог-файла
     */
    public void setLogPath(String logPathFolder) {
        // A null or empty argument means the default folder; if that is already the current
        // folder, the method returns without reopening anything.
        if (logPathFolder == null || logPathFolder.isEmpty()) {
            if (logPath != null && !logPath.isEmpty() && logPath.equals(Utils.getLogFolder())) {
                v("Log Path already sets");
                return;
            }
            logPathFolder = Utils.getLogFolder();
        }
        final File folderLog = new File(logPathFolder);
        System.out.println(logPathFolder);
        if (!folderLog.exists()) {
            // If the folder cannot be created, the method returns and the old path and handler
            // stay in use.
            if (!folderLog.mkdirs()) return;
        }
        // logPath must be assigned before changeLogFolder, because addLogFolder builds the new
        // file path from it.
        logPath = logPathFolder;
        deleteOldLogFiles();
        changeLogFolder();
    }

    private synchronized void changeLogFolder() {
        try {
            FileHandler oldFH = fileHandler;
            addLogFolder();
            // Logger.removeHandler returns silently for null, so the first switch, when no file
            // handler existed yet, only adds the new handler.
            logger.removeHandler(oldFH);
            if (oldFH != null)
                oldFH.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void addLogFolder() throws IOException {
        if (logPath.isEmpty()) {
            // Limit 0 means no size limit, count 1 means a single file, and append true makes
            // reopening the same day's file continue it instead of truncating it.
            fileHandler = new FileHandler(getFileLogName(), 0, 1, true);
        } else {
            fileHandler = new FileHandler(logPath + File.separator + getFileLogName(), 0, 1, true);
        }
        fileHandler.setFormatter(formatter);
        logger.addHandler(fileHandler);
    }

    public enum LogLevel {
        OFF, SYSTEM, ADVANCED, DEBUG, VERBOSE
    }
}
