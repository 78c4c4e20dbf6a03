/*
 * Checked base class extended by each SoundBite failure exception here.
 */
package Audio;

public class SoundBiteException extends Exception {
}
