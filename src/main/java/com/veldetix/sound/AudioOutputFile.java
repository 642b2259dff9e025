/*
 * Writes audio to a WAV file on disk, converting each incoming buffer to one fixed PCM output
 * format. The constructor empties the file and reserves 44 header bytes, and the write methods
 * append sample data after them. close() then seeks back and fills in the header, taking its sizes
 * from the file's length, so it must be the last call. The file is not a valid WAV until then.
 * length() and time() read the same file length while writing goes on.
 */
package com.veldetix.sound;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class AudioOutputFile
    implements AudioOutput
{

    /**
     * Target format for all written data and for the header; buffers in any other format are
     * converted to it.
     */
    private AudioFormat format;
    private RandomAccessFile out;


    public AudioOutputFile(String fileName, AudioFormat format)
        throws FileNotFoundException, IOException
    {
        this.format = format;
        out         = new RandomAccessFile(fileName, "rw");
        // Truncation matters because close() derives the data size from the file's total length.
        out.setLength(0);
        // reserve room for the WAV header, filled in by close()
        out.write(new byte[44]);
    }

    /**
     * A matching buffer is copied byte for byte. Otherwise each source frame is decoded, changed
     * in channel count and bit depth, and repeated or dropped to fit the output sample rate. Only
     * 1 or 2 channels and 8 or 16 bits are handled, on either side. Other values raise
     * SoundException once a frame needs them, and since dstData is written only after the loop,
     * that buffer adds nothing to the file.
     */
    public void write(AudioBuffer buffer) throws IOException, SoundException
    {
        if(buffer.getFormat().matches(format)) {
            out.write(buffer.getData());
            return;
        }
        // Bytes per output frame, e.g. 2 channels of 16 bits give 4.
        int blockSize       = format.getChannels() * format.getSampleSizeInBits() / 8;
        AudioFormat srcFormat = buffer.getFormat();
        byte srcData[] = buffer.getData();
        int srcBlockSize = srcFormat.getChannels() * srcFormat.getSampleSizeInBits() / 8;
        // Integer division drops a trailing partial frame; an empty buffer gives zero frames and
        // writes nothing.
        int srcBlocks = srcData.length / srcBlockSize;
        // offset of the low byte of a sample: 1 for 16-bit big-endian input, else 0
        int lo = (srcFormat.getSampleSizeInBits() == 16 && srcFormat.isBigEndian()) ? 1 : 0;
        // 0x80, the zero level of unsigned 8-bit samples, for an unsigned source and output; else 0
        int srcOffset = AudioFormat.Encoding.PCM_UNSIGNED.equals(srcFormat.getEncoding()) ? 0x80 : 0;
        int dstOffset = AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding()) ? 0x80 : 0;
        // Holds floor(frames × output rate ÷ source rate) frames, e.g. 1000 frames from 44100 Hz
        // to 22050 Hz give 500. The last frame's endRange is this same expression, so the inner
        // loop stays in bounds.
        byte dstData[] = new byte[(int)(srcBlocks * format.getSampleRate() / srcFormat.getSampleRate()) * blockSize];
        for(int i = 0; i < srcBlocks; i++)
        {
            // srcValue holds the first channel and srcValue2 the second; 8-bit samples are read as
            // 0..255 with no sign extension.
            int srcValue = 0;
            int srcValue2 = 0;
            switch(srcFormat.getChannels())
            {
            case 1:
                break;

            case 2:
                switch(srcFormat.getSampleSizeInBits())
                {
                case 8:
                    break;

                case 16:
                    // 16-bit samples are read in the source's byte order, and the short cast
                    // sign-extends the high byte, giving -32768..32767. The second channel starts
                    // half a block in.
                    srcValue2 = (short)(srcData[i * srcBlockSize + 1 - lo + srcBlockSize / 2] << 8 & 0xff00);
                    break;

                default:
                    throw new SoundException("Unsupported sample size: " + srcFormat.getSampleSizeInBits());
                }
                srcValue2 |= srcData[i * srcBlockSize + lo + srcBlockSize / 2] & 0xff;
                break;

            default:
                throw new SoundException("Unsupported number of channels: " + srcFormat.getChannels());
            }
            switch(srcFormat.getSampleSizeInBits())
            {
            case 8:
                break;

            case 16:
                srcValue = (short)(srcData[i * srcBlockSize + 1 - lo] << 8 & 0xff00);
                break;

            default:
                throw new SoundException("Unsupported sample size: " + srcFormat.getSampleSizeInBits());
            }
            srcValue |= srcData[i * srcBlockSize + lo] & 0xff;
            // Mono to stereo copies the one channel to both. Stereo to mono keeps only the first
            // channel, because srcValue2 is written only for two output channels.
            if(srcFormat.getChannels() == 1 && format.getChannels() == 2)
                srcValue2 = srcValue;
            switch(format.getSampleSizeInBits() - srcFormat.getSampleSizeInBits())
            {
            case -8:
                // Going from 16 to 8 bits keeps only the high byte of each sample, 128 higher for
                // unsigned output, so 0 becomes 0x80.
                srcValue2 = (srcValue2 >> 8 & 0xff) ^ dstOffset;
                srcValue = (srcValue >> 8 & 0xff) ^ dstOffset;
                break;

            case 0:
                break;

            case 8:
                // Going from 8 to 16 bits puts the sample in the high byte with a zero low byte,
                // so 0x7F becomes 0x7F00; an unsigned sample is 128 lower, so 0x80 becomes 0.
                srcValue2 = (srcValue2 ^ srcOffset) << 8 & 0xff00;
                srcValue = (srcValue ^ srcOffset) << 8 & 0xff00;
                break;

            default:
                throw new SoundException("Unsupported sample size: " + srcFormat.getSampleSizeInBits());
            }
            // Source frame i fills output frames floor(i·r) up to floor((i+1)·r) − 1, with r =
            // output rate ÷ source rate. For 22050 to 44100 Hz, frame 0 fills blocks 0 and 1. For
            // 44100 to 22050 Hz, frame 0 fills none and frame 1 fills block 0, so every other
            // frame is dropped.
            int startRange = (int)(i * format.getSampleRate() / srcFormat.getSampleRate());
            int endRange = (int)((i + 1) * format.getSampleRate() / srcFormat.getSampleRate());
            for(int k = startRange; k < endRange; k++)
            {
                int dstStart = k * blockSize;
                switch(format.getChannels())
                {
                case 1:
                    break;

                // The second channel follows the first: byte 1 for 8-bit output, bytes 2 and 3 for
                // 16-bit, in the output byte order.
                case 2:
                    switch(format.getSampleSizeInBits())
                    {
                    case 8:
                        dstData[dstStart + 1] = (byte)(srcValue2 & 0xff);
                        break;

                    case 16:
                        if(format.isBigEndian())
                        {
                            dstData[dstStart + 2] = (byte)(srcValue2 >> 8 & 0xff);
                            dstData[dstStart + 3] = (byte)(srcValue2 & 0xff);
                        } else
                        {
                            dstData[dstStart + 2] = (byte)(srcValue2 & 0xff);
                            dstData[dstStart + 3] = (byte)(srcValue2 >> 8 & 0xff);
                        }
                        break;

                    default:
                        throw new SoundException("Unsupported sample size: " + format.getSampleSizeInBits());
                    }
                    break;

                default:
                    throw new SoundException("Unsupported number of channels: " + format.getChannels());
                }
                switch(format.getSampleSizeInBits())
                {
                case 8:
                    dstData[dstStart + 0] = (byte)(srcValue & 0xff);
                    break;

                case 16:
                    if(format.isBigEndian())
                    {
                        dstData[dstStart + 0] = (byte)(srcValue >> 8 & 0xff);
                        dstData[dstStart + 1] = (byte)(srcValue & 0xff);
                    } else
                    {
                        dstData[dstStart + 0] = (byte)(srcValue & 0xff);
                        dstData[dstStart + 1] = (byte)(srcValue >> 8 & 0xff);
                    }
                    break;

                default:
                    throw new SoundException("Unsupported sample size: " + format.getSampleSizeInBits());
                }
            }

        }

        out.write(dstData);
    }

    /**
     * Reads at most size bytes, capped by the stream's estimate of bytes readable without
     * blocking, in a single read. It passes them on with the stream's own format; bytes left over
     * stay in the stream.
     */
    public void write(AudioInputStream in, int size)
        throws IOException, SoundException
    {
        if(in.available() < size)
            size = in.available();
        AudioBuffer buffer = new AudioBuffer();
        byte data[] = new byte[size];
        // only what the read gives is audio: it can be less than available() reported, or -1
        buffer.setData(Arrays.copyOf(data, Math.max(in.read(data), 0)));
        buffer.setFormat(in.getFormat());
        write(buffer);
    }

    /**
     * Overwrites the placeholder with a 44-byte WAV header, numbers little-endian, then closes the
     * file. The fields below add up to exactly 44 bytes, so no audio is overwritten.
     */
    public void close()
        throws IOException
    {
        int dataSize = (int)(out.length() - 44L);
        out.seek(0L);
        out.write("RIFF".getBytes());
        // The RIFF size counts everything after its own 8 bytes, i.e. data size plus 36.
        int chunkSize = (dataSize + 44) - 8;
        // RandomAccessFile.write(int) stores only the low 8 bits, so each shift and mask emits one
        // byte, low byte first.
        out.write(chunkSize >> 0 & 0xff);
        out.write(chunkSize >> 8 & 0xff);
        out.write(chunkSize >> 16 & 0xff);
        out.write(chunkSize >> 24 & 0xff);
        out.write("WAVEfmt ".getBytes());
        // fmt chunk length 16 as four bytes, then format tag 1 for PCM, then the channel count as
        // a two-byte field.
        out.write(16);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(format.getChannels());
        out.write(0);
        int samplingRate = (int)format.getSampleRate();
        out.write(samplingRate >> 0 & 0xff);
        out.write(samplingRate >> 8 & 0xff);
        out.write(samplingRate >> 16 & 0xff);
        out.write(samplingRate >> 24 & 0xff);
        // For example, 44100 Hz, 16 bits and 2 channels give 44100 × 16 × 2 / 8 = 176400 bytes per
        // second and a block alignment of 4.
        int avgBps = (samplingRate * format.getSampleSizeInBits() * format.getChannels()) / 8;
        out.write(avgBps >> 0 & 0xff);
        out.write(avgBps >> 8 & 0xff);
        out.write(avgBps >> 16 & 0xff);
        out.write(avgBps >> 24 & 0xff);
        int blockAlignment = (format.getSampleSizeInBits() * format.getChannels()) / 8;
        out.write(blockAlignment >> 0 & 0xff);
        out.write(blockAlignment >> 8 & 0xff);
        int bitsPerSample = format.getSampleSizeInBits();
        out.write(bitsPerSample >> 0 & 0xff);
        out.write(bitsPerSample >> 8 & 0xff);
        out.write("data".getBytes());
        out.write(dataSize >> 0 & 0xff);
        out.write(dataSize >> 8 & 0xff);
        out.write(dataSize >> 16 & 0xff);
        out.write(dataSize >> 24 & 0xff);
        out.close();
    }

    /**
     * Total file length, header included, unlike time(), which counts audio bytes only.
     */
    public long length()
        throws IOException
    {
        return out.length();
    }

    /**
     * Passes only the audio byte count, header excluded, to Util.bytes2sec along with the output
     * format.
     */
    public double time()
        throws IOException
    {
        return Util.bytes2sec(format, out.length() - 44L);
    }
}
