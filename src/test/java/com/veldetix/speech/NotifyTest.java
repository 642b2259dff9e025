/*
 * Tests how notification sinks receive events from a TTSMode. Sinks register on a mode and speech
 * is queued, but callbacks only arrive when NativeObject.processMessages pumps the pending
 * messages. Each test builds a mode through ModeTest.mode, speaks, pumps, checks the recorded
 * events in order, and destroys the mode. The tests cover flag filtering, attribute changes,
 * buffer sinks with bookmarks and word positions, a blocking waiter, and the rules for adding and
 * removing sinks.
 */
package com.veldetix.speech;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NotifyTest {
    /** Records what it hears. */
    static class Recorder extends TTSNotifySink {
        final List<String> heard = new ArrayList<String>();
        final List<TTSMouth> mouths = new ArrayList<TTSMouth>();
        int stressed;

        Recorder(int flags) {
            // The flag mask is narrowed to a byte, and its TTSNotifySink bits choose which
            // callbacks fire.
            super((byte) flags);
        }

        protected void attribChanged(int what) {
            heard.add("attrib " + what);
        }

        protected void audioStart(long timestamp) {
            heard.add("start");
        }

        protected void audioStop(long timestamp) {
            heard.add("stop");
        }

        protected void visual(long time, char viseme, char next, int stress, TTSMouth mouth) {
            heard.add("visual");
            mouths.add(mouth);
            stressed += stress;
        }

        protected void onDestroy() {
            heard.add("destroy");
        }
    }

    @Test
    public void sinkHearsWhatItListensFor() throws Exception {
        TTSMode mode = ModeTest.mode();
        Recorder all = new Recorder(TTSNotifySink.ATTRIB | TTSNotifySink.START | TTSNotifySink.STOP | TTSNotifySink.VISUAL);
        Recorder stops = new Recorder(TTSNotifySink.STOP);
        mode.addSink(all);
        mode.addSink(stops);
        mode.speak("hello");
        // speak alone delivers nothing, so the sink stays empty until messages are pumped.
        assertTrue(all.heard.isEmpty());
        assertTrue(NativeObject.processMessages() > 2);
        // h @ l oU: one visual a phoneme, the mouth open for the vowels, the last one stressed
        assertEquals("[start, visual, visual, visual, visual, stop]", all.heard.toString());
        assertEquals(0, all.mouths.get(0).jawOpen);
        assertTrue(all.mouths.get(3).jawOpen > 0);
        assertEquals(1, all.stressed);
        // This sink registered only STOP, so the start and visual events pass it by.
        assertEquals("[stop]", stops.heard.toString());

        all.heard.clear();
        mode.setSpeed(200);
        mode.setPitch((short) 40);
        mode.setVolume(1000);
        mode.setRealTime(1);
        NativeObject.processMessages();
        // Events arrive in call order, and each setter has its own code: speed 2, pitch 1, volume
        // 3, real-time 0.
        assertEquals("[attrib 2, attrib 1, attrib 3, attrib 0]", all.heard.toString());

        mode.removeSink(stops);
        // After removal the sink is detached, and its object id reads 0.
        assertEquals(0, stops.getObjID());
        mode.speak("again");
        mode.destroy();
        NativeObject.processMessages();
        // The removed sink hears nothing of "again", so its list still holds only the first stop.
        assertEquals("[stop]", stops.heard.toString());
        // Destroying the mode calls onDestroy on each sink still registered and clears its id.
        assertTrue(all.heard.contains("destroy"));
        assertEquals(0, all.getObjID());
    }

    @Test
    public void bufferSinkHearsWordsAndBookmarks() throws Exception {
        final List<String> heard = new ArrayList<String>();
        TTSBufNotifySink sink = new TTSBufNotifySink((byte) (TTSBufNotifySink.DONE | TTSBufNotifySink.STARTED
                | TTSBufNotifySink.BOOKMARK | TTSBufNotifySink.POSITION)) {
            protected void textDataStarted(long timestamp) {
                heard.add("started");
            }

            protected void textDataDone(long timestamp, int flags) {
                heard.add("done");
            }

            protected void bookMark(long timestamp, int id) {
                heard.add("mark " + id);
            }

            protected void wordPosition(long timestamp, int position) {
                heard.add("word " + position);
            }
        };
        TTSMode mode = ModeTest.mode();
        // Each \mrk=N\ tag adds bookmark N. Word positions are offsets into the raw string, tags
        // included: "two" starts at 11 after "One \mrk=7\", and "three" at 15.
        mode.speak("One \\mrk=7\\two three\\mrk=12\\", false, sink);
        NativeObject.processMessages();
        assertEquals("[started, word 0, mark 7, word 11, word 15, mark 12, done]", heard.toString());
        mode.destroy();
    }

    @Test
    public void speechWaiterWaitsForTheSpeech() throws Exception {
        TTSMode mode = ModeTest.mode();
        SpeechWaiter waiter = new SpeechWaiter();
        mode.addSink(waiter);
        mode.speak("Wait for me");
        waiter.waitSpeech();
        // Once waitSpeech returns, no messages are left to pump.
        assertEquals(0, NativeObject.processMessages());
        mode.destroy();
    }

    @Test
    public void addSinkRules() throws Exception {
        TTSMode mode = ModeTest.mode();
        TTSMode other = ModeTest.mode();
        Recorder sink = new Recorder(TTSNotifySink.STOP);
        mode.addSink(sink);
        // A repeated add to the same mode is accepted, but the sink still hears one stop per
        // utterance.
        mode.addSink(sink);
        mode.speak("once");
        NativeObject.processMessages();
        assertEquals("[stop]", sink.heard.toString());
        // removed and added again, it hears again
        mode.removeSink(sink);
        mode.addSink(sink);
        mode.speak("twice");
        NativeObject.processMessages();
        assertEquals("[stop, stop]", sink.heard.toString());
        try {
            // A sink attached to one mode cannot join another one.
            other.addSink(sink);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            mode.addSink(null);
            fail();
        } catch (NullPointerException expected) {
        }
        mode.destroy();
        other.destroy();
    }
}
