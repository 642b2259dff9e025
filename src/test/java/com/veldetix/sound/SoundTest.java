/*
 * Checks the sound package: AudioBuffer loading, saving and format conversion, the AudioOutputFile
 * and AudioOutputStream writers, and the Util helpers for merging, lengths, silence and hex text.
 * buffer and wav build test data in a given format, and samples strips the 44-byte header so that
 * assertions compare sample bytes only. Conversions are checked with small hand-made samples whose
 * results can be traced byte by byte. For example, the 16-bit little-endian sample 0x1234 is
 * stored as 34 12.
 */
package com.veldetix.sound;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * MONO16 and STEREO16 are signed 16-bit little-endian. UNSIGNED8 stores samples offset by 128,
     * so 0x80 is silence.
     */
    static final AudioFormat MONO16 = new AudioFormat(8000, 16, 1, true, false);
    static final AudioFormat STEREO16 = new AudioFormat(16000, 16, 2, true, false);
    static final AudioFormat UNSIGNED8 = new AudioFormat(8000, 8, 1, false, false);

    static AudioBuffer buffer(AudioFormat format, byte... data) {
        AudioBuffer b = new AudioBuffer();
        b.setFormat(format);
        b.setData(data);
        return b;
    }

    String wav(String name, AudioFormat format, byte... data) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        // save writes a WAV file, which samples later reads back past its 44-byte header.
        buffer(format, data).save(path);
        return path;
    }

    /** Bytes of a file after its 44-byte header. */
    public static byte[] samples(String path) throws Exception {
        byte[] all = Files.readAllBytes(new File(path).toPath());
        // Assumes the canonical 44-byte header with no extra chunks; a file shorter than 44 bytes
        // gives a negative array size.
        byte[] data = new byte[all.length - 44];
        System.arraycopy(all, 44, data, 0, data.length);
        return data;
    }

    @Test
    public void bufferSaveLoadAndConvert() throws Exception {
        // Two little-endian samples, 0x1234 and 0x7FFF.
        String path = wav("a.wav", MONO16, (byte) 0x34, (byte) 0x12, (byte) 0xFF, (byte) 0x7F);
        AudioBuffer loaded = new AudioBuffer();
        loaded.load(path);
        assertTrue(loaded.getFormat().matches(MONO16));
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xFF, 0x7F}, loaded.getData());
        // Converting to the format a buffer already has returns the same buffer object.
        assertSame(loaded, loaded.convert(MONO16));
        // mono 8 kHz to stereo 16 kHz: each sample twice in each of two frames
        AudioBuffer stereo = loaded.convert(STEREO16);
        // Two frames at 8 kHz become four at 16 kHz, each 4 bytes in stereo, giving 16 bytes.
        assertEquals(16, stereo.getData().length);
        assertArrayEquals(new byte[] {0x34, 0x12, 0x34, 0x12}, java.util.Arrays.copyOf(stereo.getData(), 4));
        // 16 to 8 bits keeps the high byte
        AudioBuffer eight = loaded.convert(new AudioFormat(8000, 8, 1, true, false));
        // 0x1234 keeps 0x12 and 0x7FFF keeps 0x7F.
        assertArrayEquals(new byte[] {0x12, 0x7F}, eight.getData());
        // unsigned 8-bit samples are 128 higher
        assertArrayEquals(new byte[] {(byte) 0x92, (byte) 0xFF}, loaded.convert(UNSIGNED8).getData());
        // whole frames: 320 frames at 8000 Hz are 441 at 11025 Hz
        assertEquals(882, buffer(MONO16, new byte[640]).convert(new AudioFormat(11025, 16, 1, true, false)).getData().length);
        try {
            // A 24-bit target is expected to be rejected with SoundException.
            loaded.convert(new AudioFormat(8000, 24, 1, true, false));
            fail();
        } catch (SoundException expected) {
        }
    }

    @Test
    public void bigEndianSourcesAreReadInTheirByteOrder() throws Exception {
        AudioFormat be = new AudioFormat(8000, 16, 1, true, true);
        byte[] expected = {0x48, 0x03};
        // an AIFF file, loaded big-endian
        String aiff = new File(tmp.getRoot(), "b.aiff").getPath();
        // The bytes 03 48 in big-endian order are the single sample 0x0348, one frame long.
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[] {0x03, 0x48}), be, 1),
                AudioFileFormat.Type.AIFF, new File(aiff));
        AudioBuffer loaded = new AudioBuffer();
        loaded.load(aiff);
        assertTrue(loaded.getFormat().isBigEndian());
        AudioFormat le = new AudioFormat(8000, 16, 2, true, false);
        // The converted sample is 0x0348 written little-endian as 48 03, once for each of the two
        // channels.
        assertArrayEquals(new byte[] {0x48, 0x03, 0x48, 0x03}, loaded.convert(le).getData());
        assertArrayEquals(new byte[] {0x48, 0x03, 0x48, 0x03}, Util.convertSound(loaded, le));
        String out = new File(tmp.getRoot(), "o.wav").getPath();
        AudioOutputFile file = new AudioOutputFile(out, MONO16);
        file.write(loaded);
        file.close();
        // The file writer converts the big-endian source to MONO16, so the stored bytes are 48 03.
        assertArrayEquals(expected, samples(out));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AudioOutputStream stream = new AudioOutputStream(bytes, MONO16);
        stream.write(loaded);
        stream.close();
        // Index 44 is the first sample byte after the stream's header.
        assertEquals(0x48, bytes.toByteArray()[44]);
        // with no format given, the WAV gets little-endian samples
        Util.mergeAudio(out, null, new String[] {aiff, aiff});
        assertArrayEquals(new byte[] {0x48, 0x03, 0x48, 0x03}, samples(out));
    }

    @Test
    public void outputFileAndStreamConvertAndWriteHeader() throws Exception {
        // 400 bytes of MONO16 are 200 frames at 8 kHz.
        AudioBuffer source = buffer(MONO16, new byte[400]);
        String out = new File(tmp.getRoot(), "o.wav").getPath();
        AudioOutputFile file = new AudioOutputFile(out, STEREO16);
        file.write(source);
        // 200 frames become 400 at 16 kHz; at 4 bytes per stereo frame that gives 1600 bytes, plus
        // the header, which the file length includes.
        assertEquals(44 + 1600, file.length());
        // 400 frames at 16000 Hz last 0.025 seconds.
        assertEquals(0.025, file.time(), 1e-9);
        file.write(AudioSystem.getAudioInputStream(new File(wav("s.wav", MONO16, new byte[40]))), 1000);
        file.close();
        AudioInputStream check = AudioSystem.getAudioInputStream(new File(out));
        assertTrue(check.getFormat().matches(STEREO16));
        // The second write adds 20 source frames, which become 40 stereo frames or 160 bytes. The
        // total of 1600 + 160 = 1760 bytes is 440 frames.
        assertEquals(1760 / 4, check.getFrameLength());
        check.close();
        // an existing file is rewritten from the start
        file = new AudioOutputFile(out, MONO16);
        file.write(buffer(MONO16, new byte[100]));
        file.close();
        // 100 sample bytes plus the 44-byte header; nothing of the earlier 1760 bytes remains.
        assertEquals(144, new File(out).length());
        // unsigned 8-bit silence is 16-bit silence, both ways
        file = new AudioOutputFile(out, MONO16);
        file.write(buffer(UNSIGNED8, (byte) 0x80, (byte) 0xFF));
        file.close();
        // 0x80 becomes 0, and 0xFF (127) becomes 0x7F00, written as 00 7F.
        assertArrayEquals(new byte[] {0, 0, 0, 0x7F}, samples(out));
        file = new AudioOutputFile(out, UNSIGNED8);
        file.write(buffer(MONO16, (byte) 0, (byte) 0, (byte) 0xFF, (byte) 0xFF));
        file.close();
        // 0x0000 becomes 0x80. 0xFFFF is -1, whose high byte 0xFF plus 128 gives 0x7F.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x7F}, samples(out));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AudioOutputStream stream = new AudioOutputStream(bytes, STEREO16);
        stream.write(source);
        // Unlike the file length, the stream's length counts only sample bytes, without the
        // header.
        assertEquals(1600, stream.length());
        assertEquals(0.025, stream.time(), 1e-9);
        stream.close();
        check = AudioSystem.getAudioInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        assertTrue(check.getFormat().matches(STEREO16));
        assertEquals(400, check.getFrameLength());
        bytes.reset();
        stream = new AudioOutputStream(bytes, UNSIGNED8);
        stream.write(buffer(MONO16, (byte) 0, (byte) 0, (byte) 0xFF, (byte) 0xFF));
        stream.close();
        // Java bytes are signed, so 0x80 reads back as -128.
        assertEquals(0x80 - 256, bytes.toByteArray()[44]);
        bytes.reset();
        stream = new AudioOutputStream(bytes, MONO16);
        stream.write(buffer(UNSIGNED8, (byte) 0x80));
        stream.close();
        // Unsigned 0x80 is 16-bit silence, whose high byte sits at index 45.
        assertEquals(0, bytes.toByteArray()[45]);
        try {
            // A write after close, with a three-channel buffer, is expected to throw
            // SoundException.
            stream.write(buffer(new AudioFormat(8000, 16, 3, true, false), new byte[6]));
            fail();
        } catch (SoundException expected) {
        }
    }

    @Test
    public void mergeFilesSkipsHeadersAndConvertsRates() throws Exception {
        String a = wav("a.wav", MONO16, (byte) 1, (byte) 2);
        String b = wav("b.wav", MONO16, (byte) 3, (byte) 4);
        String out = new File(tmp.getRoot(), "m.wav").getPath();
        // The output is first filled with 3000 bytes, so the later length check also shows that
        // the merge replaces the old content.
        Files.write(new File(out).toPath(), new byte[3000]);
        Util.merge(null, new String[] {a, b}, out);
        // With a null format, merge concatenates the sample bytes of each input and skips their
        // headers.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, samples(out));
        try {
            // A missing input file makes the merge throw IOException.
            Util.merge(null, new String[] {a, "missing.wav"}, out);
            fail();
        } catch (java.io.IOException expected) {
        }

        String low = wav("l.wav", MONO16, new byte[200]);
        String high = wav("h.wav", new AudioFormat(16000, 16, 1, true, false), new byte[100]);
        Util.mergeAudio(out, null, new String[] {low, high});
        // 200 bytes and 100 bytes at half the rate; the JDK's rate converter may add one frame
        assertEquals(250, samples(out).length, 2);
        try {
            // A null output path is expected to throw SoundException.
            Util.mergeAudio(null, null, new String[] {low});
            fail();
        } catch (SoundException expected) {
        }
    }

    @Test
    public void mergeBuffers() throws Exception {
        AudioBuffer a = buffer(new AudioFormat(8000, 8, 1, true, false), (byte) 0x12);
        AudioBuffer b = buffer(MONO16, (byte) 0x34, (byte) 0x56);
        AudioBuffer merged = Util.merge(null, new AudioBuffer[] {a, b});
        assertTrue(merged.getFormat().matches(MONO16));
        // With a null format the result is MONO16, so the 8-bit sample 0x12 becomes the 16-bit
        // 0x1200, written as 00 12 before b's bytes.
        assertArrayEquals(new byte[] {0, 0x12, 0x34, 0x56}, merged.getData());
        // unsigned 8-bit silence merges as 16-bit silence
        merged = Util.merge(null, new AudioBuffer[] {buffer(UNSIGNED8, (byte) 0x80), b});
        // Unsigned 0x80 converts to 0x0000.
        assertArrayEquals(new byte[] {0, 0, 0x34, 0x56}, merged.getData());
        String out = new File(tmp.getRoot(), "m.wav").getPath();
        Files.write(new File(out).toPath(), new byte[3000]);
        Util.merge(STEREO16, new AudioBuffer[] {a, b}, out);
        // Two mono frames at 8 kHz become four stereo frames at 16 kHz, at 4 bytes each: 16 bytes.
        assertEquals(16, samples(out).length);
        RandomAccessFile f = new RandomAccessFile(out, "r");
        f.seek(40);
        // Bytes 40 to 43 of a canonical WAV header hold the data chunk size, stored little-endian,
        // hence reverseBytes.
        assertEquals(16, Integer.reverseBytes(f.readInt()));
        f.close();
    }

    @Test
    public void lengthsAndSilence() throws Exception {
        AudioBuffer silence = Util.silence(0.5, MONO16);
        // 0.5 s × 8000 frames/s × 2 bytes per frame = 8000 bytes.
        assertEquals(8000, silence.getData().length);
        assertEquals(0.5, Util.bytes2sec(MONO16, 8000), 1e-9);
        silence.save(new File(tmp.getRoot(), "s.wav").getPath());
        // fileLength reports the saved file's length in seconds of audio, not in bytes.
        assertEquals(0.5, Util.fileLength(new File(tmp.getRoot(), "s.wav").getPath()), 1e-9);
        byte[] source = {1, 2, 3, 4};
        // With equal formats, the very same array comes back.
        assertSame(source, Util.convertSound(source, MONO16, MONO16));
        // The two ints are expected to select the last two bytes of source, which come back
        // unchanged.
        assertArrayEquals(new byte[] {3, 4}, Util.convertSound(source, 2, 2, MONO16, MONO16));
        // Halving the rate keeps one of the two 16-bit frames, here the second one, stored as 03
        // 04.
        assertArrayEquals(new byte[] {3, 4}, Util.convertSound(source, new AudioFormat(16000, 16, 1, true, false), MONO16));
    }

    @Test
    public void hexAndRandomStrings() {
        // Each byte gives two uppercase hex digits, and -1 gives FF.
        assertEquals("0A141E28FF", Util.bytes2String(new byte[] {10, 20, 30, 40, -1}));
        // Parsing also accepts lowercase digits.
        assertArrayEquals(new byte[] {10, 20, 30, 40, -16}, Util.string2Bytes("0a141E28F0"));
        String first = Util.randomString();
        String second = Util.randomString();
        assertNotEquals(first, second);
        // Random strings use only digits and uppercase letters.
        assertTrue(first.matches("[0-9A-Z]+"));
    }
}
