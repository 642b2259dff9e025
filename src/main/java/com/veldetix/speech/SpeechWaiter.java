/*
 * Blocks until speech ends by counting audio start and stop notifications and pumping messages
 * while that count stays above zero.
 */
package com.veldetix.speech;

public class SpeechWaiter
        extends
            TTSNotifySink {
    private int cnt = 0;

    public SpeechWaiter() {
        // Only START and STOP are requested, the two notifications that change cnt.
        super((byte) (START | STOP));
    }

    protected void audioStart(long timestamp) {
        cnt++;
    }

    protected void audioStop(long timestamp) {
        cnt--;
    }

    public void waitSpeech() {
        // The loop body pumps once before cnt is tested, sleeps 10 ms whenever nothing was
        // processed, and leaves early on interrupt.
        do {
            if (processMessages() == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } while (cnt > 0);
    }
}
