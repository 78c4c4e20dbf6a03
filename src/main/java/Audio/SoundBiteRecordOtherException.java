/*
 * Raised by recordStart when the native start call returns -2.
 */
package Audio;

public class SoundBiteRecordOtherException extends SoundBiteException {
}
