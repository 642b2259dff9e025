package com.veldetix.speech;

import java.util.HashMap;
import java.util.Map;

/** The TTSMode class serves as a proxy for a speech engine (TTS) mode. There
 * can be many modes (objects) for a particular speech engine, but each
 * mode has one CLSID and one MODEID. In addition to TTS-specific
 * functionality, SAPI provides an application programming interface (API) for controlling
 * the speech engine and querying the speech queue. The API calls directly to the SAPI. 
 * The object does not output directly to the engine.
 *
 *
 * @see TTSEnum
 *
 */
public class TTSMode extends NativeObject {
    /**
     * Maps each sink added through addSink to the Integer ID that _register returned. removeSink
     * reads the ID back from here.
     */
    private Map sinkMap = new HashMap();

    /**
     * Releases the native mode during finalization. destroy() is public, so an explicit call can
     * come first.
     */
    protected void finalize() {
        destroy();
    }

    /** Processes the specified text and converts it to speech using the current TTS mode for the object.
     * The text to be spoken can contain formatting and control tags, as well as bookmarks.
     * Words in the text queue are rendered by the engine unless the language and domain ID's in the
     * text do not match the TTS for the mode.
     * @param charSet If the specified text is a bookmark, the member is one of the following values: CHARSET_TEXT. Standard spoken text is provided.
     * CHARSET_IPAPHONETIC. Phonetic notation based on the International Phonetic Alphabet specification is provided, which is part of the
     * included text. CHARSET_ENGINEPHONETIC. Phonetic notation from the specific speech engine is being provided.
     *  This text must match the specific TTS mode used in order for the mode to speak.
     */
    public void textData(byte charSet, int dataAttributes, String textData)
            throws SpeechException {
        // Same as the four-argument form with a null TTSBufNotifySink, so that form must accept a
        // null sink.
        this.textData(charSet, dataAttributes, textData, null);
    }

    public void speak(String text)
            throws SpeechException {
        // Passes false for purgeBefore and no buffer sink.
        this.speak(text, false, null);
    }

    /**
     * Public here, and no constructor in this class calls it, so a caller must invoke create()
     * before using the native methods.
     */
    public native void create() throws SpeechException;

    public native void destroy();

    //IAnSRCTTSAux_::putAudioObject
    //   putWaveFormat, setInstance, claim

    /**
     * Initialises the AudioDest object of this TTSMode.
     * 
     * @param dest
     * @throws SpeechException
     *
     */
    public native void initAudioDestObject(AudioDest dest) throws SpeechException;

    /**
     * Initializes the AudioDestMultimedia object of this TTSMode. 
     * @param deviceNumber
     * @throws SpeechException
     */
    public native void initAudioDestMM(int deviceNumber)
            throws SpeechException;

    /**
     * Init the tts mode. Calls {link ITTSCentralW::Select} and registers
     * a <code>TTSNotiffySink</code>to provide notificaitons. 
     * @throws SpeechException
     */
    public native void init() throws SpeechException;

    //IANSRCTTSCentral_::Select(stupid)
    //   Give it the empty GUID "{00000000-...}"
    public native void init(byte[] modeID) throws SpeechException;

    /**
     * Converts the text ID with string2Bytes and then uses the byte[] form.
     */
    public void init(String modeID) throws SpeechException {
        init(string2Bytes(modeID));
    }

    /**
     * Retrieves the pitch for the current TTS mode.
     * Returns: The pitch for the mode.
     */
    public native short getPitch() throws SpeechException;

    public native void setPitch(short pitch) throws SpeechException;

    public native int getRealTime() throws SpeechException;

    /** 
     * Sets the real-time playback of the current TTS mode. 
     * Params: rtm - An int semaphor for real-time synthesis performance. 1 means real-time synthesis performance is the first priority. 0 means
     * there is no set priority for the synthesis.
     * @see getRealTime()
     */
    public native void setRealTime(int realtime) throws SpeechException;

    public native int getSpeed() throws SpeechException;

    /**
     * 
     * Sets the speed at which the current TTS mode speaks in words per minute.
     * This is normally set to the typical speaking speed of the mode (see getSpeed())
     */
    public native void setSpeed(int speed) throws SpeechException;

    /**
     * Retrieves the volume for the current TTS mode.
     * Returns: - An int between 0 (silence) and 0xffff (maximum volume).
     */
    public native int getVolume() throws SpeechException;

    /**
     * Sets the volume for the current TTS mode.
     * @param volume - An int between 0 (silence) and 0xffff (maximum volume).
     */
    public native void setVolume(int volume) throws SpeechException;

    //IANSRCTTSCentral_::AudioPause
    //   pause
    public native void audioPause() throws SpeechException;

    //IANSRCTTSCentral_::AudioReset
    //   reset
    public native void audioReset() throws SpeechException;

    //IANSRCTTSCentral_::AudioResume
    //   start
    public native void audioResume() throws SpeechException;

    //IANSRCTTSCentral_::TextDataRaw

    /**
     * Causes a section of text to be processed immediately.
     * @param text
     * @throws SpeechException
     */
    public native void inject(String text) throws SpeechException;

    /**
     * Retrieves information about the TTS mode for this speaker, and places the information in a
     * ITTSModeInfo information object provided by the TTSEnum class.
     * @throws SpeechException
     */
    public native void getMode(TTSModeInfo mode) throws SpeechException;

    /**
     * Builds a fresh TTSModeInfoImpl with an empty LanguageImpl before the native call, the same
     * way TTSEnum.next does. If getMode throws, the partly filled object is dropped.
     */
    public TTSModeInfo getMode() throws SpeechException {
        TTSModeInfo tti = new TTSModeInfoImpl();
        tti.setLanguage(new LanguageImpl());
        getMode(tti);
        return tti;
    }

    //IANSRCTTSCentral_::TextData
    public native String phoneme(byte charSet, int dataAttributes, String text)
            throws SpeechException;

    //IANSRCCentralAudio_::getPosn
    public native long getPosn() throws SpeechException;

    /**
     * Processes the specified text and converts it to speech using the current text-to-speech (TTS) mode for the object.
     * Parameters: 
     * charset - If the specified text is a bookmark contains one of the following values: CHARSET_TEXT: All text to be spoken,
     * if any, is standard spoken text; CHARSET_IPAPHONETIC: The included text contains phonetic notation based on the 
     * International Phonetic Alphabet specification; CHARSET_ENGINEPHONETIC: The included text contains phonetic notation
     * from the specific speech engine. This text must match the specific TTS mode used in order for the mode to speak.
     *
     * dataAttributes - The size of the text (in bytes) to be spoken.
     *
     * textData - A text buffer containing the text to be spoken. For the current TTS mode,
     * this text consists of words to be spoken (unless the language and domain ID information contained in the text do
     * not match the TTS) and formatting and control tags that specify tasks for the TTS mode to perform as it speaks the accompanying text
     *
     */
    public native void textData(byte charSet, int dataAttributes,
            String textData, TTSBufNotifySink ttsbufnotifysink)
            throws SpeechException; //this function needs to be checked

    /**
     * speak(String) passes null here, so a null ttsbufnotifysink must be accepted.
     */
    public native void speak(String text, boolean purgeBefore,
            TTSBufNotifySink ttsbufnotifysink) throws SpeechException;

    public native void speakAndWait(String text, boolean purgeBefore)
            throws SpeechException;

    /**
     * Launches the standard Microsoft Speech API About dialog window.
     * 
     * @param hWndParent TODO
     * @throws SpeechException
     */
    public native void aboutDlg(String hWndParent) throws SpeechException;

    //ITTSCentralW::General

    /**     
     * Launches the standard TTS General dialog window.
     * @param hWndParent TODO
     * @throws SpeechException
     */
    public native void generalDlg(String hWndParent) throws SpeechException;
    /**     
     * Launches the standard TTS LexiconDlg general dialog box.
     * @param hWndParent TODO
     * @throws SpeechException
     */
    public native void lexiconDlg(String hWndParent) throws SpeechException;

    /**     
     * Launches the standard SAPI TranslateDlg translate dialog window.
     * @param hWndParent TODO
     * @throws SpeechException
     */
    public native void translateDlg(String hWndParent) throws SpeechException;

    /**     
     * Launches the standard SAPI About dialog window.
     * @throws SpeechException
     */
    public void aboutDlg() throws SpeechException {
        // This and the three no-argument dialog methods below pass null as hWndParent, so the
        // native dialog methods must accept a null parent string.
        aboutDlg(null);
    }
    /**     
     *  Launches the standard SAPI general dialog window.
     * @throws SpeechException
     */
    public void generalDlg() throws SpeechException {
        generalDlg(null);
    }
    /**     
     * Launches the standard SAPI LexiconDlg general dialog box.
     * @throws SpeechException
     */
    public void lexiconDlg() throws SpeechException {
        lexiconDlg(null);
    }
    /**
     * Launches the standard SAPI TranslateDlg translate dialog window.
     * @throws SpeechException
     */
    public void translateDlg() throws SpeechException {
        translateDlg(null);
    }

    /**
     * Called only from addSink, after its null and duplicate checks. The returned ID is what
     * sinkMap stores.
     */
    private native int _register(TTSNotifySink ttsnotifysink)
            throws SpeechException;

    /**     
     * Registers a TTSNotifySink object with this mode.
     * @param sink
     * @throws SpeechException TODO
     * @throws NullPointerException if the specified TTSNotifySink-object is null
     */
    public void addSink(TTSNotifySink sink)
            throws SpeechException, NullPointerException {

        // Checked before the map lookup: HashMap accepts a null key, so without this check a null
        // would reach _register.
        if (sink == null) {
            throw new NullPointerException("sink==null");
        }

        // Adding the same sink to this mode again does nothing, so _register runs at most once per
        // sink for this mode.
        if (sinkMap.containsKey(sink)) {
            return;
        } else if (sink.getObjID() != 0) {
            // A sink missing from this map but with a nonzero getObjID() is refused.
            // IllegalStateException is unchecked and is not in the throws clause.
            throw new IllegalStateException("Sink already registered with"
                    + " another mode");
        }

        // If _register throws, nothing is put in sinkMap, so a later addSink can try again.
        int oID = _register(sink);

        sinkMap.put(sink, new Integer(oID));
    }

    private native void unRegister(int objID) throws SpeechException;

    /**
     * A sink that was never added here, or null, is ignored without error.
     */
    public void removeSink(TTSNotifySink sink) throws SpeechException {
        Integer objID = (Integer)sinkMap.get(sink);

        if (objID != null) {
            unRegister(objID.intValue());
            sinkMap.remove(sink);
        }
    }

    /**
     * Values for the charSet byte taken by textData, phoneme, add and get.
     */
    public final static byte CHARSET_TEXT = 0;
    /**
     * TODO: Not sure about this. The parameter sAlphabet may be used to specify 
     * the phonetic alphabet being used. If this value is ignored, IPA will be assumed
     */
    public final static byte CHARSET_IPAPHONETIC = 1;
    /**
     * TODO: Not sure about this. See charSetIPAPhoneme
     */
    public final static byte CHARSET_ENGINEPHONETIC = 2;

    /**
     * Basically will add/modify a lexicon entry. 
     * @param charSet
     * @param word
     * @param pron
     * @param allLangs
     * @throws SpeechException
     */
    public native void add(byte charSet, String word, String pron, byte allLangs)
            throws SpeechException;

    /**
     * 
     * @param charSet
     * @param word
     * @param langID
     * @param allLangs
     * @throws SpeechException
     */
    public native String get(byte charSet, String word, short langID,
            ByteWrap allLangs) throws SpeechException;

    /** Removes a lexicon entry.
     * @throws SpeechException
     */
    public native void remove(String word, short langID) throws SpeechException;

    /**
     * Consecutive part-of-speech codes from 0 to 16, with 0 meaning unknown.
     */
    public final static byte VPS_UNKNOWN = 0;
    public final static byte VPS_NOUN = 1;
    public final static byte VPS_VERB = 2;
    public final static byte VPS_ADVERB = 3;
    public final static byte VPS_ADJECTIVE = 4;
    public final static byte VPS_PROPERNOUN = 5;
    public final static byte VPS_PRONOUN = 6;
    public final static byte VPS_CONJUNCTION = 7;
    public final static byte VPS_CARDINAL = 8;
    public final static byte VPS_ORDINAL = 9;
    public final static byte VPS_DETERMINER = 10;
    public final static byte VPS_QUANTIFIER = 11;
    public final static byte VPS_PUNCTUATION = 12;
    public final static byte VPS_CONTRACTION = 13;
    public final static byte VPS_INTERJECTION = 14;
    public final static byte VPS_ABBREVIATION = 15;
    public final static byte VPS_PREPOSITION = 16;
}
