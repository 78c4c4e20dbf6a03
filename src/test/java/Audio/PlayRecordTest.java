/*
 * Checks that playing a bite writes its samples to target/played.raw and that recording reads them
 * from target/recorded.raw, comparing both with the bytes raw lays out, then round-trips a
 * recording through a saved WAV.
 */
package Audio;

import static Audio.SoundBiteTest.filled;
import static Audio.SoundBiteTest.raw;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** Plays and records through the device stand-in, stubs/asound.conf. */
public class PlayRecordTest {

    /**
     * PLAYED is produced by each play; RECORDED must already hold the bytes before recordStart is
     * called.
     */
    static final Path PLAYED = Path.of("target/played.raw"), RECORDED = Path.of("target/recorded.raw");

    @Test
    public void playWritesTheSamplesToTheDevice() throws Exception {
	for (SoundBite bite : new SoundBite[] { filled(true, true, 5000), filled(false, false, 5000) }) {
	    // Deleting first means the comparison sees only this pass's bytes, not those left by the
	    // previous bite.
	    Files.deleteIfExists(PLAYED);
	    bite.playStart();
	    bite.playWaitFor();
	    assertFalse(bite.getIsPlaying());
	    assertArrayEquals(raw(bite), Files.readAllBytes(PLAYED));
	}
    }

    @Test
    public void recordGetsTheSamplesFromTheDevice() throws Exception {
	SoundBite source = filled(true, true, 5000);
	// Five thousand 16-bit stereo samples are written as the bytes the recording will read.
	Files.write(RECORDED, raw(source));
	SoundBite bite = new SoundBite(true, true, SampleRate.R_22050, 5000);
	bite.recordStart();
	bite.recordWaitFor();
	assertFalse(bite.getIsRecording());
	assertEquals(5000, bite.getNumSamples());
	bite.recordWaitForGet();
	assertArrayEquals(source.left, bite.left);
	assertArrayEquals(source.right, bite.right);

	Files.delete(RECORDED);
	// With the input file gone, opening the device for recording is expected to fail with the open
	// exception.
	assertThrows(SoundBiteRecordOpenException.class, bite::recordStart);
    }

    @Test
    public void aSavedRecordingLoadsBack() throws Exception {
	SoundBite source = filled(false, false, 800);
	Files.write(RECORDED, raw(source));
	SoundBite bite = new SoundBite(false, false, SampleRate.R_22050, 800);
	bite.recordStart();
	bite.recordWaitForGet();
	bite.save("target/recorded.wav");
	SoundBite loaded = new SoundBite("target/recorded.wav");
	loaded.recordWaitForGet();
	// Recorded, saved and loaded back, the 8-bit mono samples must match the written ones byte for
	// byte.
	assertArrayEquals(raw(source), raw(loaded));
    }
}
