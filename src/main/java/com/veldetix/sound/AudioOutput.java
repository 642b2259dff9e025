package com.veldetix.sound;

import java.io.IOException;

import javax.sound.sampled.AudioInputStream;

/**
 * Interface for audio destination.
 *
 */
public interface AudioOutput {
	/**
     * Writes samples to output audio.
     *
	 * @param buffer Samples.
	 * 
	 * @throws IOException In case of I/O exception.
	 * @throws SoundException In case of wrong audio format.
	 */
	public void write(AudioBuffer buffer) throws IOException, SoundException;

	/**
     * Writes samples to output audio.
     *
	 * @param audioInputStream Audio input stream.
	 * @param bufferSize Buffer size. 
	 * 
	 * @throws IOException In case of I/O exception.
	 * @throws SoundException In case of wrong audio format.
	 */
	public void write(AudioInputStream audioInputStream, int bufferSize) throws IOException, SoundException;
	
	/**
	 * Closes audio destination.
	 * @throws IOException In case of I/O exception.
	 */
	public void close() throws IOException;

	/**
     * Returns real stream length.
     * 
	 * @return Real stream length.
	 * @throws IOException In case of I/O exception.
	 */
	public long length() throws IOException;

	/**
     * Returns real stream time in seconds.
     * 
	 * @return Real stream time in seconds.
	 * @throws IOException In case of I/O exception.
	 */
	public double time() throws IOException;
}
