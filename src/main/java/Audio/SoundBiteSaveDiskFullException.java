/*
 * Raised by save when the native save call returns -1.
 */
package Audio;

public class SoundBiteSaveDiskFullException extends SoundBiteException {
}
