/*
 * Declares only an empty abstract class nested in an empty abstract class.
 */
package app.media;

public abstract class AudioFocusContract {
    public static abstract class AudioFocusCallbackStub {
    }
}
