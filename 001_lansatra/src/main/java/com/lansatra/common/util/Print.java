package com.lansatra.common.util;

/**
 * This is a class for easier handling of output.
 * <br>
 * All classes that are output generators should use these methods
 * rather than the printstream methods. Output is suppressed in quiet
 * mode, which is activated with the system property jrockit.quiet.
 */
public final class Print{

    /**
     * Whether output is suppressed.
     */
    public static final boolean QUIET=Boolean.valueOf(System.getProperty("jrockit.quiet")).booleanValue();

    /**
     * QUIET is read once when the class loads, so later changes to the property have no effect.
     * Debug.DEBUG is off whenever QUIET is on.
     */
    public static void warning(String s){
        if(!QUIET){
            // Warnings and errors both go to System.err with the same "[JRockit] " prefix; only
            // info uses System.out.
            System.err.println("[JRockit] "+s);
            System.err.flush();
        }
    }

    public static void error(String s){
        if(!QUIET){
            System.err.println("[JRockit] "+s);
            System.err.flush();
        }
    }

    public static void info(String s){
        if(!QUIET){
            System.out.println("[JRockit] "+s);
            System.out.flush();
        }
    }

    /**
     * Print the stack trace of an exception but only if we're not
     * in quiet mode.
     *
     * @param t the throwable to print
     */
    public static void exception(Throwable t){
        if(!QUIET){
            System.err.println("[JRockit] Stack trace from exception in Management Server.");
            // printStackTrace writes to System.err, and the flush below pushes it out together
            // with the header line.
            t.printStackTrace();
            System.err.flush();
        }
    }
}
