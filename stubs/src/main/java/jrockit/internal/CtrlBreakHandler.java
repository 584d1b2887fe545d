/* Stand-in for the JRockit JVM's API (see README): only the members the management server calls. */
package jrockit.internal;

import com.bea.jvm.JVMFactory;

import java.util.StringTokenizer;

/**
 * What the JVM does on Ctrl-Break.
 */
public final class CtrlBreakHandler {

    private CtrlBreakHandler() {}

    /**
     * Prints a dump of all threads on standard output, as Ctrl-Break does.
     */
    public static void execute() {
        System.out.println(JVMFactory.getJVM().getThreadSystem().getThreadStackDump());
    }

    /**
     * Runs each command named in the argument: print_threads or version.
     */
    public static void execute(String commands) {
        StringTokenizer tokenizer = new StringTokenizer(commands, " ,;");
        while (tokenizer.hasMoreTokens()) {
            String command = tokenizer.nextToken();
            if ("print_threads".equals(command)) {
                execute();
            } else if ("version".equals(command)) {
                System.out.println(System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
            } else {
                System.out.println("Unknown Ctrl-Break command: " + command);
            }
        }
    }
}
