/*
 * Checks the lexicon operations of TTSMode. Entries added with add change how long a word is
 * spoken, get and remove find entries, phoneme returns pronunciations, and the dialogs print their
 * contents. Lengths are compared as ratios because the engine varies its output slightly.
 */
package com.veldetix.speech;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LexiconTest {
    /** The length of the audio that a mode makes of a text; the engine varies it a little. */
    static long spoken(TTSMode mode, String text) throws Exception {
        // The difference in position is the number of bytes produced by this text alone.
        long before = mode.getPosn();
        mode.speak(text);
        return mode.getPosn() - before;
    }

    @Test
    public void wordsAreSpokenWithTheirEntries() throws Exception {
        TTSMode mode = ModeTest.mode();
        long own = spoken(mode, "tomato");
        mode.add(TTSMode.CHARSET_ENGINEPHONETIC, "tomato", "t@m'A:toUt@m'A:toU", (byte) 1);
        // The phonetic entry spells the word twice, so the audio grows beyond one and a half times
        // its length.
        assertTrue(spoken(mode, "tomato") > own * 3 / 2);
        // The entry is added as Tomato, yet it applies to tomato.
        mode.add(TTSMode.CHARSET_TEXT, "Tomato", "potato, potato, potato", (byte) 0);
        assertTrue(spoken(mode, "tomato") > own * 2);

        ByteWrap allLangs = new ByteWrap();
        allLangs.value = 1;
        assertEquals("potato, potato, potato", mode.get(TTSMode.CHARSET_TEXT, "tomato", (short) 0, allLangs));
        // get writes 0 back into the ByteWrap passed in.
        assertEquals(0, allLangs.value);
        mode.remove("tomato", (short) 0);
        // Without entries, the length returns to within 20% of the original.
        assertTrue(spoken(mode, "tomato") < own * 6 / 5);
        try {
            // Once the word is removed, both get and remove on it throw.
            mode.get(TTSMode.CHARSET_TEXT, "tomato", (short) 0, allLangs);
            fail();
        } catch (SpeechException expected) {
        }
        try {
            mode.remove("tomato", (short) 0);
            fail();
        } catch (SpeechException expected) {
        }
        mode.destroy();
    }

    @Test
    public void phonemesInIpaOrTheEnginesNotation() throws Exception {
        TTSMode mode = ModeTest.mode();
        assertEquals("həlˈəʊ", mode.phoneme(TTSMode.CHARSET_IPAPHONETIC, 0, "hello"));
        assertEquals("h@l'oU", mode.phoneme(TTSMode.CHARSET_ENGINEPHONETIC, 0, "hello"));
        mode.destroy();
    }

    @Test
    public void dialogsPrintTheirContents() throws Exception {
        TTSMode mode = ModeTest.mode();
        mode.add(TTSMode.CHARSET_ENGINEPHONETIC, "tomato", "t@m'A:toU", (byte) 1);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            mode.aboutDlg();
            mode.generalDlg("parent");
            mode.lexiconDlg();
            mode.translateDlg(null);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // (?s) lets .* span the engine version text, including any line breaks.
        assertTrue(text, text.matches("(?s)About\nEngine: eSpeak NG .*\nVoice: English \\(Great Britain\\)\n"
                + "General\nSpeed: 175 words per minute\nPitch: 50\nVolume: 65535\n"
                + "Lexicon\ntomato: t@m'A:toU\nTranslate\nLanguage: en-gb\n"));
        mode.destroy();
    }
}
