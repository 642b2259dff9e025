package com.veldetix.sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Buffer holding audio data and its format.
 *
 */
public class AudioBuffer {
    
	/**
	 * Constructs a new audio buffer.
	 */
	public AudioBuffer() {
	}

	/** Audio format. */
    private AudioFormat format;
    
	/**
	 * Returns the audio format.
	 * @return the audio format.
	 */
	public AudioFormat getFormat() {
	    return format;
	}

	/**
	 * Sets the audio format.
	 * @param value the audio format.
	 */
	public void setFormat(AudioFormat value) {
	    format = value;
	}
	
	/** Audio data. */
	private byte[] data;

	/**
     * Get audio data.
	 * @return Value of property data.
	 */
	public byte[] getData() {
	    return data;
	}

	/**
     * Set wave data.
	 * @param value The wave data to set.
	 */
	public void setData(byte[] value) {
	    data = value;
	}
    
	/**
     * Loads raw audio data from file.
     * 
	 * @param filename Name of file.
	 * 
	 * @throws IOException If file does not exist.
	 * @throws UnsupportedAudioFileException In case of format error.
	 */
	public void load(String filename) throws IOException, UnsupportedAudioFileException {
		// The format and the data are taken from the same stream, so getFormat always describes
		// getData after a load.
		AudioInputStream ais = AudioSystem.getAudioInputStream(new File(filename));
		try {
			format = ais.getFormat();
			// read to the end: available() and a single read may give less than the whole stream
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int numReadBytes;
			while ((numReadBytes = ais.read(chunk)) != -1) {
				bytes.write(chunk, 0, numReadBytes);
			}
			data = bytes.toByteArray();
		} finally {
			ais.close();
		}
	}
	
	/**
     * Saves raw audio data to file.
     * 
	 * @param filename Name of file.
	 * 
	 * @throws FileNotFoundException In case of unable open file.
	 * @throws IOException In case of unable write to file.
	 */
	public void save(String filename) throws FileNotFoundException, IOException {
		// This writes a 44-byte PCM WAV header with little-endian fields, byte by byte, followed
		// by the data. The RIFF size excludes its own 8-byte prefix; 1000 data bytes give 1000 +
		// 44 - 8 = 1036.
		int dataLen = data.length;
		FileOutputStream outFile  = new FileOutputStream(filename);
		outFile.write(("RIFF").getBytes());
		int filesize = dataLen + 44 - 8;
		outFile.write((filesize) & 0xFF);
		outFile.write((filesize >> 8) & 0xFF);
		outFile.write((filesize >> 16) & 0xFF);
		outFile.write((filesize >> 24) & 0xFF);
		outFile.write(("WAVE").getBytes());
		outFile.write(("fmt ").getBytes());
		int subchunk1Size = 16;
		outFile.write((subchunk1Size) & 0xFF);
		outFile.write((subchunk1Size >> 8) & 0xFF);
		outFile.write((subchunk1Size >> 16) & 0xFF);
		outFile.write((subchunk1Size >> 24) & 0xFF);
		// The header always declares format 1 (PCM); the data bytes are written unchanged.
		short audioFormat = 1;
		outFile.write((audioFormat) & 0xFF);
		outFile.write((audioFormat >> 8) & 0xFF);
		short numChannels = (short)format.getChannels();
		outFile.write((numChannels) & 0xFF);
		outFile.write(0);
		int sampleRate = (int)format.getSampleRate();
		outFile.write((sampleRate) & 0xFF);
		outFile.write((sampleRate >> 8) & 0xFF);
		outFile.write((sampleRate >> 16) & 0xFF);
		outFile.write((sampleRate >> 24) & 0xFF);
		// Example: 22050 Hz, 16 bits, 2 channels gives byteRate 22050*16*2/8 = 88200 and
		// blockAlign 16*2/8 = 4.
		int byteRate = sampleRate * format.getSampleSizeInBits() * numChannels / 8;
		outFile.write((byteRate) & 0xFF);
		outFile.write((byteRate >> 8) & 0xFF);
		outFile.write((byteRate >> 16) & 0xFF);
		outFile.write((byteRate >> 24) & 0xFF);
		short blockAlign = (short)(format.getSampleSizeInBits() * numChannels / 8);
		outFile.write((blockAlign) & 0xFF);
		outFile.write((blockAlign >> 8) & 0xFF);
		short bitsPerSample = (short)format.getSampleSizeInBits();
		outFile.write((bitsPerSample) & 0xFF);
		outFile.write((bitsPerSample >> 8) & 0xFF);
		outFile.write(("data").getBytes());
		outFile.write((dataLen) & 0xFF);
		outFile.write((dataLen >> 8) & 0xFF);
		outFile.write((dataLen >> 16) & 0xFF);
		outFile.write((dataLen >> 24) & 0xFF);

        outFile.write(data);
        outFile.close();
	}
    
	/**
     * Converts this audio buffer to other format.
     * 
	 * @param newFormat New format.
	 * @return Converted audio buffer, or this one if the format already matches.
	 * 
	 * @throws SoundException In case of wrong audio format.
	 */
	public AudioBuffer convert(AudioFormat newFormat) throws SoundException {
        
	    // it's already in the correct format - return the same audio buffer
	    if (format.matches(newFormat)) {
	        return this;
	    }
        
        AudioBuffer newAudioBuffer = new AudioBuffer();
        newAudioBuffer.format = newFormat;
        
        // Bytes per input frame; 16-bit stereo gives 4. Only 1 or 2 channels and 8 or 16 bits are
        // accepted, otherwise SoundException is thrown.
        final int inputFrameSize = format.getChannels() * format.getSampleSizeInBits() / 8; 
        // offset of the low byte of a sample: 1 for 16-bit big-endian input, else 0
        final int lo = (format.getSampleSizeInBits() == 16 && format.isBigEndian()) ? 1 : 0;
        // 0x80, the zero level of unsigned 8-bit samples, for an unsigned input and output; else 0
        final int inputOffset = AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding()) ? 0x80 : 0;
        final int outputOffset = AudioFormat.Encoding.PCM_UNSIGNED.equals(newFormat.getEncoding()) ? 0x80 : 0;
        int i, j;
        final int sampleCount = data.length / inputFrameSize;
        // The output holds floor(sampleCount * newRate / oldRate) whole frames, as the loop below
        // fills them. Mono 8-bit 11025 Hz to stereo 16-bit 22050 Hz makes 1000 bytes 8000.
        newAudioBuffer.data = new byte[(int) (sampleCount * newFormat.getSampleRate() / format.getSampleRate())
                * newFormat.getChannels() * newFormat.getSampleSizeInBits() / 8];
		for (i = 0; i < sampleCount; i++) {
			int rightSample = 0;
			int leftSample = 0;
			int k = format.getSampleSizeInBits() / 8;
            switch (format.getChannels()) {
                case 1:
                    break;
                case 2:
                    // for right sample
                    switch (format.getSampleSizeInBits()) {
                        case 8:
                            break;
						case 16:
	                    	// 16-bit input is read in the byte order format.isBigEndian() says.
	                    	// The right sample starts k bytes, one sample, after the left.
	                    	rightSample = (short) (((data[i * inputFrameSize + 1 - lo + k]) << 8) & 0xFF00);
	                        break;
                        default:
                            throw new SoundException("Unsupported sample size: " + format.getSampleSizeInBits()); 
                    }
                	rightSample |= ((data[i * inputFrameSize + lo + k]) & 0xFF);
                    break;
                default:
                    throw new SoundException("Unsupported number of channels: " + format.getChannels()); 
            }
            
            switch (format.getSampleSizeInBits()) {
                case 8:
                    break;
				case 16:
                	// The short cast sign-extends the high byte, so a 16-bit sample becomes a
                	// signed value. An 8-bit sample stays in 0..255.
                	leftSample = (short) (((data[i * inputFrameSize + 1 - lo]) << 8) & 0xFF00);
                    break;
                default:
                    throw new SoundException("Unsupported sample size: " + format.getSampleSizeInBits()); 
            }
        	leftSample |= ((data[i * inputFrameSize + lo]) & 0xFF);

            // Mono to stereo copies the left sample into the right. Stereo to mono keeps only the
            // left channel.
            if (format.getChannels() == 1 && newFormat.getChannels() == 2) {
    			rightSample = leftSample;
            }

            // Only a change of 8 bits either way is allowed. 8 to 16 bits moves the sample into
            // the high byte, so 0x7F becomes 0x7F00. 16 to 8 bits keeps the high byte, so 0x1234
            // becomes 0x12. An unsigned 8-bit sample is 128 above the signed one, so unsigned 0x80
            // becomes 0 and 0x1234 becomes unsigned 0x92.
            switch (newFormat.getSampleSizeInBits() - format.getSampleSizeInBits()) {
                case 8:
                	rightSample = (((rightSample ^ inputOffset) << 8) & 0xFF00);
                	leftSample = (((leftSample ^ inputOffset) << 8) & 0xFF00);
                    break;
                case -8:
                	rightSample = ((rightSample >> 8) & 0xFF) ^ outputOffset;
                	leftSample = ((leftSample >> 8) & 0xFF) ^ outputOffset;
                    break;
                case 0:
                    break;
                default:
                    throw new SoundException("Unsupported sample size: " + format.getSampleSizeInBits()); 
            }
            
            final int outputFrameSize = newFormat.getSampleSizeInBits() * newFormat.getChannels() / 8;
            // Input frame i fills output frames floor(i*r) up to floor((i+1)*r) - 1, where r is
            // the new rate divided by the old. From 11025 to 22050 Hz, frame 3 fills frames 6 and
            // 7. Halving the rate leaves odd frames with an empty range, so they are dropped.
            for (j = (int) (i * newFormat.getSampleRate() / format.getSampleRate());
            	j < ((int) ((i + 1) * newFormat.getSampleRate() / format.getSampleRate())); j++) {
                switch (newFormat.getChannels()) {
                    case 1:
                        break;
                    case 2:
                        // for right sample
                        switch (newFormat.getSampleSizeInBits()) {
                            case 8:
                                // In stereo output the right sample follows the left: byte 1 for
                                // 8-bit, bytes 2 and 3 for 16-bit. Output byte order follows
                                // newFormat.isBigEndian().
                                newAudioBuffer.data[j * outputFrameSize + 1] = (byte) (rightSample & 0xFF);
                                break;
							case 16:
	                            if (newFormat.isBigEndian()) {
	                                newAudioBuffer.data[j * outputFrameSize + 2] = (byte) ((rightSample >> 8) & 0xFF);
	                                newAudioBuffer.data[j * outputFrameSize + 3] = (byte) ((rightSample) & 0xFF);
	                            } else {
	                                newAudioBuffer.data[j * outputFrameSize + 2] = (byte) ((rightSample) & 0xFF);
	                                newAudioBuffer.data[j * outputFrameSize + 3] = (byte) ((rightSample >> 8) & 0xFF);
	                            }
	                            break;
                            default:
                                throw new SoundException("Unsupported sample size: " + newFormat.getSampleSizeInBits()); 
                        }
                        break;
                    default:
                        throw new SoundException("Unsupported number of channels: " + newFormat.getChannels()); 
                }
                
                switch (newFormat.getSampleSizeInBits()) {
                    case 8:
                        newAudioBuffer.data[j * outputFrameSize] = (byte) (leftSample & 0xFF);
                        break;
					case 16:
                        if (newFormat.isBigEndian()) {
                            newAudioBuffer.data[j * outputFrameSize] = (byte) ((leftSample >> 8) & 0xFF);
                            newAudioBuffer.data[j * outputFrameSize + 1] = (byte) ((leftSample) & 0xFF);
                        } else {
                            newAudioBuffer.data[j * outputFrameSize] = (byte) ((leftSample) & 0xFF);
                            newAudioBuffer.data[j * outputFrameSize + 1] = (byte) ((leftSample >> 8) & 0xFF);
                        }
						break;
                    default:
                        throw new SoundException("Unsupported sample size: " + newFormat.getSampleSizeInBits()); 
                }
			}
        }
        
        return newAudioBuffer;
	}
}
