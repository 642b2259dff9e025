package com.veldetix.speech;

/**
 * An SpeechException contains the error information returned by SAPI.
 * Typically it is thrown here when verify() gets an error HRESULT
 * from SAPI.
 *
 *
 */
public class SpeechException
        extends
            Exception {
    private int hResult = 0;

    SpeechException(String message, int hResult) {
        // The HRESULT is appended in hex. For example, -1 gives " (ffffffff)" and 5 gives " (5)".
        super(message + " (" + Integer.toHexString(hResult) + ")");
        this.hResult = hResult;
    }

    /**
     * Leaves the HRESULT at 0, so getHRESULT() cannot tell this apart from a zero code.
     */
    public SpeechException(String message) {
        super(message);
    }

    /**
     * Returns the HRESULT that corresponds to the exception. This
     * is an int value that typically corresponds to a win32 error.
     *
     * @return the HRESULT code
     */
    public int getHRESULT() {
        return hResult;
    }
}
