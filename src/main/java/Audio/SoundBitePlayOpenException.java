/*
 * Raised by playStart when the native start call returns -1.
 */
package Audio;

public class SoundBitePlayOpenException extends SoundBiteException {
}
