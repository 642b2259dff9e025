package com.veldetix.ant;

import com.veldetix.sound.Util;
import com.veldetix.speech.AudioDestFile;
import com.veldetix.speech.SpeechException;
import com.veldetix.speech.TTSEnum;
import com.veldetix.speech.TTSMode;
import com.veldetix.speech.TTSModeInfo;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An Ant task that uses output voice (speak) to play a text
 */
public class VoiceMessageTask extends Task {

	/** Mode id. */
	private String modeId;

	/** Mode name. */
	private String modeName;

	/** Message for playing. */
	private String message = "";

	/** File for saving. */
	private File file;

	/** Flag indicating if task fails on any error. */
	private boolean failOnError = false;

	/**
	 * Set the defaut modeId.
	 * @param modeId the modeId of the default engine.
	 */
	public void setModeId(String modeId) {
		this.modeId = modeId;
	}

	/**
	 * Set the defaut modeName.
	 * @param modeName the modeName of the default engine.
	 */
	public void setModeName(String modeName) {
		this.modeName = modeName;
	}

	/**
	 * Sets the message to speak.
	 * @param message the message text
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Sets the file the spoken message is saved to.
	 * @param file the output file
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Indicate if the build should stop with a build exception
	 * when there is an error at engine level. Default is false (off).
	 * @param failOnError true|false|on|off|yes|no
	 */
	public void setFailOnError(boolean failOnError) {
		this.failOnError = failOnError;
	}

	/**
	 * Adds text content to the message.
	 * @param text the text content for the message element.
	 */
	public void addText(String text) {
	    // Nested text has project properties replaced and is appended after any message attribute
	    // value.
	    message = message + getProject().replaceProperties(text);
	}

	/**
	 * Executes this task - format text to speech.
	 * @exception BuildException on error.
	 */
	public void execute() throws BuildException {
    	if (System.getProperty("os.name") != null && System.getProperty("os.name").startsWith("Windows")) {
    	    // An empty or whitespace-only message speaks nothing and writes no file.
    	    if (message.trim().length() == 0) {
    	        return;
            }

            // check for mutually exclusive attributes
            if (modeId != null && modeName != null) {
				// This check sits outside the try, so it fails the build even when failOnError is
				// false.
				throw new BuildException("modeId and modeName are mutually exclusive");
			}

            try {
                String tmpModeId = modeId;
                if (modeName != null) {
                    TTSEnum ttsEnum = new TTSEnum();
                    TTSModeInfo modeInfo = ttsEnum.findByModeName(modeName);
                    ttsEnum.destroy();
                    // A mode name is resolved to an id string, so both attributes lead to the same
                    // id-based path.
                    tmpModeId = Util.bytes2String(modeInfo.getModeId());
                }
                if (file == null) {
                    // default audio destination
                    TTSMode ttsMode = new TTSMode();
                    ttsMode.create();
                    if (tmpModeId == null) {
                        ttsMode.init();
                    } else {
                        ttsMode.init(tmpModeId);
                    }
                    ttsMode.speakAndWait(message, false);
                    ttsMode.destroy();
                } else {
                    // For file output a mode id is always needed by select. When none was given, a
                    // default mode is created only to read its id.
                    AudioDestFile speechDest = new AudioDestFile(file.getAbsolutePath());
                    if (tmpModeId == null) {
                        TTSMode ttsMode = new TTSMode();
                        ttsMode.create();
                        ttsMode.init();
                        tmpModeId = Util.bytes2String(ttsMode.getMode().getModeId());
                        ttsMode.destroy();
                    }
                    TTSEnum ttsEnum = new TTSEnum();
                    TTSMode ttsMode = ttsEnum.select(tmpModeId, speechDest);
                    ttsMode.speakAndWait(message, false);
                    ttsMode.destroy();
                    ttsEnum.destroy();
                    speechDest.flush();
                    speechDest.destroy();
                }
            } catch (SpeechException e) {
                // Only speech errors are governed by failOnError. Otherwise they are logged as a
                // warning and the build continues.
                if (failOnError) {
                    throw new BuildException(e);
                } else {
                    project.log("VoiceMessageTask failed: " + e, Project.MSG_WARN);
                }
            }
        } else {
			// print warning for non-Windows OS
			project.log("Not Windows OS!", Project.MSG_VERBOSE);
    	}
	}
}
