/*
 * Describes one TTS mode: engine and mode IDs as byte arrays, the maker, product, mode, speaker
 * and style names, a Language, gender, age, and three int flag sets. TTSEnum.next() and
 * TTSMode.getMode() create a TTSModeInfoImpl with a LanguageImpl already set, then have native
 * code fill its fields.
 */
package com.veldetix.speech;

public interface TTSModeInfo {
    public byte[] getEngineId();

    public void setEngineId(byte[] engineId);

    public String getMfgName();

    public void setMfgName(String mfgName);

    public String getProductName();

    public void setProductName(String productName);

    public byte[] getModeId();

    public void setModeId(byte[] modeId);

    public String getModeName();

    public void setModeName(String modeName);

    public Language getLanguage();

    public void setLanguage(Language lang);

    public String getSpeaker();

    public void setSpeaker(String speaker);

    public String getStyle();

    public void setStyle(String style);

    public short getGender();

    public void setGender(short gender);

    public short getAge();

    public void setAge(short age);

    public int getFeatures();

    public void setFeatures(int features);

    public int getInterfaces();

    public void setInterfaces(int interfaces);

    public int getEngineFeatures();

    public void setEngineFeatures(int engineFeatures);
}
