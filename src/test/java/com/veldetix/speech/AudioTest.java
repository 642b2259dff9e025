/*
 * Exercises the speech package's audio objects. AudioDestFile scales data by its level, holds data
 * while stopped, writes a WAV file, and can be claimed by only one user at a time; a TTSMode
 * writes its speech into it. AudioSourceFile is read in chunks from a saved WAV, and MMDevice
 * records both through its object methods and through command strings. Expected byte counts are
 * traced from the formats involved, with a small tolerance where the engine's output length
 * varies.
 */
package com.veldetix.speech;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.veldetix.sound.AudioBuffer;
import com.veldetix.sound.SoundTest;

public class AudioTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** WAVEFORMATEX of 8 kHz 8-bit stereo. */
    static final byte[] STEREO8 = {1, 0, 2, 0, 0x40, 0x1F, 0, 0, (byte) 0x80, 0x3E, 0, 0, 2, 0, 8, 0, 0, 0};

    @Test
    public void destsScaleHoldAndWrite() throws Exception {
        File file = tmp.newFile();
        AudioDestFile dest = new AudioDestFile(file.getPath());
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0x22, 0x56, 0, 0, 0x44, (byte) 0xAC, 0, 0, 2, 0, 16, 0, 0, 0},
                dest.getWaveFormat());
        // Level 0x8000 halves samples: 0x4000 becomes 0x2000, and 0xC000 (-0x4000) becomes 0xE000,
        // as checked below.
        dest.setLevel(0x8000);
        assertEquals(0x8000, dest.getLevel());
        dest.insertData(new byte[] {0, 0x40, 0, (byte) 0xC0});
        // Raising the level afterwards does not change data already inserted.
        dest.setLevel(0xffff);
        // While stopped, the pause and the data are held, so the position stays at 4.
        dest.Stop();
        dest.insertPause(1);
        dest.insertData(new byte[] {1, 2});
        assertEquals(4, dest.getPosn());
        dest.start();
        // On start, the held pause (44 bytes here) and the 2 data bytes are played.
        assertEquals(4 + 44 + 2, dest.getPosn());
        dest.Stop();
        dest.insertData(new byte[] {3, 4});
        // flush drops the 2 held bytes. The total still counts them, giving 52, but the position
        // and the file stop at 50.
        dest.flush();
        dest.start();
        assertEquals(52, dest.getTotal());
        assertEquals(50, dest.getPosn());
        dest.flushFile();
        byte[] data = SoundTest.samples(file.getPath());
        assertEquals(50, data.length);
        // The two scaled samples come first, then the start of the pause as zeros.
        assertArrayEquals(new byte[] {0, 0x20, 0, (byte) 0xE0, 0, 0}, java.util.Arrays.copyOf(data, 6));

        dest.claim();
        try {
            // A second claim on a destination that is already claimed throws.
            dest.claim();
            fail();
        } catch (SpeechException expected) {
        }
        TTSMode mode = ModeTest.mode();
        try {
            // A claimed destination cannot be attached to a mode either.
            mode.initAudioDestObject(dest);
            fail();
        } catch (SpeechException expected) {
        }
        dest.unClaim();
        dest.setWaveFormat(STEREO8);
        // The format that was set is read back unchanged.
        assertArrayEquals(STEREO8, dest.getWaveFormat());
        mode.initAudioDestObject(dest);
        mode.speak("Eight bits");
        long produced = mode.getPosn();
        dest.insertData(new byte[] {5, 6});
        mode.destroy();
        dest.destroy();
        AudioInputStream in = ModeTest.wav(file);
        assertTrue(in.getFormat().matches(new AudioFormat(8000, 8, 2, false, false)));
        // produced counts bytes in the mode's 16-bit mono output. It is halved to frames, scaled
        // from 22050 to 8000 Hz, then doubled for two 8-bit channels; for example, 44100 bytes
        // give 22050 frames, then 8000 frames, then 16000 bytes.
        long speech = produced / 2 * 8000 / 22050 * 2;
        // The file holds the earlier 50 bytes, then the converted speech, then the 2 bytes
        // inserted after it.
        assertEquals(50 + speech + 2, file.length() - 44, 2);

        AudioDestMultimedia speaker = new AudioDestMultimedia();
        speaker.setDeviceNum(0);
        assertEquals(0, speaker.getDeviceNum());
        try {
            // Device 1 is expected to be rejected.
            speaker.setDeviceNum(1);
            fail();
        } catch (SpeechException expected) {
        }
        try {
            // A bare AudioSource is expected to throw when asked for data.
            new AudioSource().getDataAvailable();
            fail();
        } catch (SpeechException expected) {
        }
    }

    @Test
    public void sourceReadsAWavFile() throws Exception {
        File file = tmp.newFile("s.wav");
        AudioBuffer buffer = new AudioBuffer();
        buffer.setFormat(new AudioFormat(8000, 8, 2, true, false));
        buffer.setData(new byte[] {1, 2, 3, 4, 5, 6});
        buffer.save(file.getPath());
        AudioSourceFile source = new AudioSourceFile(file.getPath());
        assertArrayEquals(STEREO8, source.getWaveFormat());
        // Six bytes are three stereo 8-bit frames.
        assertEquals(6, source.getDataAvailable());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, source.getData(4));
        // A request larger than what is left returns only the remaining bytes.
        assertArrayEquals(new byte[] {5, 6}, source.getData(4));
        assertEquals(0, source.getDataAvailable());
        source = new AudioSourceFile(file.getPath());
        source.getData(1);
        // flushFile drops the rest of the data, so later reads return an empty array.
        source.flushFile();
        assertEquals(0, source.getData(4).length);
        try {
            // An empty file is not a WAV, so the constructor throws.
            new AudioSourceFile(tmp.newFile("not.wav").getPath());
            fail();
        } catch (SpeechException expected) {
        }
    }

    @Test
    public void deviceRecordsSilence() throws Exception {
        File file = new File(tmp.getRoot(), "rec.wav");
        MMDevice device = new MMDevice("rec");
        assertTrue(device.getDeviceNumber() > 0);
        // The file saved below is expected to hold 16-bit stereo at 8 kHz.
        device.setPCM((byte) 1, (byte) 16, 8000);
        device.record();
        Thread.sleep(300);
        device.stop();
        device.save(file.getPath());
        device.close();
        AudioInputStream in = ModeTest.wav(file);
        assertTrue(in.getFormat().matches(new AudioFormat(8000, 16, 2, true, false)));
        // 300 ms at 8000 Hz is about 2400 frames, with 800 frames of slack for timing.
        assertEquals(0.3 * 8000, in.getFrameLength(), 0.1 * 8000);
        // A zero byte inside the data shows that silence was recorded.
        assertEquals(0, Files.readAllBytes(file.toPath())[100]);
        device.destroy();

        // Opening a device returns a positive number as text.
        assertTrue(Integer.parseInt(MMDevice.sendString("open new type waveaudio alias mic")) > 0);
        MMDevice.sendString("set mic channels 1 bitspersample 8 samplespersec 11025");
        MMDevice.sendString("record mic");
        assertEquals("recording", MMDevice.sendString("status mic mode"));
        MMDevice.sendString("stop mic");
        assertEquals("11025", MMDevice.sendString("status mic samplespersec"));
        MMDevice.sendString("save mic " + file.getPath());
        MMDevice.sendString("close mic");
        // After close the alias no longer exists, so commands on it throw.
        try {
            MMDevice.sendString("record mic");
            fail();
        } catch (SpeechException expected) {
        }
        try {
            MMDevice.sendString("play mic");
            fail();
        } catch (SpeechException expected) {
        }
    }
}
