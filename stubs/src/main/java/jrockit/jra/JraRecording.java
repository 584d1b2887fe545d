/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package jrockit.jra;

import java.nio.file.Paths;
import java.time.Duration;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;

/**
 * The JRA recording both variants of JraSystem make, with the JDK's flight recorder.
 */
public final class JraRecording {

    private static Recording s_recording;

    private JraRecording() {}

    /**
     * @return a flight recording with the named JDK configuration, less the samples turned off
     */
    public static Recording create(String configuration, boolean noNativeSamples, boolean noMethodSampling,
            boolean noGcSampling) throws Exception {
        Recording recording = new Recording(Configuration.getConfiguration(configuration));
        if (noNativeSamples) {
            recording.disable("jdk.NativeMethodSample");
        }
        if (noMethodSampling) {
            recording.disable("jdk.ExecutionSample");
        }
        if (noGcSampling) {
            recording.disable("jdk.GarbageCollection");
            recording.disable("jdk.GCHeapSummary");
        }
        return recording;
    }

    /**
     * Starts a recording that goes to the file when it is stopped or its time ends.
     *
     * @return false if a recording runs already or it could not start
     */
    public static synchronized Boolean start(Integer seconds, String file, boolean noNativeSamples,
            boolean noMethodSampling, boolean noGcSampling) {
        if (s_recording != null && s_recording.getState() == RecordingState.RUNNING) {
            return Boolean.FALSE;
        }
        try {
            Recording recording = create("default", noNativeSamples, noMethodSampling, noGcSampling);
            if (file != null) {
                recording.setDestination(Paths.get(file));
            }
            recording.setDuration(Duration.ofSeconds(seconds.intValue()));
            recording.start();
            s_recording = recording;
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * @return false if no recording runs
     */
    public static synchronized Boolean stop() {
        if (s_recording == null || s_recording.getState() != RecordingState.RUNNING) {
            return Boolean.FALSE;
        }
        s_recording.stop();
        s_recording.close();
        s_recording = null;
        return Boolean.TRUE;
    }
}
