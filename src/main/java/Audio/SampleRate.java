/*
 * Fixed set of four sample rates held as singleton constants; the private constructor stops any
 * other rate from being made, and toInt gives the rate in samples per second, which main prints
 * for each constant.
 */
package Audio;

public final class SampleRate {

    private SampleRate(int id) { this.id = id; }
    
    public int toInt() { return id; }

    private int id;

    public static final SampleRate R_8000 = new SampleRate(8000);
    public static final SampleRate R_11025 = new SampleRate(11025);
    public static final SampleRate R_22050 = new SampleRate(22050);
    public static final SampleRate R_44100 = new SampleRate(44100);

    public static void main(String argv[])
    {
	SampleRate rates[] = { SampleRate.R_8000, 
			       SampleRate.R_11025, 
			       SampleRate.R_22050, 
			       SampleRate.R_44100 };

	for (int i = 0; i < rates.length; i++)
	    System.out.println("SampleRate.main: sample rate is: " +
			       rates[i].toInt());
    }
    
}
