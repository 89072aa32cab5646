package com.obsatro.util;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.obsatro.util.security.CrashlyticsSharedPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs messages to crashlytics if it is enabled, otherwise to the Android console.
 * Optionally also writes messages to a log file.
 */
public final class Logger {

    /**
     * Log levels, used to enable or disable logging.
     */
    public enum LogLevel {
        /**
         * Order matters: the level checks compare ordinals, and a message is logged when sLogLevel
         * is at or below its level. WTF comes last and no method logs at it, so setting WTF
         * silences every level method.
         */
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        WTF
    }

    private static final String GLOBAL_TAG = "MySports";

    /**
     * Messages below this level are not logged.
     */
    static LogLevel sLogLevel = LogLevel.DEBUG;

    /**
     * Should log messages be written to file
     */
    private static boolean mLogToFile = false;

    /**
     * Writer to log file
     */
    private static BufferedWriter mBufferedWriter;

    /**
     * Date formatting for log messages
     */
    private static SimpleDateFormat mDateFormat;

    public static void verbose(final String tag, final Object message) {
        // message must not be null. A null tag drops the message without any output.
        if (sLogLevel.ordinal() <= LogLevel.VERBOSE.ordinal() && tag != null) {
            // When Crashlytics is enabled, the message goes only there and not to logcat. Verbose
            // and debug messages reach logcat at info priority.
            if(!logToCrashlytics(Log.VERBOSE, tag, message.toString())) {
                Log.i(tag, message.toString());
            }
            // File output does not depend on which of the two branches above was taken.
            if(mLogToFile) {
                logToFile("V", tag, message.toString());
            }
        }
    }

    public static void debug(final String tag, final Object message) {
        if (sLogLevel.ordinal() <= LogLevel.DEBUG.ordinal() && tag != null) {
            if(!logToCrashlytics(Log.DEBUG, tag, message.toString())) {
                Log.i(tag, message.toString());
            }
            if(mLogToFile) {
                logToFile("D", tag, message.toString());
            }
        }
    }

    public static void info(final String tag, final Object message) {
        if (sLogLevel.ordinal() <= LogLevel.INFO.ordinal() && tag != null) {
            if(!logToCrashlytics(Log.INFO, tag, message.toString())) {
                Log.i(tag, message.toString());
            }
            if(mLogToFile) {
                logToFile("I", tag, message.toString());
            }
        }
    }

    public static void warning(final String tag, final Object message) {
        if (sLogLevel.ordinal() <= LogLevel.WARNING.ordinal() && tag != null) {
            if(!logToCrashlytics(Log.WARN, tag, message.toString())) {
                Log.w(tag, message.toString());
            }
            if(mLogToFile) {
                logToFile("W", tag, message.toString());
            }
        }
    }

    public static void error(final String tag, final Object message) {
        if (sLogLevel.ordinal() <= LogLevel.ERROR.ordinal() && tag != null) {
            if(!logToCrashlytics(Log.ERROR, tag, message.toString())) {
                Log.e(tag, message.toString());
            }
            if (mLogToFile) {
                logToFile("E", tag, message.toString());
            }
        }
    }

    /**
     * Logs a throwable to crashlytics
     * @param throwable throwable to log
     */
    public static void exception(final Throwable throwable) {
        // Ignores sLogLevel. The stack trace is always printed, and it is sent to Crashlytics only
        // when Crashlytics is enabled.
        if (throwable != null) {
            if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
                Crashlytics.logException(throwable);
            }
            throwable.printStackTrace();
        }
    }

    /**
     * Sets a custom key in crashlytics
     * @param key String key
     * @param value String value
     */
    public static void setCrashlyticsString(final String key, final Object value) {
        if (key != null && value != null && CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            Crashlytics.setString(key, value.toString());
        }
    }

    /**
     * Helper method, logs to crashlytics.
     * If crashlytics is not enabled, this method returns false, to allow the other methods to call Log.
     *
     * @param priority priority of the log message
     * @param tag String tag
     * @param message String message
     * @return true if the message has been send to fabric
     */
    private static boolean logToCrashlytics(final int priority, final String tag, final String message) {
        boolean logged = false;
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            logged = true;
            Crashlytics.log(priority, tag, message);
        }
        return logged;
    }

    /**
     * Set the log level. LogLevel WTF disables the logging completely.
     *
     * @param logLevel selected log level
     */
    public static final void setLogLevel(LogLevel logLevel) {
        Logger.sLogLevel = logLevel;
    }

    /**
     * Enables log to file if trigger file is on sdcard
     */
    public static void checkIfFileLoggingEnabled() {
        // Only the existence of this trigger file in the external storage root matters, not its
        // content.
        File logTrigger = new File(Environment.getExternalStorageDirectory() + File.separator +
                GLOBAL_TAG + "EnableLog"); // complete name: MySportsEnableLog
        if (logTrigger.exists()) {
            android.util.Log.d(GLOBAL_TAG, "File logging enabled");
            setLogToFile(true);
        } else {
            android.util.Log.d(GLOBAL_TAG, "File logging not enabled");
        }
    }

    /**
     * Enables or disable log to file
     * @param logToFile true if log to file should be enabled; false otherwise
     */
    public static void setLogToFile(boolean logToFile) {
        // Created before the branch, so logToFile has a formatter after any call to setLogToFile.
        mDateFormat = new SimpleDateFormat("dd-MM HH:mm:ss.SSS", Locale.ENGLISH);
        // Enabling while already enabled does not reopen the file. If opening fails, mLogToFile
        // stays false.
        if (logToFile) {
            // enable logging to file
            if (mLogToFile == false) {
                // if it was disabled first, open log file
                mLogToFile = openLogFile();
            }
        } else {
            // disable file logging
            closeLogFile();
            mLogToFile = false;
        }
    }

    /**
     * Create and open log file
     *
     * @return true if file log enabled correctly,
     *          false otherwise
     */
    private static boolean openLogFile() {
        // Writes to GLOBAL_TAG + "Log.txt" in the external storage root. The file is opened in
        // append mode, so earlier content is kept.
        boolean status = false;
        if (!isExternalStorageWritable()) {
            android.util.Log.e(GLOBAL_TAG, "Can't access external storage for log file");
        } else {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + GLOBAL_TAG + "Log.txt");
            if (!file.exists()) {
                    try {
                    file.createNewFile();
                } catch (IOException e) {
                    android.util.Log.e(GLOBAL_TAG, "Can't create log file");
                    return status;
                }
            }
            try {
                mBufferedWriter = new BufferedWriter(new FileWriter(file, true));
                status = true;
            } catch (IOException e) {
                android.util.Log.e(GLOBAL_TAG, "Error writing to log file");
                mBufferedWriter = null;
            }
        }
        return status;
    }

    /**
     * Close log file
     */
    private static void closeLogFile() {
        // Does nothing when no file is open.
        if (mBufferedWriter != null) {
            try {
                mBufferedWriter.flush();
            } catch (IOException e) {
                android.util.Log.e(GLOBAL_TAG, "Error closing log file");
            } finally {
                try {
                    mBufferedWriter.close();
                } catch (IOException e) {
                    android.util.Log.e(GLOBAL_TAG, "Error closing log file");
                }
                mBufferedWriter = null;
            }
        }
    }

    /**
     * Log message to file
     * @param level log level
     * @param tag String tag
     * @param message String message
     */
    private static synchronized void logToFile(String level, String tag, String message) {
        // Storage state is checked on every write. While storage is unmounted, lines are dropped
        // and an error is written to logcat.
        if (!isExternalStorageWritable()) {
            android.util.Log.e(GLOBAL_TAG, "Can't access external storage for log file");
        } else {
            if (mBufferedWriter != null) {
                try {
                    // Line format is "dd-MM HH:mm:ss.SSS level tag message". Nothing is flushed
                    // here, so lines stay in the buffer until it fills or closeLogFile runs.
                    mBufferedWriter.append(mDateFormat.format(new Date(System.currentTimeMillis())));
                    mBufferedWriter.append(" ");
                    mBufferedWriter.append(level);
                    mBufferedWriter.append(" ");
                    mBufferedWriter.append(tag);
                    mBufferedWriter.append(" ");
                    mBufferedWriter.append(message);
                    mBufferedWriter.newLine();
                } catch (IOException e) {
                    android.util.Log.e(GLOBAL_TAG, "Error writing to log file");
                }
            }
        }
    }

    /**
     * Check if external storage for log file is writable
     * @return true if external storage is accessible,
     *          false otherwise
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts. A read-only mount does not.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
