package com.veldetix.speech;

/**
 * Not abstract: every callback has an empty default, so a subclass overrides only the
 * notifications it needs.
 */
public class TTSBufNotifySink
        extends
            NativeObject {
    /**
     * Bit flags, each a distinct power of two, meant to be combined with |. For example, DONE |
     * BOOKMARK is 5.
     */
    public static final byte DONE = 1;
    public static final byte STARTED = 2;
    public static final byte BOOKMARK = 4;
    public static final byte POSITION = 8;

    private byte listenFlags = 0;

    /**
     * Protected, so only a subclass chooses which notifications it listens for, passed as the OR
     * of the flags above.
     */
    protected TTSBufNotifySink(byte listenFlags) {
        this.listenFlags = listenFlags;
    }

    /**
     * Called to indicate the currently selected text-to-speech mode has finished speaking
     * the data queued using ITTSCentralW::TextData( ) (or the same function described in
     * this section).
     *
     * Params:
     *        timestamp = Contains an index into the stream of text data,
     *                  representing the point in the queued text where the TextDataDone( )
     *                  function occured.
     *        flags = Currently unused.
     */
    protected void textDataDone(long timestamp, int flags) {
    }

    /**
     * Called by the TTS mode when it has actually begun converting text to speech for
     * the application. This occurs after a call to TextData( ) (or similar function) and
     * potentially also after an audioReset( ) operation.
     *
     * Params: timestamp = Contains a timestamp, representing the point in the queued text
     *         where the TextDataStarted( ) function occurs.
     */
    protected void textDataStarted(long timestamp) {
    }

    /**
     * Called when the TTS mode encounters a bookmark and speaks the text up to that bookmark.
     *
     * Params: timestamp - Contains a timestamp corresponding to the point in the queued
     *         text where the BookMark( ) function occurs.
     *
     * bookMarkId - The unsigned long identification number contained in the BookMark rule
     *            in text from a call TTSCentral::TextData( ) and having a 32-bit sized data
     *            field. This value is used to identify the bookmark.
     */
    protected void bookMark(long timestamp, int bookMarkId) {
    }

    /**
     * Indicates the position of the word currently being spoken, as an offset from the
     * beginning of the buffer.
     *
     * Params: timestamp - The timestamp in the word stream corresponding to the start
     *         of the word speaking currently.
     *
     * wordStartCharPos - The ULONG character position of the word currently being spoken from
     * the beginning of the string buffer.
     */
    protected void wordPosition(long timestamp, int wordStartCharPos) {
    }
}
