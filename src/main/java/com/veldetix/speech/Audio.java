package com.veldetix.speech;

/**
 * Abstract class for audio from the speech engine. Two classes,
 * AudioDest and AudioSource, inherit from this class.
 *
 *
 */
public abstract class Audio extends NativeObject {

    /**
     * Creates no native peer. Concrete subclasses such as AudioDestFile call their own native
     * create() from their constructors.
     */
    public Audio() {
    }

    /**
     * Retrieves the volume level for the audio object.
     *
     * Returns: An int between 0 (quiet) and 0xffff (maximum volume).
     */
    public native int getLevel() throws SpeechException;

    /**
     * Sets the volume level for the audio object.
     * Params: level - An int between 0 (quiet) and 0xffff (maximum volume).
     */
    public native void setLevel(int level) throws SpeechException;

    /**
     * Retrieves the current position in the stream, measured in bytes.
     *
     * Returns: The position in the stream, measured in bytes.
     */
    public native long getPosn() throws SpeechException;

    /**
     * Retrieves the total number of bytes written in asynchronous I/O operations. This is
     * NOT the same as the size of the stream because a speech engine can produce more data
     * than it writes to the stream (in other words, a text-to-speech engine typically produces
     * more audio than is actually spoken in the stream).
     *
     * Returns: The total number of bytes written.
     */
    public native long getTotal() throws SpeechException;

    /**
     * Retrieves the audio format used by the audio object.
     *
     * Returns: A byte array containing the audio format.
     */
    public native byte[] getWaveFormat() throws SpeechException;

    /**
     * Sets the audio format used by the output device.
     *
     * Params: format - A byte array describing the desired audio format.
     */
    public native void setWaveFormat(byte[] format) throws SpeechException;

    ///////////////////////////////////////////////////////////////////////////
    //
    // ISRCCentral
    //
    public native void claim() throws SpeechException; //IANSRCCentralAudio_::Claim
    /**
     * Native counterpart of claim(). It only calls into native code and keeps no claim state on
     * the Java side.
     */
    public native void unClaim() throws SpeechException; //IANSRCCentralAudio_::UnClaim
    /**
     * The capital S is part of the native method's bound name, so renaming it in Java alone would
     * break the link to its native implementation.
     */
    public native void Stop() throws SpeechException; //IANSRCCentralAudio_::stop
    public native void flush() throws SpeechException; //IANSRCCentralAudio_::flush
    public native void start() throws SpeechException; //IANSRCCentralAudio_::start

}
