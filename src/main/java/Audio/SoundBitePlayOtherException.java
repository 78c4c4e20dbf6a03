/*
 * Raised by playStart when the native start call returns -2.
 */
package Audio;

public class SoundBitePlayOtherException extends SoundBiteException {
}
