package com.veldetix.speech;

/**
 * Abstract class for writable audio in the speech engine.
 *
 */
public abstract class AudioDest
        extends
            Audio {
    /**
     * Creates no native peer. Subclasses create it in their own constructors.
     */
    public AudioDest() {
    }

    /**
     * Inserts a specified number of milliseconds of silence in the stream.
     *
     * Params: duration - An int specifying the number of milliseconds of silence
     */
    public native void insertPause(int duration) throws SpeechException; //IANSRCCentralAudio_::insert

    /**
     * Takes raw audio bytes, where insertPause takes a silence length in milliseconds.
     */
    public native void insertData(byte[] data) throws SpeechException; //IANSRCCentralAudio_::insert
}
