package com.veldetix.speech;

import com.veldetix.sound.Util;

/**
 * Base class of every class whose methods are carried out by the native speech library. It loads
 * the library and holds the id of the object's native peer.
 */
public abstract class NativeObject {
    static {
        System.loadLibrary("veldetixspeech");
    }

    /**
     * Id of the native peer, 0 while there is none. Only native code writes it.
     */
    private int objID = 0;

    /**
     * Returns the id of the native peer.
     *
     * @return the id, or 0 when there is no peer.
     */
    public int getObjID() {
        return objID;
    }

    /**
     * Converts bytes to hex text, the same form as Util.bytes2String.
     *
     * @param bytes the bytes, may be null.
     * @return the hex text, or null for null.
     */
    public static String bytes2String(byte[] bytes) {
        return bytes == null ? null : Util.bytes2String(bytes);
    }

    /**
     * Converts hex text to bytes, the same form as Util.string2Bytes.
     *
     * @param string the hex text.
     * @return the bytes.
     */
    public static byte[] string2Bytes(String string) {
        return Util.string2Bytes(string);
    }

    /**
     * Delivers the notifications waiting to be delivered, on the calling thread.
     *
     * @return how many notifications were delivered.
     */
    public static native int processMessages();
}
