/*
 * Produces a WAV stream on any OutputStream, converting each incoming buffer to one fixed PCM
 * output format. Because the target can't seek back to patch a header, every write goes to an
 * in-memory byte buffer. close() then writes the 44-byte header with the final data size, followed
 * by the buffered audio, and closes the stream. Nothing reaches the target before close(), so
 * memory use grows with all the audio written.
 */
package com.veldetix.sound;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Offers the same write, close, length and time calls as AudioOutputFile, with the same conversion
 * steps, but holds the audio in memory instead of in a file.
 */
public class AudioOutputStream 
{

    private AudioFormat format;
    /**
     * Caller's stream; it receives nothing until close(), which also closes it.
     */
    private OutputStream out;
    /**
     * Holds converted audio only, never the header, so its size is the WAV data size.
     */
    private ByteArrayOutputStream outBuf;
    
    
    public AudioOutputStream(OutputStream out, AudioFormat format)
        throws FileNotFoundException, IOException
    {
        this.out  = out;
        this.format = format;
        // audio data is buffered until close(), when the header size is known
        this.outBuf = new ByteArrayOutputStream();
    }

    /**
     * Appends one buffer to outBuf in the output format. A matching format is copied unchanged.
     * Otherwise frames of 1 or 2 channels and 8 or 16 bits are decoded, reshaped to the output
     * channel count and depth, and repeated or skipped to match the output rate. Other formats
     * raise SoundException before anything from this buffer is stored.
     */
    public void write(AudioBuffer buffer) throws IOException, SoundException
    {
        if(buffer.getFormat().matches(format)) {
            outBuf.write(buffer.getData());
            return;
        }
        // e.g. mono 8-bit gives 1 byte per frame, stereo 16-bit gives 4.
        int blockSize       = format.getChannels() * format.getSampleSizeInBits() / 8;
        AudioFormat srcFormat = buffer.getFormat();
        byte srcData[] = buffer.getData();
        int srcBlockSize = srcFormat.getChannels() * srcFormat.getSampleSizeInBits() / 8;
        // Bytes that don't make a whole frame are dropped by the integer division.
        int srcBlocks = srcData.length / srcBlockSize;
        // offset of the low byte of a sample: 1 for 16-bit big-endian input, else 0
        int lo = (srcFormat.getSampleSizeInBits() == 16 && srcFormat.isBigEndian()) ? 1 : 0;
        // 0x80, the zero level of unsigned 8-bit samples, for an unsigned source and output; else 0
        int srcOffset = AudioFormat.Encoding.PCM_UNSIGNED.equals(srcFormat.getEncoding()) ? 0x80 : 0;
        int dstOffset = AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding()) ? 0x80 : 0;
        // Source frame count scaled by the rate ratio and rounded down, e.g. 300 frames from 8000
        // Hz to 11025 Hz give 413.
        byte dstData[] = new byte[(int)(srcBlocks * format.getSampleRate() / srcFormat.getSampleRate()) * blockSize];
        for(int i = 0; i < srcBlocks; i++)
        {
            // Channel one goes to srcValue, channel two to srcValue2; 8-bit values stay 0..255 as
            // read.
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
                    // Samples are assembled in the source's byte order, and the short cast keeps
                    // the sign of 16-bit values. The second channel sits half a block after the
                    // first.
                    srcValue2 = (short)(srcData[i * srcBlockSize + 1 - lo + srcBlockSize / 2] << 8 & 0xff00);
                    break;

                default:
                    throw new SoundException("Unsupported sample size: " + srcFormat.getSampleSizeInBits());
                }
                // Low byte of the second channel, at offset lo within its half of the frame.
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
            // A mono source is duplicated for stereo output; a stereo source going to mono output
            // loses its second channel.
            if(srcFormat.getChannels() == 1 && format.getChannels() == 2)
                srcValue2 = srcValue;
            switch(format.getSampleSizeInBits() - srcFormat.getSampleSizeInBits())
            {
            case -8:
                // 16 to 8 bits keeps just the high byte, 128 higher for unsigned output.
                srcValue2 = (srcValue2 >> 8 & 0xff) ^ dstOffset;
                // e.g. -32768 has high byte 0x80, which becomes 0 for unsigned output; 0 stays 0
                // for signed output and becomes 0x80 for unsigned.
                srcValue = (srcValue >> 8 & 0xff) ^ dstOffset;
                break;

            case 0:
                break;

            case 8:
                // 8 to 16 bits shifts the value into the high byte, so 0x40 becomes 0x4000. An
                // unsigned sample is 128 lower first, so unsigned 0x80 becomes 0.
                srcValue2 = (srcValue2 ^ srcOffset) << 8 & 0xff00;
                srcValue = (srcValue ^ srcOffset) << 8 & 0xff00;
                break;

            default:
                throw new SoundException("Unsupported sample size: " + srcFormat.getSampleSizeInBits());
            }
            // Source frame i covers output frames floor(i·r) through floor((i+1)·r) − 1, with r =
            // output rate ÷ source rate. With r = 2 each frame is written twice; with r = 0.5 only
            // odd-numbered frames are kept.
            int startRange = (int)(i * format.getSampleRate() / srcFormat.getSampleRate());
            int endRange = (int)((i + 1) * format.getSampleRate() / srcFormat.getSampleRate());
            for(int k = startRange; k < endRange; k++)
            {
                int dstStart = k * blockSize;
                // The second channel is placed after the first: byte 1 for 8-bit, bytes 2 and 3
                // for 16-bit.
                switch(format.getChannels())
                {
                case 1:
                    break;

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
                    // High byte first for big-endian output, low byte first otherwise; each byte
                    // is taken by shift and mask.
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

        // Nothing reaches out here; the converted frames wait in memory for close().
        outBuf.write(dstData);
    }

    /**
     * Caps the request at available(), reads once, and converts what was read under the stream's
     * own format; unread bytes remain in the stream.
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
     * Emits the little-endian WAV header ahead of the buffered audio, since the data size is only
     * final now, then closes the caller's stream.
     */
    public void close()
        throws IOException
    {
        int dataSize = outBuf.size();
        out.write("RIFF".getBytes());
        // RIFF size is everything after the first 8 bytes: 36 header bytes plus the data.
        int chunkSize = (dataSize + 44) - 8;
        // OutputStream.write(int) keeps only the low 8 bits, so these four calls emit the value
        // low byte first.
        out.write(chunkSize >> 0 & 0xff);
        out.write(chunkSize >> 8 & 0xff);
        out.write(chunkSize >> 16 & 0xff);
        out.write(chunkSize >> 24 & 0xff);
        out.write("WAVEfmt ".getBytes());
        // fmt chunk length 16, PCM format tag 1, then channels as a two-byte field.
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
        // For example, 22050 Hz 8-bit mono gives 22050 bytes per second and a block alignment of
        // 1.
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
        // Audio follows the header directly, so the data chunk starts at byte 44.
        out.write( outBuf.toByteArray());
        out.close();
    }

    /**
     * Audio bytes buffered so far, without the 44-byte header that close() adds.
     */
    public long length()
        throws IOException
    {
        return outBuf.size();
    }

    /**
     * Passes the buffered audio byte count and the output format to Util.bytes2sec.
     */
    public double time()
        throws IOException
    {
        return Util.bytes2sec(format, outBuf.size());
    }
}
