/*
 * Raised by the file-loading SoundBite constructor when native loading returns -1.
 */
package Audio;

public class SoundBiteReadFileException extends SoundBiteException {
}
