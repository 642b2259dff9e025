/*
 * Writable audio destination backed by a named file: the constructor passes the name to native
 * create(), and destroy() releases it, either when called directly or from finalization.
 */
package com.veldetix.speech;

public class AudioDestFile
        extends
            AudioDest {
    public AudioDestFile(String fileName) throws SpeechException {
        create(fileName);
    }

    //IANSRCCentralConfig_::flushFile
    //   flush
    public native void flushFile() throws SpeechException;

    protected void finalize() {
        destroy();
    }

    private native void create(String fileName) throws SpeechException;

    public native void destroy();
}
