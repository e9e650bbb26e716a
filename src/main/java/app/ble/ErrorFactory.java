package app.ble;

/**
 * Builds the exceptions BleHandler posts with failed results.
 */
public class ErrorFactory {

    public static Exception exception(ErrorCode code) {
        // The message is the name of the ErrorCode constant.
        return new Exception(code.name());
    }

    /** A GATT callback that reported a non-zero status. */
    public static Exception gattException(int status, String message) {
        // Only message goes into the exception; status is not kept.
        return new Exception(message);
    }

    /** A GATT call the stack refused. */
    public static Exception operationException(int code, String message) {
        return new Exception(message);
    }
}
