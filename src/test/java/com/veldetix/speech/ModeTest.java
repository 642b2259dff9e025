/*
 * Covers TTSEnum and TTSMode: listing and finding modes, selecting and initialising a mode,
 * speaking with pauses and injected text, sending speech to files, changing settings, and the
 * errors raised when a mode is used out of order. A TTSMode needs create and then init before it
 * speaks, and destroy ends it; the mode helper bundles the first two. Speech output is measured by
 * getPosn, in bytes, and checked against the WAV file it lands in.
 */
package com.veldetix.speech;

import static org.junit.Assert.*;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.veldetix.sound.Util;

public class ModeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static TTSMode mode() throws SpeechException {
        // create makes the native peer, and init with no argument picks a default voice; both are
        // needed before speaking.
        TTSMode mode = new TTSMode();
        mode.create();
        mode.init();
        return mode;
    }

    /** The format and frame count of a WAV file. */
    static AudioInputStream wav(File file) throws Exception {
        return AudioSystem.getAudioInputStream(file);
    }

    @Test
    public void enumeratesAndFindsModes() throws Exception {
        TTSEnum ttsEnum = new TTSEnum();
        TTSModeInfo first = ttsEnum.next();
        TTSModeInfo second = ttsEnum.next();
        assertNotNull(second);
        // Mode ids are 16 bytes long.
        assertEquals(16, first.getModeId().length);
        assertEquals("eSpeak NG", first.getMfgName());
        ttsEnum.reset();
        // After reset, skip passes over the first mode, so next returns the second.
        ttsEnum.skip();
        assertArrayEquals(second.getModeId(), ttsEnum.next().getModeId());

        TTSModeInfo english = ttsEnum.findByModeName("English (America)");
        assertEquals(0x0409, english.getLanguage().getLanguageId());
        assertEquals("en-us", english.getLanguage().getDialect());
        assertTrue(english.toString().contains("Mode name        : English (America)"));
        try {
            // An unknown mode name throws rather than returning null.
            ttsEnum.findByModeName("No such voice");
            fail();
        } catch (SpeechException expected) {
        }

        // next(tti) returns only the modes equal on the fields set
        ttsEnum.reset();
        TTSModeInfo wanted = new TTSModeInfoImpl();
        wanted.setLanguage(new LanguageImpl());
        wanted.getLanguage().setLanguageId((short) 0x0409);
        // next(wanted) fills the rest of wanted from the first match.
        assertTrue(ttsEnum.next(wanted));
        assertEquals("English (America)", wanted.getModeName());
        // A second call finds no further match.
        assertFalse(ttsEnum.next(wanted));
        ttsEnum.reset();
        wanted.getLanguage().setDialect("en-us-nyc");
        // A dialect that no mode has gives no match.
        assertFalse(ttsEnum.next(wanted));
        ttsEnum.destroy();
    }

    @Test
    public void speaksOnTheSpeaker() throws Exception {
        File speaker = new File(System.getenv("SPEAKER_WAV"));
        long before = speaker.length();
        TTSEnum ttsEnum = new TTSEnum();
        byte[] id = ttsEnum.findByModeName("English (America)").getModeId();
        TTSMode mode = new TTSMode();
        mode.create();
        // A mode can be chosen by its raw id bytes or by their hex text.
        mode.init(id);
        assertEquals("English (America)", mode.getMode().getModeName());
        mode.init(Util.bytes2String(id));
        mode.init(new byte[16]);
        assertEquals("gmw/en", mode.getMode().getProductName());

        mode.speak("Hello");
        long posn = mode.getPosn();
        assertTrue(posn > 0);
        mode.speakAndWait("world", false);
        mode.textData(TTSMode.CHARSET_TEXT, 0, "one");
        mode.textData(TTSMode.CHARSET_ENGINEPHONETIC, 0, "h@l'oU");
        assertTrue(mode.getPosn() > posn);

        mode.audioPause();
        posn = mode.getPosn();
        mode.speak("held");
        // While paused, speak produces no output.
        assertEquals(posn, mode.getPosn());
        mode.inject("now");
        // inject speaks at once, even while the mode is paused.
        assertTrue(mode.getPosn() > posn);
        posn = mode.getPosn();
        mode.audioResume();
        // Resuming plays what speak had held.
        assertTrue(mode.getPosn() > posn);
        mode.audioPause();
        posn = mode.getPosn();
        mode.speak("dropped");
        mode.audioReset();
        mode.audioResume();
        // audioReset discards held speech, so the position does not move.
        assertEquals(posn, mode.getPosn());
        mode.destroy();
        ttsEnum.destroy();

        assertTrue(speaker.length() >= before + posn);
        // Apart from the header, the speaker file holds 2 bytes per frame.
        assertEquals(speaker.length() - 44, wav(speaker).getFrameLength() * 2);
    }

    @Test
    public void savesSpeechToFiles() throws Exception {
        // the way VoiceMessageTask does
        File file = tmp.newFile("a.wav");
        AudioDestFile dest = new AudioDestFile(file.getPath());
        TTSMode ttsMode = mode();
        String modeId = Util.bytes2String(ttsMode.getMode().getModeId());
        TTSEnum ttsEnum = new TTSEnum();
        // select returns a new mode bound to dest, using the id of the default mode.
        TTSMode fileMode = ttsEnum.select(modeId, dest);
        fileMode.speakAndWait("Saved to a file", false);
        long produced = fileMode.getPosn();
        fileMode.destroy();
        ttsEnum.destroy();
        // The destination is flushed only after the mode is destroyed.
        dest.flush();
        dest.destroy();
        AudioInputStream in = wav(file);
        assertTrue(in.getFormat().matches(new AudioFormat(22050, 16, 1, true, false)));
        // produced counts 16-bit mono bytes, so it is twice the frame count.
        assertEquals(produced, in.getFrameLength() * 2);

        file = tmp.newFile("b.wav");
        dest = new AudioDestFile(file.getPath());
        ttsMode.initAudioDestObject(dest);
        ttsMode.speak("Through the dest");
        // Switching to device 0 stops speech going to the file, which must still be a complete
        // WAV.
        ttsMode.initAudioDestMM(0);
        ttsMode.speak("On the speaker");
        dest.destroy();
        assertEquals(wav(file).getFrameLength() * 2, file.length() - 44);
        assertTrue(file.length() > 44);
        ttsMode.destroy();
    }

    @Test
    public void settingsChangeLaterSpeech() throws Exception {
        TTSMode mode = mode();
        mode.speak("How long is this sentence");
        long normal = mode.getPosn();
        mode.setSpeed(mode.getSpeed() * 2);
        // The default speed is 175 words per minute, so doubling it gives 350.
        assertEquals(350, mode.getSpeed());
        mode.speak("How long is this sentence");
        // At double speed the sentence takes under 3/4 of its first length.
        assertTrue(mode.getPosn() - normal < normal * 3 / 4);
        mode.setSpeed(10000);
        // A speed of 10000 is clamped to 450.
        assertEquals(450, mode.getSpeed());
        mode.setPitch((short) 70);
        assertEquals(70, mode.getPitch());
        mode.setVolume(0x8000);
        assertEquals(0x8000, mode.getVolume());
        mode.setRealTime(1);
        assertEquals(1, mode.getRealTime());
        mode.destroy();
    }

    @Test
    public void errorPaths() throws Exception {
        TTSMode mode = new TTSMode();
        try {
            // Without create there is no peer, so a call throws.
            mode.speak("no peer");
            fail();
        } catch (SpeechException expected) {
        }
        mode.create();
        try {
            mode.speak("not initialised");
            fail();
        } catch (SpeechException expected) {
        }
        try {
            mode.init(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
            fail();
        } catch (SpeechException expected) {
            // The failure carries a nonzero HRESULT code.
            assertTrue(expected.getHRESULT() != 0);
        }
        try {
            new TTSEnum().select("0102030405060708090A0B0C0D0E0F10", null);
            fail();
        } catch (SpeechException expected) {
        }
        mode.init();
        try {
            // IPA is accepted as output by phoneme but not as input to textData.
            mode.textData(TTSMode.CHARSET_IPAPHONETIC, 0, "həˈloʊ");
            fail();
        } catch (SpeechException expected) {
        }
        mode.destroy();
        // A second destroy is allowed, but calls after it throw.
        mode.destroy();
        try {
            mode.getSpeed();
            fail();
        } catch (SpeechException expected) {
        }
    }
}
