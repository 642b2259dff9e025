package com.veldetix.speech;

public class AudioDestMultimedia
        extends
            AudioDest {
    /**
     * If create() throws, finalize() can still run later and call destroy() on this partly built
     * object.
     */
    public AudioDestMultimedia() throws SpeechException {
        create();
    }

    /**
     * Finalization releases the native device through destroy(), which can also be called first.
     */
    protected void finalize() {
        destroy();
    }

    /**
     * Retrieves the multimedia device number for the audio object.
     *
     * Returns: An int specifying the audio output device number.
     */
    public native int getDeviceNum() throws SpeechException;

    /**
     * Sets the multimedia device number for the audio object.
     *
     * Params: deviceNumber - An int specifying the audio output device number.
     */
    public native void setDeviceNum(int deviceNumber) throws SpeechException;

    private native void create() throws SpeechException;

    /**
     * Releases the native device; finalization calls it too.
     */
    public native void destroy();
}
