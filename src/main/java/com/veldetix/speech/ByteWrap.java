package com.veldetix.speech;

/**
 * Simple wrapper object to pass by reference an attribute value, for
 * example.
 */
public class ByteWrap {
    /**
     * Holds 0 until a callee writes it, as with the allLangs argument of TTSMode.get.
     */
    public byte value = 0;
}
