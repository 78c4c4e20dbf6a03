/*
 * Raised by save when the native save call returns -2.
 */
package Audio;

public class SoundBiteSaveOtherException extends SoundBiteException {
}
