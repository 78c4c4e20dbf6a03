/*
 * Raised by recordStart when the native start call returns -1.
 */
package Audio;

public class SoundBiteRecordOpenException extends SoundBiteException {
}
