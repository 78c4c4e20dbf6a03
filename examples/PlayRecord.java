import Audio.SampleRate;
import Audio.SoundBite;

/**
 * Example: plays the WAV file named first, then records a bite of the same format and length and
 * saves it as the WAV file named second.
 */
public class PlayRecord {

    public static void main(String[] args) throws Exception {
	SoundBite played = new SoundBite(args[0]);
	played.recordWaitForGet();
	System.out.println(args[0] + ": " + (played.getIsStereo() ? "stereo" : "mono") + ", "
			   + (played.getIs16bits() ? 16 : 8) + "-bit, " + played.getSamplesPerSec()
			   + " samples/s, " + played.getNumSamples() + " samples");
	played.playStart();
	played.playWaitFor();
	System.out.println("played " + args[0]);

	SampleRate rate = null;
	for (SampleRate r : new SampleRate[] { SampleRate.R_8000, SampleRate.R_11025,
					      SampleRate.R_22050, SampleRate.R_44100 })
	    if (r.toInt() == played.getSamplesPerSec())
		rate = r;
	if (rate == null)
	    throw new IllegalArgumentException("SoundBite has no sample rate " + played.getSamplesPerSec());
	SoundBite recorded = new SoundBite(played.getIsStereo(), played.getIs16bits(), rate,
					   played.getNumSamples());
	recorded.recordStart();
	recorded.recordWaitForGet();
	recorded.save(args[1]);
	System.out.println("recorded " + recorded.getNumSamples() + " samples into " + args[1]);
    }
}
