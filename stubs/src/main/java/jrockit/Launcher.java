/* Stand-in for the JRockit JVM's -Xmanagement start (see README). */
package jrockit;

import java.util.Arrays;

/**
 * Starts the management server as JRockit's -Xmanagement did, then runs the main class given as the first argument
 * (the rest are its arguments), if any, and returns when that main returns, so the JVM ends with the program.
 * Without a main class it keeps the JVM running until it is stopped.
 */
public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Class.forName("com.lansatra.management.rmp.RmpSocketListener").getMethod("getInstance").invoke(null);
        if (args.length > 0) {
            Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } else {
            Thread.currentThread().join();
        }
    }
}
