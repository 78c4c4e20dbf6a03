/*
 * Raised by either SoundBite constructor when native creation returns -2.
 */
package Audio;

public class SoundBiteAllocBuffersException extends SoundBiteException {
}
