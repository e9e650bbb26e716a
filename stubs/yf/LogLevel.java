/*
 * Stand-in for the log level of the device maker's logging library (not available), for
 * com.galvilio.logger.ICLogger. Lowest to highest; IcLog hands ordinal() to its hook.
 */
package yf;

public enum LogLevel {
    kLogLevelDebug,
    kLogLevelInfo,
    kLogLevelWarn,
    kLogLevelError
}
