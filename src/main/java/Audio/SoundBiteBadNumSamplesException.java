/*
 * Raised by setNumSamples whenever the native call returns any negative value.
 */
package Audio;

public class SoundBiteBadNumSamplesException extends SoundBiteException {
}
