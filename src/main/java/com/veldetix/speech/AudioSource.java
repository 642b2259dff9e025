package com.veldetix.speech;

/**
 * Abstract class for read only audio in the engine.
 *
 *
 */
public class AudioSource
        extends
            Audio {
    /**
     * Creates no native peer, unlike AudioSourceFile, so an object built directly from this class
     * has no native create() call behind it.
     */
    public AudioSource() {
    }

    /**
     * Retrieves the number of bytes of data available in the input device. This member
     * of the interface can be called from a different thread to determine the number of
     * available bytes.
     *
     * Returns: The number of bytes of data available.
     */
    public native int getDataAvailable() throws SpeechException;

    /**
     * Retrieves a specified amount of data from the input device.
     *
     * Params: bytes - The number of bytes to retrieve from the speech engine.
     *
     * Returns: Returns what is returned from the engine.
     */
    public native byte[] getData(int bytes) throws SpeechException;
}
