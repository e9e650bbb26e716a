/*
 * Stand-in for the device maker's logger library (not available), which IcLog writes through.
 * b(...) opens a log file in logDir; c(...) formats one record, writes it to android.util.Log and,
 * once b(...) was called, appends it to the file. A file that grows past maxFileSize is started
 * anew, its previous content kept as "<name>.log.1".
 */
package com.galvilio.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

import yf.LogLevel;

public class ICLogger {
    public static File logFile;
    public static LogLevel minLevel = LogLevel.kLogLevelDebug;
    public static long maxFileSize;

    /**
     * Opens the log: records go to logDir/namePrefix.log from now on. cacheDir and flag are taken
     * for the library's signature; this stand-in keeps no cache.
     */
    public static synchronized void b(String logDir, String cacheDir, String namePrefix, LogLevel level,
            int maxFileSize, boolean flag) {
        new File(logDir).mkdirs();
        logFile = new File(logDir, namePrefix + ".log");
        minLevel = level;
        ICLogger.maxFileSize = maxFileSize;
    }

    public static void c(String tagName, String tag, String thread, LogLevel level, String file, String function,
            Integer line, String format, Object... args) {
        if (level.ordinal() < minLevel.ordinal()) {
            return;
        }
        String message;
        try {
            message = String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            message = format + " " + Arrays.toString(args);
        }
        String record = "[" + tag + "][" + thread + "][" + file + ":" + function + ":" + line + "] " + message;
        Log.println(priority(level), tagName, record);
        append(record);
    }

    public static int priority(LogLevel level) {
        switch (level) {
            case kLogLevelDebug:
                return Log.DEBUG;
            case kLogLevelInfo:
                return Log.INFO;
            case kLogLevelWarn:
                return Log.WARN;
            default:
                return Log.ERROR;
        }
    }

    public static synchronized void append(String record) {
        if (logFile == null) {
            return;
        }
        if (logFile.length() > maxFileSize) {
            logFile.renameTo(new File(logFile.getPath() + ".1"));
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + record + "\n");
        } catch (IOException e) {
            Log.w("ICLogger", "log file not written: " + e.getMessage());
        }
    }
}
