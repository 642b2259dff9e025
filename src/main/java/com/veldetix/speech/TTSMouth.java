package com.veldetix.speech;

/**
 * Struct for passing mouth position data to a lipsync engine.
 *
 *
 */
public class TTSMouth {
    /**
     * Each field is a signed Java byte, so unsigned values above 127 read back negative.
     */
    public byte mouthHeight;
    public byte mouthWidth;
    public byte mouthUpturn;
    public byte jawOpen;
    public byte teethUpperVisible;
    public byte teethLowerVisible;
    public byte tonguePosn;
    public byte lipTension;
}
