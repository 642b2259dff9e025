package com.veldetix.speech;

/**
 * Abstract though every callback has an empty default. TTSMode.addSink refuses a sink already
 * registered with another mode, so one sink serves one mode at a time.
 */
public abstract class TTSNotifySink
        extends
            NativeObject {

    /**
     * Bit flags, each a distinct power of two, combined with |. SpeechWaiter passes START | STOP,
     * which is 6.
     */
    public final static byte ATTRIB = 1;

    public final static byte START = 2;

    public final static byte STOP = 4;

    public final static byte VISUAL = 8;

    // combination of the notification flags above this sink listens for
    private byte listenFlags = 0;

    /**
     * The flags are set only here, so listening for other notifications needs a new sink.
     */
    protected TTSNotifySink(byte listenFlags) {
        this.listenFlags = listenFlags;
    }

    /**
     * Notifies the client that an audio-attribute value has changed. This call is
     * triggered by a call to audioPause( ) and a call to audioResume( ).
     * 
     * @param audioAttribs - May be one of three values:
     *                 ATTRVOLUME. The client changed the volume of the TTS engine.
     *                 ATTRSPEED. The client changed the speed of the TTS engine.
     *                 ATTRPITCH. The client changed the pitch of the TTS engine.
     */
    protected void attribChanged(int audioAttribs) {
    }

    /**
     * Signals when the TTS mode has begun speaking text. If there are multiple text strings queued,
     * the notification takes place between them.
     *
     * @param timestamp - Contains a timestamp. This parameter represents
     * the most recently processed word marker (slightly before the word is spoken).
     */
    protected void audioStart(long timestamp) {
    }

    /**
     * Indicates that the TTS mode has stopped speaking for a TextData( ) operation or
     * on an audioReset( ) operation. If there are multiple text strings queued, the notification
     * takes place between them.
     *
     * @param timestamp - Contains a timestamp. This parameter represents the most
     * recently processed word marker (slightly before the word is spoken).
     * audioReset( )
     */
    protected void audioStop(long timestamp) {
    }

    /**
     * Implement this method to receive notification of visual (viseme) and stress information.
     * 
     * Params: currentTime - An index into the stream of text data, representing the point in the
     *         queued text that the visual( ) notification occurs
     * 
     * currentViseme - The current English class (viseme).
     *
     * nextViseme - The next English class (viseme).
     *
     * stress - DWORD field that holds a symbol translation from the (Major Product)
     *        character set. One of seven possible flags that compose a bit-mask that
     *        describe the state of the engine. Use this to determine the prosodic
     *        stress associated with the current viseme.
     *
     * mouth - The address of an instance of the TTSMouth class that describes the
     *     current English class (viseme).
     */
    protected void visual(long currentTime, char currentViseme,
            char nextViseme, int stress, TTSMouth mouth) {
    }

    /**
     * Called by SAPI to notify the client when the TTS object is being unloaded.
     * The client can execute any last-minute cleanup, and it must return with
     * this function before the Unregister call returns.
     */
    protected void onDestroy() {
    }
}
