/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package jrockit.jra;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

/**
 * JRA recordings and application profiles, in the form part 001 calls.
 */
public final class JraSystem {

    private static Recording s_profile;

    private JraSystem() {}

    public static Boolean startRecording(Integer seconds, String file, Boolean noNativeSamples,
            Boolean noMethodSampling, Boolean noGcSampling) {
        return JraRecording.start(seconds, file, noNativeSamples.booleanValue(), noMethodSampling.booleanValue(),
            noGcSampling.booleanValue());
    }

    public static Boolean stopRecording() {
        return JraRecording.stop();
    }

    /**
     * @return false if a profile is recorded already
     */
    public static synchronized Boolean startApplicationProfileRecording(Boolean noMethodSampling, Boolean noGcSampling)
            throws Exception {
        if (s_profile != null) {
            return Boolean.FALSE;
        }
        s_profile = JraRecording.create("profile", false, noMethodSampling.booleanValue(), noGcSampling.booleanValue());
        s_profile.start();
        return Boolean.TRUE;
    }

    /**
     * @return the name of a text file holding the recorded events, or "" if no profile was recorded
     */
    public static synchronized String stopApplicationProfileRecording() throws Exception {
        if (s_profile == null) {
            return "";
        }
        Path recording = Files.createTempFile("jap", ".jfr");
        s_profile.stop();
        s_profile.dump(recording);
        s_profile.close();
        s_profile = null;
        Path text = Files.createTempFile("jap", ".txt");
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(text))) {
            for (RecordedEvent event : RecordingFile.readAllEvents(recording)) {
                out.println(event);
            }
        }
        Files.delete(recording);
        return text.toString();
    }
}
