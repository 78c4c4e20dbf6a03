/*
 * Tests SoundBite's format getters, sample-count limits, clearing, saving to WAV and loading back.
 * filled builds a 22050-samples/s bite with known samples, and raw flattens a bite into
 * interleaved little-endian bytes. Between them, saved files, loaded bites and device output can
 * be compared byte for byte. Both helpers are shared with the device tests, and files are written
 * under target/.
 */
package Audio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

public class SoundBiteTest {

    /** A bite of n samples that run through the format's range, different on each channel. */
    static SoundBite filled(boolean stereo, boolean sixteenBit, int n) throws Exception {
	SoundBite bite = new SoundBite(stereo, sixteenBit, SampleRate.R_22050, n);
	// A new bite holds zero samples, as createReadsBackTheChosenFormat checks, so without this raw
	// would write nothing.
	bite.setNumSamples(n);
	for (int i = 0; i < n; i++) {
	    // Stepping by 251 with wraparound spreads values over the range; for 8-bit at i = 3, 0 +
	    // 753 % 256 = 241.
	    bite.left[i] = (short)(bite.getMinSampleRange() + i * 251 % bite.getSampleRange());
	    // Right counts down from the maximum so the two channels hold different values.
	    bite.right[i] = (short)(bite.getMaxSampleRange() - i);
	}
	return bite;
    }

    /** The bite's current samples as WAV and the device lay them out. */
    static byte[] raw(SoundBite bite) {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	// Mono writes left only; stereo interleaves left then right for each sample.
	short[][] channels = bite.getIsStereo() ? new short[][] { bite.left, bite.right } : new short[][] { bite.left };
	for (int i = 0; i < bite.getNumSamples(); i++)
	    for (short[] channel : channels) {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so the low byte comes first; for
		// 8-bit that byte is the unsigned 0 to 255 sample.
		bytes.write(channel[i]);
		// For 16-bit the high byte follows, giving little-endian order, e.g. -32768 becomes 0x00
		// then 0x80.
		if (bite.getIs16bits())
		    bytes.write(channel[i] >> 8);
	    }
	return bytes.toByteArray();
    }

    @Test
    public void sampleRateMainPrintsTheFourRates() {
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	// Output is captured with autoflush and restored in finally, so a failing main cannot leave
	// System.out redirected.
	System.setOut(new PrintStream(printed, true));
	try {
	    SampleRate.main(new String[0]);
	} finally {
	    System.setOut(out);
	}
	// Expected lines use System.lineSeparator to match println on any platform.
	String expected = "";
	for (int rate : new int[] { 8000, 11025, 22050, 44100 })
	    expected += "SampleRate.main: sample rate is: " + rate + System.lineSeparator();
	assertEquals(expected, printed.toString());
    }

    @Test
    public void createReadsBackTheChosenFormat() throws Exception {
	SoundBite bite = new SoundBite(true, true, SampleRate.R_11025, 100);
	assertTrue(bite.getIsStereo());
	assertTrue(bite.getIs16bits());
	assertEquals(11025, bite.getSamplesPerSec());
	assertEquals(100, bite.getMaxNumSamples());
	assertEquals(0, bite.getNumSamples());
	// 16-bit samples are signed: range 65536, minimum -32768, midpoint 0.
	assertEquals(65536, bite.getSampleRange());
	assertEquals(-32768, bite.getMinSampleRange());
	assertEquals(0, bite.getMidSampleRange());
	assertEquals(32767, bite.getMaxSampleRange());

	bite = new SoundBite(false, false, SampleRate.R_8000, 1);
	assertFalse(bite.getIsStereo());
	assertFalse(bite.getIs16bits());
	// 8-bit samples are unsigned, 0 to 255 with midpoint 128.
	assertEquals(256, bite.getSampleRange());
	assertEquals(0, bite.getMinSampleRange());
	assertEquals(128, bite.getMidSampleRange());
	assertEquals(255, bite.getMaxSampleRange());

	// A maximum of zero samples is rejected at construction.
	assertThrows(SoundBiteBadMaxNumSamplesException.class, () -> new SoundBite(false, false, SampleRate.R_8000, 0));
    }

    @Test
    public void setNumSamplesTakesZeroToMax() throws Exception {
	SoundBite bite = new SoundBite(false, true, SampleRate.R_8000, 10);
	bite.setNumSamples(10);
	assertEquals(10, bite.getNumSamples());
	// Valid counts run from 0 to the maximum of 10; one past either end throws.
	assertThrows(SoundBiteBadNumSamplesException.class, () -> bite.setNumSamples(-1));
	assertThrows(SoundBiteBadNumSamplesException.class, () -> bite.setNumSamples(11));
    }

    @Test
    public void clearFillsWithTheMidpoint() throws Exception {
	SoundBite bite = filled(true, false, 50);
	bite.clear();
	for (int i = 0; i < 50; i++) {
	    // Both channels of the 8-bit bite hold the midpoint 128 after clearing.
	    assertEquals(128, bite.left[i]);
	    assertEquals(128, bite.right[i]);
	}
    }

    @Test
    public void saveWritesAWavThatTheJdkReads() throws Exception {
	SoundBite bite = filled(true, true, 1000);
	File file = new File("target/save.wav");
	bite.save(file.getPath());
	AudioInputStream in = AudioSystem.getAudioInputStream(file);
	AudioFormat format = in.getFormat();
	assertEquals(2, format.getChannels());
	assertEquals(16, format.getSampleSizeInBits());
	assertEquals(22050f, format.getSampleRate(), 0);
	assertEquals(1000, in.getFrameLength());
	assertArrayEquals(raw(bite), in.readAllBytes());

	// /dev/full opens but fails every write for lack of space, which save must report as
	// disk-full; a missing directory gives the other save failure.
	assertThrows(SoundBiteSaveDiskFullException.class, () -> bite.save("/dev/full"));
	assertThrows(SoundBiteSaveOtherException.class, () -> bite.save("target/no/such/dir.wav"));
    }

    @Test
    public void loadGivesBackWhatWasSaved() throws Exception {
	// All four channel and width combinations must round-trip, each reusing the same file.
	for (boolean stereo : new boolean[] { false, true })
	    for (boolean sixteenBit : new boolean[] { false, true }) {
		SoundBite bite = filled(stereo, sixteenBit, 300);
		bite.save("target/load.wav");
		SoundBite loaded = new SoundBite("target/load.wav");
		loaded.recordWaitForGet();
		assertEquals(stereo, loaded.getIsStereo());
		assertEquals(sixteenBit, loaded.getIs16bits());
		assertEquals(22050, loaded.getSamplesPerSec());
		// Loading sizes the bite to the file's samples, so maximum and current count are both 300.
		assertEquals(300, loaded.getMaxNumSamples());
		assertEquals(300, loaded.getNumSamples());
		assertArrayEquals(raw(bite), raw(loaded));
	    }
	assertThrows(SoundBiteReadFileException.class, () -> new SoundBite("target/no such file.wav"));
	// Both a missing file and a file that is not WAV give the read-file exception.
	assertThrows(SoundBiteReadFileException.class, () -> new SoundBite("pom.xml"));
    }

    @Test
    public void disposeTwiceIsSafe() throws Exception {
	SoundBite bite = filled(true, true, 10);
	bite.dispose();
	bite.dispose();
	// After dispose the bite reports no samples, and a second dispose must not throw.
	assertEquals(0, bite.getNumSamples());
    }
}
