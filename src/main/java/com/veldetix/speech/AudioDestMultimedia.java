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
     * destroy() is private in this class, so the native release happens only through finalization.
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

    private native void destroy();
}
