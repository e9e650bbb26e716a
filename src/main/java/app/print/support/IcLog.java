/*
 * Routes the package's log calls to ICLogger and an optional LogHook. initLogger must run with a
 * Context before file logging works. It builds a directory under the app's files directory,
 * records it in SettingsStore under "log_path", creates the log and cache subfolders and starts
 * ICLogger. Each level wrapper goes through logInternal, which feeds the hook first and writes to
 * ICLogger only when DeviceManagerState holds a Context.
 */
package app.print.support;

import android.content.Context;

import com.galvilio.logger.ICLogger;

import java.io.File;

import yf.LogLevel;

public class IcLog {
    
    public static String rootDir = File.separator + "galvilio" + File.separator;
    public static String dmLogSubdir = File.separator + "dmlogs";
    public static String cacheSubdir = File.separator + "cache";
    public static String tagName = "ICDeviceManager";
    
    public static LogHook hook = null;
    
    public static void initLogger(Context context){
        String logDir = rootDir + "icblesdklogcache";
        String path = context.getFilesDir() + logDir;
        SettingsStore settingsStore = SettingsStore.getInstance();
        settingsStore.putString("log_path", path);
        // rootDir is overwritten with the composed subpath, so any later call builds its path from
        // this new value.
        rootDir = logDir;
        CommonUtils.ensureDirectory(path + dmLogSubdir);
        CommonUtils.ensureDirectory(path + cacheSubdir);
        ICLogger.b(path + dmLogSubdir, path + cacheSubdir, "ICLog", LogLevel.kLogLevelInfo, 10366976, false);
    }

    public static String getLogPath(){
        if(DeviceManagerState.getInstance().getContext() == null){
            return "";
        }
        return SettingsStore.getInstance().getString("log_path");
    }

    public static void logInternal(String tag, String thread, LogLevel level, String filename, String function, Integer line,String formatString, Object ... args){

        // The hook gets the message already formatted, before the Context check and whatever its
        // result. A format string that does not match args throws here.
        if(hook != null){
            String s = String.format(formatString, args);
            hook.onLog("HOOK", tag, thread, level.ordinal(), filename, function, line, s);
        }

        if(DeviceManagerState.getInstance().getContext() == null){
            return;
        }
        
        // Frame 4 of the current stack replaces the passed filename, function and line. The null,
        // null and 0 from the wrappers are used only when the stack is shorter than five frames.
        // The ".java" suffix is stripped from the file name.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if(stackTraceElements != null && stackTraceElements.length >= 5){
            filename = "";
            StackTraceElement stackTraceElement = stackTraceElements[4];
            String filenameV = stackTraceElement.getFileName();
            if(filenameV != null){
                filename = filenameV;
            }
            line = stackTraceElement.getLineNumber();
            function = stackTraceElement.getMethodName();

            filename = filename.replace(".java", "");
        }

        ICLogger.c(tagName, tag, thread, level, filename, function, line, formatString, args);
    }
    
    /**
     * Each wrapper tags the entry with the calling thread's name and its own level.
     */
    public static void debug(String tag, String formatString, Object ... args){
        IcLog.logInternal(tag, Thread.currentThread().getName(), LogLevel.kLogLevelDebug, null, null, 0, formatString, args);
    }
    
    public static void error(String tag, String formatString, Object ... args){
        IcLog.logInternal(tag, Thread.currentThread().getName(), LogLevel.kLogLevelError, null, null, 0, formatString, args);
    }
    
    public static void info(String tag, String formatString, Object ... args){
        IcLog.logInternal(tag, Thread.currentThread().getName(), LogLevel.kLogLevelInfo, null, null, 0, formatString, args);
    }
    
    public static void warn(String tag, String formatString, Object ... args){
        IcLog.logInternal(tag, Thread.currentThread().getName(), LogLevel.kLogLevelWarn, null, null, 0, formatString, args);
    }
}
