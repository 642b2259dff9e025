/*
 * Drives VoiceBuildListener and VoiceMessageTask through real Ant projects and checks what they
 * speak or save. Speech sent to the speaker is measured as the growth in bytes of the file named
 * by SPEAKER_WAV. That growth is compared with what a default TTSMode produces for the expected
 * texts. The listener is configured only through system properties under PREFIX, so each test sets
 * them before constructing the listener, and restore clears them afterwards. os.name is forced to
 * Windows around every test, and one test switches it away to check that the listener falls
 * silent.
 */
package com.veldetix.ant;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.veldetix.speech.TTSMode;

public class AntTest {
    /**
     * Every listener setting is a system property named by this prefix followed by the setting's
     * key, such as events or modeName.
     */
    static final String PREFIX = "com.veldetix.ant.VoiceBuildListener.";
    static final File SPEAKER = new File(System.getenv("SPEAKER_WAV"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the real os.name between onWindows and restore, so the JVM property is put back after
     * each test.
     */
    String osName;

    @Before
    public void onWindows() {
        osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows");
    }

    @After
    public void restore() {
        System.setProperty("os.name", osName);
        // These are the keys that any test here sets; clearing them keeps one test's configuration
        // out of the next listener.
        for (String key : new String[] {"events", "messageLevel", "modeName", "targetStartedMessage"}) {
            System.clearProperty(PREFIX + key);
        }
    }

    /** Runs a build of one target with the listener; returns the bytes it spoke. */
    static long build(VoiceBuildListener listener) {
        // Speaker output is read as file growth, so the length must be taken before any event
        // fires.
        long before = SPEAKER.length();
        Project project = new Project();
        project.setName("demo");
        project.init();
        project.addBuildListener(listener);
        Target target = new Target();
        target.setName("compile");
        target.setProject(project);
        project.addTarget(target);
        // Firing build start, then the target, then build finish gives the listener the same order
        // of events as a normal build. The target has no tasks, so no task events occur.
        project.fireBuildStarted();
        project.executeTarget("compile");
        project.fireBuildFinished(null);
        return SPEAKER.length() - before;
    }

    /** The bytes that the default mode makes of texts. */
    static long spoken(String... texts) throws Exception {
        TTSMode mode = new TTSMode();
        mode.create();
        mode.init();
        for (String text : texts) {
            mode.speak(text);
        }
        // getPosn after the last speak gives the byte count for all the texts, the same unit that
        // build returns.
        long posn = mode.getPosn();
        mode.destroy();
        return posn;
    }

    @Test
    public void listenerSpeaksTheEnabledEvents() throws Exception {
        System.setProperty(PREFIX + "events", "buildStarted, targetStarted");
        System.setProperty(PREFIX + "targetStartedMessage", "Target {0} of {1} begins");
        long spoken = build(new VoiceBuildListener());
        // The expected texts show {0} filled with the target name and {1} rendered as null for
        // this target.
        long expected = spoken("Build started", "Target compile of null begins");
        // Engine output varies slightly, so a 5% tolerance is allowed: expected / 20.
        assertEquals(expected, spoken, expected / 20);
    }

    @Test
    public void listenerWarnsOrStaysSilent() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            System.setProperty(PREFIX + "events", "taskStarted, bogus");
            System.setProperty(PREFIX + "messageLevel", "info");
            // An empty target fires no taskStarted, and the invalid level and event only produce
            // warnings, so nothing is spoken.
            assertEquals(0, build(new VoiceBuildListener()));
            System.setProperty(PREFIX + "events", "buildStarted");
            System.setProperty(PREFIX + "modeName", "No such voice");
            assertEquals(0, build(new VoiceBuildListener()));
            System.clearProperty(PREFIX + "modeName");
            System.setProperty("os.name", "Linux");
            // With os.name set to anything other than Windows, the listener is expected to stay
            // silent.
            assertEquals(0, build(new VoiceBuildListener()));
        } finally {
            System.setErr(err);
        }
        String text = printed.toString();
        assertTrue(text.contains("Invalid message level: info"));
        // The token after the comma keeps its leading space, hence the two spaces in the expected
        // message.
        assertTrue(text.contains("Invalid event:  bogus"));
        assertTrue(text.contains("voice listener deactivated"));
    }

    @Test
    public void exampleBuildSavesAMessage() throws Exception {
        File wav = new File(tmp.getRoot(), "message.wav");
        Project project = new Project();
        project.init();
        project.setUserProperty("wav", wav.getPath());
        ProjectHelper.configureProject(project, new File("voice-example.xml"));
        project.executeTarget("file");
        // Apart from the 44-byte WAV header, each frame takes 2 bytes, so the data length must
        // equal twice the frame count.
        assertEquals(wav.length() - 44, javax.sound.sampled.AudioSystem.getAudioInputStream(wav).getFrameLength() * 2);
        assertTrue(wav.length() > 10000);
    }

    @Test
    public void taskRules() throws Exception {
        Project project = new Project();
        project.init();
        VoiceMessageTask task = new VoiceMessageTask();
        task.setProject(project);
        File wav = new File(tmp.getRoot(), "none.wav");
        task.setFile(wav);
        task.addText("  ");
        task.execute();
        // Text that is only whitespace gives no speech, so no file is created.
        assertFalse(wav.exists());

        task.setMessage("Hello");
        task.setModeId("00000000000000000000000000000000");
        task.setModeName("English (America)");
        // Giving both a mode id and a mode name is expected to fail the build.
        try {
            task.execute();
            fail();
        } catch (BuildException expected) {
        }
        task.setModeId(null);
        task.setModeName("No such voice");
        // An unknown voice fails the build only once failOnError is true.
        task.execute();
        task.setFailOnError(true);
        try {
            task.execute();
            fail();
        } catch (BuildException expected) {
        }
    }
}
