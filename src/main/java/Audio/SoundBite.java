/*
 * Wraps a native audio buffer object, reached through an int handle, together with Java-side left
 * and right sample arrays that are passed to native calls for playback, recording and saving.
 * Either constructor creates the native object and then allocates both arrays, and the static
 * block loads the native library before any instance exists. Native methods report failure through
 * negative return codes, which the public wrappers turn into SoundBiteException subclasses.
 * Methods that hand the arrays to native code are synchronized, and dispose releases the native
 * object once, also when called from finalize.
 */
package Audio;

public class SoundBite {

    private native int nconstructorload(String filename);
    
    private native int nconstructor(boolean stereo, 
 		       boolean sixteenBit,
 		       int samplesPerSec,
 		       int maxNumSamples);
    
    private native void ndestructor(int native_object);


    private native boolean ngetIs16bits(int native_object);

    public boolean getIs16bits() {
	return ngetIs16bits(native_object);
    }
    
    private native boolean ngetIsStereo(int native_object);
    
    public boolean getIsStereo() {
	return ngetIsStereo(native_object);
    }
    
    private native int ngetSamplesPerSec(int native_object);
    
    public int getSamplesPerSec() {
	return ngetSamplesPerSec(native_object);
    }


    private native int ngetMaxNumSamples(int native_object);
    
    public int getMaxNumSamples() {
	return ngetMaxNumSamples(native_object);
    }


    private native int ngetNumSamples(int native_object);
    
    public int getNumSamples() {
	return ngetNumSamples(native_object);
    }


    private native int ngetSampleRange(int native_object);


    public int getSampleRange() {
	return ngetSampleRange(native_object);
    }


    private native int ngetMinSampleRange(int native_object);
    
    public int getMinSampleRange() {
	return ngetMinSampleRange(native_object);
    }


    private native int ngetMidSampleRange(int native_object);
   
    public int getMidSampleRange() {
	return ngetMidSampleRange(native_object);
    }
 
 
    private native int ngetMaxSampleRange(int native_object);
    
    public int getMaxSampleRange() {
	return ngetMaxSampleRange(native_object);
    }

    private native int nsetNumSamples(int native_object, int numSamples);

    private native int nsave(int native_object,
			     short left[], 
			     short right[],
			     String filename);

    /**
     * Sample arrays handed to nsave, nplayStart and nrecordWaitForGet; public, so callers read and
     * fill them directly, and their length is fixed by the constructors.
     */
    public short left[];
    public short right[];

    
    private native int nplayStart(int native_object,
			     short left[],
			     short right[]);

    private native int nplayStop(int native_object);

    private native int nrecordStart(int native_object);
    private native int nrecordStop(int native_object);
    private native void nrecordWaitForGet(int native_object,
					  short left[],
					  short right[]);

    private native void nrecordWaitFor(int native_object);

    public void recordWaitFor() {
	nrecordWaitFor(native_object);
    }
    
    private native void nplayWaitFor(int native_object);

    
    public void playWaitFor() {
	nplayWaitFor(native_object);
    }
    



    private native boolean ngetIsRecording(int native_object);

    public boolean getIsRecording() {
	return ngetIsRecording(native_object);
    }

    private native boolean ngetIsPlaying(int native_object);

    public boolean getIsPlaying() {
	return ngetIsPlaying(native_object);
    }
    
    /**
     * Both waits come first, so nsave runs only after recordWaitFor and playWaitFor have returned;
     * -1 maps to the disk-full exception, -2 to the other one, and any other value counts as
     * success.
     */
    public synchronized void save(String filename)
	throws SoundBiteSaveDiskFullException,
		SoundBiteSaveOtherException
    {
	recordWaitFor();
	playWaitFor();
	int result;
	result = nsave(native_object, left, right, filename);
	if (result == -1)
	    throw new SoundBiteSaveDiskFullException();
	else if (result == -2)
	    throw new SoundBiteSaveOtherException();
    }
	

    public SoundBite(String filename)
	throws SoundBiteReadFileException, 
		 SoundBiteAllocBuffersException
    {
	int result;

	// Failure codes: -1 means the file could not be read, -2 that buffers could not be allocated.
	result = nconstructorload(filename);

	if (result == -1)
	    throw new SoundBiteReadFileException();
	else if (result == -2)
	    throw new SoundBiteAllocBuffersException();

	
	// The size comes from the native object, so this read must follow a successful load.
	int maxNumSamples = getMaxNumSamples();
	left = new short[maxNumSamples];
	right = new short[maxNumSamples];
    }

    public SoundBite(boolean stereo, 
		     boolean sixteenBit,
		     SampleRate samplesPerSec,
		     int maxNumSamples)
	throws SoundBiteBadMaxNumSamplesException,
	       SoundBiteAllocBuffersException
    {
	int result = nconstructor(stereo, 
				  sixteenBit,
				  samplesPerSec.toInt(),
				  maxNumSamples);
	if (result == -1)
	    throw new SoundBiteBadMaxNumSamplesException();
	else if (result == -2)
	    throw new SoundBiteAllocBuffersException();

	// Sized from the caller's argument: for example, 44100 with R_44100 gives one second per
	// channel.
	left = new short[maxNumSamples];
	right = new short[maxNumSamples];
    }
    

    static {
        // When PrivilegeManager is absent the error is swallowed; a refusal is only logged, and
        // loading still goes on.
        try {
	    netscape.security.PrivilegeManager.enablePrivilege("UniversalLinkAccess");
	}
	catch (NoClassDefFoundError nodef) {
	}
	catch (netscape.security.ForbiddenTargetException fte) {
	    System.err.println("Audio.SoundBite - static: could not enablePrivilege() .. denied by user");
	    fte.printStackTrace();
	}
	catch (Exception e) {
	    System.err.println("Audio.SoundBite - static: unknown exception while enablePrivilege()");
	    e.printStackTrace();
	}

	try {
	    // Failure to load the native library ends the whole JVM with exit status -1, not just this
	    // class.
	    System.loadLibrary("SoundBite");
	}
	catch (UnsatisfiedLinkError ule) {
	    System.err.println("Audio.SoundBite could not load SoundBite.dll: " + 
			       ule.getMessage());
	    System.exit(-1);
	}

	try {
	    netscape.security.PrivilegeManager.revertPrivilege("UniversalLinkAccess");
	}
	catch (NoClassDefFoundError nodef) {
	}
    }

    /**
     * Handle passed to every native call; dispose resets it to 0.
     */
    private int native_object;
    private boolean been_disposed = false;

    /**
     * been_disposed makes later calls do nothing, so an explicit dispose followed by finalize
     * frees the native object only once.
     */
    public synchronized void dispose() {
	if (!been_disposed) {
	    ndestructor(native_object);
	    native_object = 0;
	    left = null;
	    right = null;
	    been_disposed = true;
	}
    }

    protected void finalize() throws Throwable {
	dispose();
	super.finalize();
    }


    /**
     * Unlike the other wrappers, any negative result throws, not just -1 or -2.
     */
    public void setNumSamples(int numSamples)
	throws SoundBiteBadNumSamplesException
    {
	int result = nsetNumSamples(native_object, numSamples);
	if (result < 0)
	    throw new SoundBiteBadNumSamplesException();
    }



    // static synchronized: starts are serialized across all instances
    private static synchronized int playStart_classsynchronize(SoundBite b) {
	return b.nplayStart(b.native_object, b.left, b.right);
    }
    /**
     * Holds the instance lock and then the class lock inside the helper; -1 raises the open
     * exception, -2 the other one.
     */
    public synchronized void playStart() 
	throws SoundBitePlayOpenException,
		SoundBitePlayOtherException
    {
	int result;
	result = playStart_classsynchronize(this);

	if (result == -1)
	    throw new SoundBitePlayOpenException();
	else if (result == -2)
	    throw new SoundBitePlayOtherException();
    }

    /**
     * Not synchronized, so it can run while another thread holds this instance's lock inside a
     * synchronized method.
     */
    public void playStop()
	throws SoundBitePlayStopException
    {
	int result;
	result = nplayStop(native_object);
	
	if (result == -1)
	    throw new SoundBitePlayStopException();
    }

    /**
     * Same class-wide serialization as the play helper, here for recording starts.
     */
    private static synchronized int recordStart_classsynchronize(SoundBite b) {
	return b.nrecordStart(b.native_object);
    }


    public synchronized void recordStart()
	throws SoundBiteRecordOpenException,
		SoundBiteRecordOtherException
    {
	int result;
	result = recordStart_classsynchronize(this);

	if (result == -1)
	    throw new SoundBiteRecordOpenException();
	else if (result == -2)
	    throw new SoundBiteRecordOtherException();
    }


    /**
     * Passes the Java arrays to native code while holding the instance lock, so save and playStart
     * on this object wait meanwhile.
     */
    public synchronized void recordWaitForGet() {
	nrecordWaitForGet(native_object, left, right);
    }

    public void recordStop()
	throws SoundBiteRecordStopException
    {
	int result = nrecordStop(native_object);
	if (result == -1)
	    throw new SoundBiteRecordStopException();
    }

    /**
     * Fills both channels with the native mid-range value over getMaxNumSamples entries; the short
     * cast keeps only the low 16 bits.
     */
    public void clear() {
	int maxNumSamples = getMaxNumSamples();
	int midSampleRange = getMidSampleRange();
	for (int i=0; i<maxNumSamples; ++i) {
	    left[i] = right[i] = (short)midSampleRange;
	} 	       
    }	

}
