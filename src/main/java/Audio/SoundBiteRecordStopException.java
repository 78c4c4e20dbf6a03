/*
 * Raised by recordStop when the native stop call returns -1.
 */
package Audio;

public class SoundBiteRecordStopException extends SoundBiteException {
}
