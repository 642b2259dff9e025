/*
 * Checked exception carrying a message, thrown for unsupported channels or sample sizes.
 */
package com.veldetix.sound;

public class SoundException extends Exception
{

    public SoundException(String msg)
    {
        super(msg);
    }
}
