package com.veldetix.ant;

import com.veldetix.speech.SpeechException;
import com.veldetix.speech.TTSEnum;
import com.veldetix.speech.TTSMode;
import com.veldetix.speech.TTSModeInfo;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * An Ant build listener that uses output voice (speak) to play
 * various messages (build started, build finished etc).
 */
public class VoiceBuildListener implements BuildListener {

    /** Text to speech mode object. */
    private TTSMode mode;
    
    /** Message level. */
    private int msgLevel = Project.MSG_INFO;

    /** Enables build started event. */
    private boolean buildStartedEnabled = false;
    
    /** Enables build finished event. */
    private boolean buildFinishedEnabled = false;
    
    /** Enables target started event. */
    private boolean targetStartedEnabled = false;
    
    /** Enables target finished event. */
    private boolean targetFinishedEnabled = false;
    
    /** Enables task started event. */
    private boolean taskStartedEnabled = false;
    
    /** Enables task finished event. */
    private boolean taskFinishedEnabled = false;
    
    /** Enables message loged event. */
    private boolean messageLoggedEnabled = false;
    
    /**
     * Constructs a new voice build listener.
     */
    public VoiceBuildListener() {
    	// Speech is only attempted when os.name starts with "Windows". On any other system every
    	// event flag stays false, so every event method returns without speaking.
    	if (System.getProperty("os.name") != null && System.getProperty("os.name").startsWith("Windows")) {
	    	// Settings are system properties prefixed with this class's full name, for example
	    	// com.veldetix.ant.VoiceBuildListener.modeId.
	    	String modeId = getProperty("modeId", null);
	        // Mode selection order: modeId wins over modeName, and the engine default is used when
	        // neither is set.
	        try {
	            // selects TTS mode by id, by name or the default one
	            mode = new TTSMode();
	            mode.create();
	            if (modeId == null) {
	                String modeName = getProperty("modeName", null);
	                if (modeName != null) {
	                    TTSEnum ttsEnum = new TTSEnum();
	                    try {
	                        TTSModeInfo ttsModeInfo = ttsEnum.findByModeName(modeName);
	                        mode.init(ttsModeInfo.getModeId());
	                    } finally {
	                        // The enumerator is only needed for the name lookup, so it is released
	                        // once the mode id has been passed to init, or the lookup has failed.
	                        ttsEnum.destroy();
	                    }
	                } else {
	                    mode.init();
	                }
	            } else {
	                mode.init(modeId);
	            }
	        } catch (SpeechException e) {
                // Returning here skips reading the message level and the event list. Every flag
                // therefore stays false and the listener is silent for the whole build, so the
                // mode is released and dropped.
                mode.destroy();
                mode = null;
                System.err.println("Speech exception in voice listener constructor, the voice listener deactivated");
                e.printStackTrace();
                return;
	        }

    	 	// Matching is case-sensitive, so "info" counts as invalid. Any unknown value falls
    	 	// back to INFO with a warning.
    	 	String messageLevel = getProperty("messageLevel", "INFO");
            if ("ERR".equals(messageLevel)) {
                msgLevel = Project.MSG_ERR;
            } else if ("WARN".equals(messageLevel)) {
                msgLevel = Project.MSG_WARN;
            } else if ("INFO".equals(messageLevel)) {
                msgLevel = Project.MSG_INFO;
            } else if ("VERBOSE".equals(messageLevel)) {
                msgLevel = Project.MSG_VERBOSE;
            } else if ("DEBUG".equals(messageLevel)) {
                msgLevel = Project.MSG_DEBUG;
            } else {
                msgLevel = Project.MSG_INFO;
                System.err.println("Invalid message level: " + messageLevel + ", using INFO. Valid values: ERR, WARN, INFO, VERBOSE, DEBUG.");
            }
        	// This is a comma-separated list and each token is trimmed, so "buildStarted,
        	// targetStarted" works. By default only the build and target events are spoken;
        	// taskStarted, taskFinished and messageLogged must be listed explicitly. Repeated
        	// names are harmless.
        	String events = getProperty("events", "buildStarted, buildFinished, targetStarted, targetFinished");
    	 	StringTokenizer st = new StringTokenizer(events, ",");
    	 	while (st.hasMoreTokens()) {
    	 		String event = st.nextToken();
    	        if ("buildStarted".equals(event.trim())) {
    	        	buildStartedEnabled = true;
    	        } else
    	        if ("buildFinished".equals(event.trim())) {
    	        	buildFinishedEnabled = true;
    	        } else
    	        if ("targetStarted".equals(event.trim())) {
    	        	targetStartedEnabled = true;
    	        } else
	            if ("targetFinished".equals(event.trim())) {
	            	targetFinishedEnabled = true;
	            } else
	            if ("taskStarted".equals(event.trim())) {
	            	taskStartedEnabled = true;
	            } else
	            if ("taskFinished".equals(event.trim())) {
	            	taskFinishedEnabled = true;
	            } else
	            if ("messageLogged".equals(event.trim())) {
	            	messageLoggedEnabled = true;
	            } else {
    	        	// Unknown names are reported untrimmed and ignored; the remaining tokens are
    	        	// still processed.
    	        	System.err.println("Invalid event: " + event);
    	        }
    	 	}
    	} else {
    		// print warning for non-Windows OS
    		System.err.println("Not Windows OS, the voice listener deactivated");
    	}
    }

    /**
     * Speaks a text.
     *
     * @param text Text to speak.
     * @param event Build event used for logging, may be null.
     */
    private void speak(String text, BuildEvent event) {
        // mode is null on non-Windows systems and after an earlier speech failure.
        if (mode == null) {
            // unfortunately we are not able to speak then, just return
            return;
        }
		try {
	        mode.speakAndWait(text, false);
		} catch (SpeechException e) {
			// When an event is available the warning goes through the project log, so it follows
			// Ant's normal output; otherwise it goes to standard error.
			if (event != null) {
				event.getProject().log("Speech exception occured, voice listener deactivated", Project.MSG_WARN);
            } else {
                System.err.println("Speech exception occured, voice listener deactivated");
            }
			e.printStackTrace();
			// After one failure the mode is destroyed and dropped, so all later events stay silent
			// instead of failing again.
			mode.destroy();
			mode = null;
		}
    }

    /**
     * Speaks a message when a build finished.
     *
     * @param event BuildEvent object with a lot of information about build.
     */
    public void buildFinished(BuildEvent event) {
        if (buildFinishedEnabled) {
            // A null exception means the build succeeded. Messages are MessageFormat patterns: {0}
            // is the project name and {1} its description. The failure pattern also gets {2}, the
            // exception class name, and {3}, the exception message. A literal apostrophe must be
            // written as two apostrophes.
            if (event.getException() == null) {
                String text = getProperty("buildSuccessfulMessage", "Build successful");
                text = MessageFormat.format(text, new String[] {event.getProject().getName(), event.getProject().getDescription()});
                speak(text, event);
            } else {
                String text = getProperty("buildFailedMessage", "Build failed");
                text = MessageFormat.format(text, new String[] {event.getProject().getName(), event.getProject().getDescription(),
                    event.getException().getClass().getName(), event.getException().getMessage()});
                speak(text, event);
            }
        }
    }

    /**
     * Speaks a message when build started.
     *
     * @param event BuildEvent object with a lot of information about build.
     */
    public void buildStarted(BuildEvent event) {
        if (buildStartedEnabled) {
            String text = getProperty("buildStartedMessage", "Build started");
            text = MessageFormat.format(text, new String[] {event.getProject().getName(), event.getProject().getDescription()});
            speak(text, event);
        }
    }

    /**
     * Speaks a message when message logged.
     *
     * @param event BuildEvent object with a lot of information about build.
     */
	public void messageLogged(BuildEvent event) {
		// Ant gives more severe priorities lower numbers, so a message is spoken when its priority
		// is at or above the configured severity. With WARN, for example, errors and warnings are
		// spoken. Null messages are skipped.
		if (messageLoggedEnabled && event.getMessage() != null) {
            if (event.getPriority() <= msgLevel) {
        		speak(event.getMessage(), event);
    	    }
        }
	}

    /**
     * Speaks a message when target finished.
     *
     * @param event BuildEvent object with a lot of information about build.
     */
	public void targetFinished(BuildEvent event) {
	    if (!targetFinishedEnabled) {
            return;
	    }
	    // The unknown-target text is spoken as given, without MessageFormat processing.
	    if (event.getTarget() == null) {
	        speak(getProperty("unknownTargetFinishedMessage", "Unknown target finished"), event);
	    } else {
	        // In the pattern, {0} is the target name and {1} the target description.
	        String text = getProperty("targetFinishedMessage", "Target {0} finished");
	        text = MessageFormat.format(text, new String[] {event.getTarget().getName(), event.getTarget().getDescription()});
	        speak(text, event);
	    }
	}

    /**
     * Speaks a message when target started.
     *
     * @param event BuildEvent object with a lot of information about build.
     */
	public void targetStarted(BuildEvent event) {
        if (!targetStartedEnabled) {
    		return;
        }
	    if (event.getTarget() == null) {
	        speak(getProperty("unknownTargetStartedMessage", "Unknown target started"), event);
	    } else {
	        String text = getProperty("targetStartedMessage", "Target {0} started");
	        text = MessageFormat.format(text, new String[] {event.getTarget().getName(), event.getTarget().getDescription()});
	        speak(text, event);
	    }
	}

    /**
     * Speaks a message when task finished.
     *
     * @param event BuildEvent object with a lot of information about build.
     */
	public void taskFinished(BuildEvent event) {
        if (taskFinishedEnabled) {
            // The unknown-task text is spoken as given, without MessageFormat processing.
            if (event.getTask() == null) {
                speak(getProperty("unknownTaskFinishedMessage", "Unknown task finished"), event);
            } else {
                // In the pattern, {0} is the task name and {1} the task description.
                String text = getProperty("taskFinishedMessage", "Task {0} finished");
                text = MessageFormat.format(text, new String[] {event.getTask().getTaskName(), event.getTask().getDescription()});
                speak(text, event);
            }
        }
	}

    /**
     * Speaks a message when task started.
     *
     * @param event BuildEvent object with a lot of information about build.
     */
	public void taskStarted(BuildEvent event) {
        if (taskStartedEnabled) {
            if (event.getTask() == null) {
                speak(getProperty("unknownTaskStartedMessage", "Unknown task started"), event);
            } else {
                String text = getProperty("taskStartedMessage", "Task {0} started");
                text = MessageFormat.format(text, new String[] {event.getTask().getTaskName(), event.getTask().getDescription()});
                speak(text, event);

            }
        }
	}

    /**
     * Gets a system property specific to this class.
     *
     * @param key Property key.
     * @param defaultValue Default property value if the property is not found.
     * @return Property value.
     */
	private String getProperty(String key, String defaultValue) {
	     // For example, key "events" reads com.veldetix.ant.VoiceBuildListener.events.
	     String fullKey = VoiceBuildListener.class.getName() + "." + key;
	     String property = System.getProperty(fullKey);
	     return property == null ? defaultValue : property;
	}
}
