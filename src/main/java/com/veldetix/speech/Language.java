/*
 * Pairs a short language ID with a dialect string; LanguageImpl implements it.
 */
package com.veldetix.speech;

public interface Language {
    public short getLanguageId();

    public void setLanguageId(short languageId);

    public String getDialect();

    public void setDialect(String lang);
}
