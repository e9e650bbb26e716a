/*
 * Callback that IcLog.logInternal invokes with every formatted message and its level's ordinal.
 */
package app.print.support;

public interface LogHook
{
    void onLog(String tagName, String tag, String thread, int level, String fileName, String function, Integer line, String log);
}
