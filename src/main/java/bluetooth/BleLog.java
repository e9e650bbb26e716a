/*
 * Static logger that sends Bluetooth messages to logcat when enabled and, after init with a
 * non-empty path, to a file through a writer on a background handler thread. Each public entry
 * point checks the enabled flag, the file flag or both, then goes through logInternal, which walks
 * the current stack to find the first frame outside this class. That frame supplies the logcat tag
 * and the class, method, file and line shown in each formatted entry. All state is in static
 * fields that init sets.
 */
package bluetooth;

import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BleLog {
    private static final String TAG = BleLog.class.getName();
    private static final int LEVEL_INFO = 0;
    private static final int LEVEL_ERROR = 1;
    private static final int LEVEL_DEBUG = 2;
    private static final int LEVEL_WARN = 3;
    public static String defaultTag = "TagBle";
    public static boolean enabled = false;
    public static boolean fileLogEnabled = false;
    public static LogFileWriter fileLogger;
    public static HandlerThread logThread;
    /**
     * Two mebibytes, 2 * 1024 * 1024 = 2097152 bytes, given to the file handler as its size limit.
     */
    private static final int MAX_LOG_SIZE = 2 * 1024 * 1024;
    public static int maxFileSize = MAX_LOG_SIZE;

    /**
     * An empty path turns file logging off but leaves any earlier fileLogger and logThread in
     * place. A non-empty path starts a new HandlerThread on each call. maxFileSize is read here,
     * so later changes do not reach a handler that already exists.
     */
    public static void init(String path, String fileName, boolean isLogEnable) {
        enabled = isLogEnable;
        if (TextUtils.isEmpty(path)) {
            fileLogEnabled = false;
        } else {
            if (TextUtils.isEmpty(fileName)) {
                fileName = "BleLog.txt";
            }
            fileLogEnabled = true;
            // The thread must be started before getLooper, because the looper the write handler
            // runs on only exists once the thread is running.
            logThread = new HandlerThread(defaultTag);
            logThread.start();
            LogFileWriter
                    .WriteHandler fileHandler = new LogFileWriter
                    .WriteHandler(logThread.getLooper(), path, fileName, maxFileSize);
            fileLogger = new LogFileWriter(fileHandler);

        }

    }

    /**
     * Passes empty path and file name to init, so this also turns file logging off.
     */
    public static void setEnabled(boolean isLogEnable) {
        init("", "", isLogEnable);
    }

    public static void error(String content) {
        errorWithTag(defaultTag, content);
    }

    /**
     * Logs at error level to logcat only when enabled; the file write depends only on
     * fileLogEnabled, so it still happens when logcat output is off.
     */
    public static void errorWithTag(String tag, String content) {
        if (enabled) {
            logWithLevel(content, LEVEL_ERROR);
        }
        writeIfFileEnabled(content);
    }

    public static void info(String content) {
        infoWithTag(defaultTag, content);
    }

    public static void infoWithTag(String tag, String content) {
        if (enabled) {
            logWithLevel(content, LEVEL_INFO);
        }
    }

    public static void infoAndFile(String content) {
        if (enabled) {
            logWithLevel(content, LEVEL_INFO);
        }

        writeIfFileEnabled(content);
    }

    public static void infoWithTagAndFile(String tag, String content) {
        if (enabled) {
            logWithLevel(content, LEVEL_INFO);
        }
        writeIfFileEnabled(content);
    }

    public static void debugWithTag(String tag, String content) {
        if (enabled) {
            logWithLevel(content, LEVEL_DEBUG);
        }
    }

    /**
     * Writes one formatted entry through fileLogger and skips logcat; nothing is written while
     * fileLogger is null.
     */
    public static void writeToFile(String content) {
        logInternal(defaultTag, content, LEVEL_INFO, true);
    }

    public static void logWithLevel(String content, int level) {
        logInternal(defaultTag, content, level, false);
    }

    /**
     * index + 1 is the first frame not belonging to this class, so realI starts at 1 and the loop
     * runs once for that frame. If no such frame is found, index is -1 and frame 0 is used. In
     * file mode it writes one entry and returns before the level switch.
     */
    public static void logInternal(String tag, String content, int level, boolean isWriteFile) {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        int index = findCallerIndex(stackTraces);

        int realI = index + 1 > stackTraces.length ? stackTraces.length - index - 1 : 1;
        while (realI > 0 && index + realI < stackTraces.length) {
            int traceIndex = index + realI;
            StackTraceElement element = stackTraces[traceIndex];
            String elementTag = buildTag(element);
            if (isWriteFile) {
                if (fileLogger != null) {
                    fileLogger.writeLog(formatMessage(content, element));
                }
                return;
            }
            switch (level) {
                case LEVEL_INFO:
                    Log.i(elementTag, formatMessage(content, element));
                    break;

                case LEVEL_ERROR:
                    Log.e(elementTag, formatMessage(content, element));
                    break;

                case LEVEL_DEBUG:
                    Log.d(elementTag, formatMessage(content, element));
                    break;

                case LEVEL_WARN:
                    Log.w(elementTag, formatMessage(content, element));
                    break;

                // Any level outside the four constants goes to verbose with the raw content,
                // without the header that formatMessage adds.
                default:
                    Log.v(elementTag, content);
                    break;
            }
            realI--;
        }
    }

    public static void writeIfFileEnabled(String content) {

        if (fileLogEnabled) {
            writeToFile(content);
        }
    }

    /**
     * The scan starts at frame 2 and returns one less than the first frame whose class name
     * differs from this class's full name. For example, with frames 2 and 3 in this class and
     * frame 4 in a caller, it returns 3. It returns -1 if every frame from 2 on belongs here.
     */
    public static int findCallerIndex(StackTraceElement[] stackTraces) {
        for (int i = 3 - 1; i < stackTraces.length; i++) {
            if (!stackTraces[i].getClassName().equals(TAG)) {
                return i - 1;
            }
        }

        return -1;
    }

    /**
     * For a frame in class a.b.c.D this gives "Tag_c_D"; for bluetooth.ScanRecord there is no
     * third package segment, so it gives "Tag__ScanRecord".
     */
    public static String buildTag(StackTraceElement element) {
        return "Tag_" + getPackageSegment(element.getClassName()) + "_"
                + getSimpleClassName(element.getClassName());
    }

    public static String formatMessage(String content, StackTraceElement element) {
        String logInfo = "";
        // A new SimpleDateFormat on each call means no formatter instance is shared between
        // threads, since that class is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        String formattedDate = dateFormat.format(new Date());
        logInfo += "\n-------------------------------------------------------";
        logInfo += "\n|" + formattedDate;
        logInfo += "\n|" + getSimpleClassName(element.getClassName()) + "."
                + element.getMethodName() + "  (" + element.getFileName() + ":" + element.getLineNumber() + ")";
        logInfo += "\n||==>" + content + "\n-------------------------------------------------------\n";

        return logInfo;
    }

    /**
     * Returns the third dot-separated part of the name, or "" when the name is null or has fewer
     * than three parts.
     */
    public static String getPackageSegment(String className) {
        String segment = "";
        if (className == null) {
            return segment;
        }
        String[] split = className.split("\\.");
        if (split.length > 2) {
            segment = split[2];
        }

        return segment;
    }

    public static String getSimpleClassName(String className) {
        if (className == null) {
            return "";
        }
        // With no dot, lastIndexOf returns -1, and substring(0) gives back the whole name.
        int index = className.lastIndexOf(".");
        return className.substring(index + 1);
    }

}
