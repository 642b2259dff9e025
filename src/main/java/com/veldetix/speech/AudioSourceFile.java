/*
 * Readable audio source backed by a named file: the constructor hands the name to native create(),
 * and destroy() releases it, either when called directly or from finalization.
 */
package com.veldetix.speech;

public class AudioSourceFile
        extends
            AudioSource {
    public AudioSourceFile(String fileName) throws SpeechException {
        create(fileName);
    }

    //IANSRCCentralConfig_::flushFile
    //   flush
    public native void flushFile() throws SpeechException;

    protected void finalize() {
        destroy();
    }

    private native void create(String fileName) throws SpeechException;

    /**
     * Releases the native file; finalization calls it too.
     */
    public native void destroy();
}
