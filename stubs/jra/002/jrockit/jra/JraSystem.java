/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package jrockit.jra;

/**
 * JRA recordings, in the form part 002 calls.
 */
public final class JraSystem {

    private JraSystem() {}

    public static Boolean startRecording(Integer seconds, String file, Boolean noNativeSamples) {
        return JraRecording.start(seconds, file, noNativeSamples.booleanValue(), false, false);
    }

    public static Boolean stopRecording() {
        return JraRecording.stop();
    }
}
