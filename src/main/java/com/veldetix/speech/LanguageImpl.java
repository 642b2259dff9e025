package com.veldetix.speech;

/**
 * Container class for language information.
 *
 *
 */
class LanguageImpl
        implements
            Language {
    /**
     * Starts at 0 with a null dialect. TTSEnum.next and TTSMode.getMode create one empty and hand
     * it to native code to fill.
     */
    private short languageID;
    private String dialect;

    /**
     * Retrieves language ID.
     *
     * Returns: The language ID as defined by the Win32 API LANGID data type
     */
    public short getLanguageId() {
        return languageID;
    }

    /**
     * Sets lamguage ID.
     *
     * Params: The language ID as defined by the Win32 API LANGID data type.
     */
    public void setLanguageId(short languageID) {
        this.languageID = languageID;
    }

    /**
     * Retrieves dialect.
     *
     * Returns: The dialect as a String.
     */
    public String getDialect() {
        return dialect;
    }

    /**
     * Sets dialect.
     */
    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public String toString() {
        // The ID prints as signed decimal and a null dialect prints as "null". For example, 1033
        // with "US" gives "1033, US".
        return Short.toString(languageID) + ", " + dialect;
    }
}
