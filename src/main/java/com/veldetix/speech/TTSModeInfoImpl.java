package com.veldetix.speech;

/**
 * Used to hold information about a speech synth (TTS) mode.
 *
 * typedef struct  {
 * ModeID          gModeID;
 * char            szModeName[ TTSMAX ];
 * LANGID          language;
 * char            szSpeaker[ TTSMAX ];
 * WORD            wGender;
 * WORD            wAge;
 * void *          pInfo;
 * char            szManufacturer[ TTSMAX ];
 * char            szProductName[ TTSMAX ];
 * GUID            gEngineID;
 * DWORD           dwFeatures;
 * DWORD           dwInterfaces;
 * DWORD           dwEngineFeatures;
 * } TTSMODEINFOW, *PTTSMODEINFOW;
 *
 *
 */
public class TTSModeInfoImpl implements TTSModeInfo {
    /**
     * engineId and modeId hold the caller's array itself. The setters store it and the getters
     * return it without copying, so later changes to that array show through here.
     */
    private byte[] engineId;
    private String mfgName;
    private String productName;
    private byte[] modeId;
    private String modeName;
    /**
     * Null until set. toString prints "NULL" for it, while the other null fields print as "null".
     */
    private Language language;
    private String speaker;
    private String style;
    /**
     * gender and age hold 16-bit WORD values in signed shorts, so values above 32767 read back
     * negative.
     */
    private short gender;
    private short age;
    /**
     * features, interfaces and engineFeatures are 32-bit bit masks, which toString prints in hex.
     */
    private int features;
    private int interfaces;
    private int engineFeatures;

    /**
     * Retrieves the unique, machine-readable globally unique identifier (GUID) for the speech engine for which the mode is installed.
     *
     * @return A GUID that represents the speech engine for which the TTS mode is installed.
     * example:{2BFACCE1-9C14-11d1-BE79-00C04FBF8C81} 
     */
    public byte[] getEngineId() {
        // Returns the stored array itself, so changes made by a caller alter this object.
        return engineId;
    }

    /**
     * Sets the unique, machine-readable globally unique identifier (GUID) for the speech engine.
     * @param engineId - A GUID that represents the speech engine for which the TTS mode is installed.
     */
    public void setEngineId(byte[] engineId) {
        // Stores the given array without copying. Null is accepted.
        this.engineId = engineId;
    }

    /**
     * Retrieves the unique, machine-readable string which identifies the manufacturer of the speech engine.
     * @return returns the manufaturer name as a String.
     */
    public String getMfgName() {
        return mfgName;
    }

    public void setMfgName(String mfgName) {
        this.mfgName = mfgName;
    }

    /**
     * Returns the unique, machine-readable product name of the engine for the installed mode.
     * @return A machine-readable string used to distinguish the engine from others from the same manufacturer.
     */
    public String getProductName() {
        return productName;
    }

    /**
     * Sets the unique, machine-readable product name of the engine for the mode. This string is used to distinguish the engine from others from the same manufacturer.
     *
     * @param productName A machine-readable string used to distinguish the engine from others from the same manufacturer.
     * example: gladys-011498-2221p
     * 
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Retrieves the GUID that uniquely identifies the installed TTS mode for the speech engine.
     * @return Returns a GUID that corresponds to the installed TTS mode for the speech engine.
     * example: {2BFACCE1-9C14-11d1-BE79-00C04FBF8C81}
     */
    public byte[] getModeId() {
        return modeId;
    }

    /**
     * Sets the GUID that uniquely identifies the installed TTS mode for the speech engine.
     * @param modeId
     */
    public void setModeId(byte[] modeId) {
        // Stores the given array without copying. The byte[] forms of select and init take an
        // array in this form.
        this.modeId = modeId;
    }

    /**
     * Retrieves the name of the installed TTS mode.
     *
     * @return The mode name as a String.
     */
    public String getModeName() {
        return modeName;
    }

    /**
     * TTSEnum.findByModeName compares this with equals, so case and spacing must match exactly.
     */
    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    /**
     * Retrieves the languages supported by the speech engine.
     *
     * @return A WORD identifying the languages supported by the standard speech engine.  The value is one or more of the following predefined values: 
     * TODO This are from the original docs, not tested!
     * LANG_AFRIKAANS - Afrikaans
     * LANG_ALBANIAN - Albanian
     * LANG_ARABIC - Arabic at the United Arab Emirates
     * LANG_ARABIC_SAUDI_ARABIA - Arabic at Saudi Arabia
     * LANG_ARABIC_IRAQ - Arabic at Iraq
     * LANG_ARABIC_EGYPT - Arabic at Egypt
     *
     */
    public Language getLanguage() {
        return language;
    }

    /**
     * Sets the languages supported by the speech engine.
     *
     * @param language
     * A WORD identifying the languages supported by the standard speech engine.  The value is one or more of the following predefined values: LANG_ENGLISH - English, LANG_ENGLISH_US - U.S. English, LANG_FRENCH - French, LANG_FRENCH_CANADIAN - Canadian French, LANG_GERMAN - German, LANG_SPANISH - Castilian Spanish, LANG_SPANISH_LA_AM - Latin American Spanish, LANG_JAPANESE - Japanese, LANG_CHINESE - Chinese, LANG_ARABIC - Arabic at the United Arab Emirates, LANG_GREEK - Greek, LANG_RUSSIAN - Russian.
     * 
     */
    public void setLanguage(Language language) {
        // Replaces the Language object itself. TTSEnum.next and TTSMode.getMode set an empty
        // LanguageImpl here before native code fills the rest.
        this.language = language;
    }

    /**
     * Retrieves the default speaker name for the installed TTS mode.
     * @return A pointer to a case-sensitive, NULL-terminated wide character string used to represent the installed mode for the speech engine.
     */
    public String getSpeaker() {
        return speaker;
    }

    /**
     * Sets the default speaker name for the installed TTS mode.
     * @param speaker
     * A pointer to a case-sensitive, NULL-terminated wide character string used to represent the installed mode for the speech engine.
     */
    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    /**
     * Retrieves the default style name for the installed TTS mode.
     * @return A pointer to a case-sensitive, NULL-terminated wide character string describing the mode style.
     */
    public String getStyle() {
        return style;
    }

    /**
     * Sets the default style name for the installed TTS mode.
     * @param style
     * A pointer to a case-sensitive, NULL-terminated wide character string.
     */
    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Retrieves the gender of the default voice in the installed mode.
     * @return A WORD identifying the gender of the default voice.  The specified value is either the predefined value SAPIGENDERFEMALE or SAPIGENDERMALE. 
     */
    public short getGender() {
        return gender;
    }

    /**
     * Sets the gender of the default voice in the installed mode.
     * @param gender
     *              A WORD identifying the gender of the default voice.  The specified value is either the predefined value
     * SAPIGENDERFEMALE or SAPIGENDERMALE.
     */
    public void setGender(short gender) {
        // Any short is stored, with no check against the gender constants.
        this.gender = gender;
    }

    /**
     * Retrieves the age of the default voice in the installed mode.
     * @return A WORD value specifying the age of the default voice, in years.
     */
    public short getAge() {
        return age;
    }

    /**
     * Sets the age of the default voice in the installed mode.
     * 
     * @param age
     * A WORD value specifying the age of the default voice, in years.
     */
    public void setAge(short age) {
        // Any short is stored, including negative values, with no range check.
        this.age = age;
    }

    /**
     * Retrieves the features required by the installed TTS mode.
     * @return A concatenation of constant values corresponding to either (or both) of the features TTSFEATURESPEED (text-to-speech mode requires speed control)
     * or TTSFEATUREPITCH (text-to-speech mode requires pitch control).
     */
    public int getFeatures() {
        return features;
    }

    /**
     * Sets the features required by the installed TTS mode.
     * @param features
     * A concatenation of constant values corresponding to either (or both) of the features TTSFEATURESPEED (text-to-speech mode requires speed control) or
     * TTSFEATUREPITCH (text-to-speech mode requires pitch control).
     */
    public void setFeatures(int features) {
        // Stored as given, with no check on which bits are set.
        this.features = features;
    }

    /**
     * Retrieves the interfaces currently provided by the mode's speech engine.
     * @return A bitwise ORed combination of flags. Currently available flag is IF_TTS
     */
    public int getInterfaces() {
        return interfaces;
    }

    /**
     * Allocates and sets the interfaces currently available from the mode's speech engine.
     * @param interfaces
     * A bitwise ORed combination of flags. Currently available flag is IF_TTS
     */
    public void setInterfaces(int interfaces) {
        // Stored as given, with no check on which bits are set.
        this.interfaces = interfaces;
    }

    /**
     * Retrieves the optional features available from a mode's speech engine.
     * @return A bitwise ORed combination of IFEATURE_XXXX flags.
     */
    public int getEngineFeatures() {
        return engineFeatures;
    }

    /**
     * Sets the optional features available from a mode's speech engine.
     * @param engineFeatures
     * A bitwise ORed combination of IFEATURE_XXXX flags.
     */
    public void setEngineFeatures(int engineFeatures) {
        // Stored as given, with no check on which bits are set.
        this.engineFeatures = engineFeatures;
    }

    /**
     * Returns a String describing all the feature of this TTSModeInfo-Object
     */
    public String toString() {
        // Fields print in a fixed order, with labels padded so the colons line up. Lines are
        // joined by leading newlines, so there is no trailing newline.
        StringBuffer s = new StringBuffer();
        s.append("Age              : " + age);
        // Masks print as unsigned hex. For example, 3 gives "3" and -1 gives "ffffffff".
        s.append("\nEngine features  : "
                + Integer.toHexString(engineFeatures));
        s.append("\nEngine Id        : " + NativeObject.bytes2String(engineId));
        s.append("\nFeatures         : " + Integer.toHexString(features));
        // Gender and age print as signed decimal. For example, a stored 0xFFFF shows as -1.
        s.append("\nGender           : " + gender);
        s.append("\nInterfaces       : " + Integer.toHexString(interfaces));
        s.append("\nLanguage         : "
                + (language == null
                        ? "NULL"
                        : language.toString()));
        s.append("\nManufacturer name: " + mfgName);
        s.append("\nMode Id          : " + NativeObject.bytes2String(modeId));
        s.append("\nMode name        : " + modeName);
        s.append("\nProduct name     : " + productName);
        s.append("\nSpeaker          : " + speaker);
        s.append("\nStyle            : " + style);
        return s.toString();
    }
}
