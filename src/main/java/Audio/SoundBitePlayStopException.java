/*
 * Raised by playStop when the native stop call returns -1.
 */
package Audio;

public class SoundBitePlayStopException extends SoundBiteException {
}
