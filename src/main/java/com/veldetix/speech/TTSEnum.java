package com.veldetix.speech;

/**
 * Used to retrieve speech synthesizer (TTS) mode information matching
 * specified language features, and to select a particular mode.
 *
 * You can retrieve a list of engines loaded in the system. Then you could
 * select a mode by searching for a specific name.
 * 
 * <code>
 *   TTSEnum ttse = new TTSEnum();
 *   TTSModeInfo modeInfo;
 *
 *   while ((modeInfo = ttse.next()) != null) {
 *       System.out.println("Name: " + modeInfo.getModeName()
 *                          + " Language: " + modeInfo.getLanguage());
 *   }
 *
 *       TTSModeInfo ti;
 *       while ((ti = ttse.next()) != null) {
 *           ttse.select(ti.getModeId(),null);
 *       }
 *
 * 
 * </code>
 *
 *
 */
public class TTSEnum
        extends
            NativeObject {

    /**
     * create() runs before init(). If init() throws, finalize() still calls destroy() later on
     * this object.
     */
    public TTSEnum() throws SpeechException {
        create();
        init();
    }

    protected void finalize() {
        destroy();
    }

    private native void create();

    public native void destroy();

    private native void init() throws SpeechException;

    /** Enumerates available TTS modes. The system maintains an enumeration of
     * those TTS modes installed on the system that match the criteria set in
     * the TTSModeInfo object pointed to by tti. This method fills in one
     * TTSModeInfo structure matching the specified criteria and increments
     * the enumeration. This method fills in the fields of the TTSModeInfo passed
     * in the structure, pointed to by the parameter tti.
     *
     * NOTE: In cases where the application does not set a field of the TTSModeInfo
     * structure, that field is not compared in the enumeration.
     *
     * Returns:
     * true if a TTSModeInfo structure is returned,
     * false if there are no more matches.
     */
    public native boolean next(TTSModeInfo tti) throws SpeechException;

    /**
     * Each call builds a fresh TTSModeInfoImpl with an empty LanguageImpl for native code to fill.
     * It returns null, not an exception, once the enumeration is exhausted.
     */
    public TTSModeInfo next() throws SpeechException {
        TTSModeInfo tti = new TTSModeInfoImpl();
        tti.setLanguage(new LanguageImpl());
        return next(tti)
                ? tti
                : null;
    }

    /** Skips down the engine enumeration list by the specified number.
     */
    public native void skip(int offset) throws SpeechException;

    /** Resets the enumeration to its state
     * immediately after an ITTSEnum object is created.
     */
    public native void reset() throws SpeechException;

    /** Selects a TTS mode for a speaker, based on the specified TTS Mode ID
     * and resource objects. SAPI translates the objects into the best mode ID.
     * @param dest TODO: Not done yet see MSDN
     */
    public native TTSMode select(byte[] ttModeID, AudioDest dest) throws SpeechException;

    /**
     * Converts the text ID with string2Bytes and then uses the byte[] form.
     */
    public TTSMode select(String ttModeID, AudioDest dest) throws SpeechException {
        return select(string2Bytes(ttModeID), dest);
    }

    /** Skips to next item in list.
     * @see #skip(int)
     */
    public void skip() throws SpeechException {
        this.skip(1);
    }

    /** Finds the ITTSModeInfo for the mode with the given modeName String.
      if not found it will throw an exception
     */
    public TTSModeInfo findByModeName(String modeName) throws SpeechException {
        // Rejected up front with a named message before any enumeration starts.
        if (modeName == null) {
            throw new NullPointerException("name==null");
        }

        TTSModeInfo tti = null;
        // Uses a new enumeration rather than this one, so this object's position is left alone and
        // the search always starts at the first mode.
        TTSEnum ttsenum = new TTSEnum();
        while (true) {
            tti = ttsenum.next();
            if (tti == null) {
                ttsenum.destroy();
                // Running out of modes throws, so this method never returns null.
                throw new SpeechException("Mode with name '" + modeName
                        + "' not found.");
            }

            // The first exact, case-sensitive match wins. A mode whose name is null never matches.
            if (modeName.equals(tti.getModeName())) {
                ttsenum.destroy();
                return tti;
            }
        }
    }
}
