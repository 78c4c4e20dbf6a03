/*
 * Raised by the sizing SoundBite constructor when native creation returns -1.
 */
package Audio;

public class SoundBiteBadMaxNumSamplesException extends SoundBiteException 
{}
