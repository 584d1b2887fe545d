/*
 * Gates diagnostic output behind a system property. The static initializer decides once whether
 * DEBUG is on, and the print, stamp and exception helpers write to the standard streams only in
 * that case. getOut and getErr return the standard streams when debugging and a stream that
 * discards everything otherwise; setOut and setErr can replace either stream.
 */
package com.lansatra.common.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Remember that you can always grep away all Debug calls if you are paranoid about performance.
 */
public final class Debug {
    /**
     * Boolean.valueOf of a missing property gives false, so debugging stays off unless the
     * property is set to "true" (case ignored).
     */
    public static final boolean USE_DEBUGGING = Boolean.valueOf(
                System.getProperty("jrockit.managementserver.debug")
            )
            .booleanValue();

    /**
     * Even with the property set, DEBUG stays false while Print.QUIET is true.
     */
    public static final boolean DEBUG = USE_DEBUGGING && !Print.QUIET;

    private static PrintStream m_out, m_err;

    private static PrintStream m_ignoringPrintStream;

    static {
        if (USE_DEBUGGING) {
            // Depends on USE_DEBUGGING alone, so this line still prints when QUIET suppresses
            // everything else.
            System.out.println("Debug printing is enabled...");
        }

        if (DEBUG) {
            m_out = System.out;
            m_err = System.err;
        } else {
            // write(int) drops every byte, so anything written through getOut or getErr in this
            // mode disappears.
            m_ignoringPrintStream = new PrintStream(
                    new OutputStream() {
                        public void write(int b) {}
                    })
            ;
            m_out = m_ignoringPrintStream;
            m_err = m_ignoringPrintStream;
        }
    }

    private Debug() {}

    public static void println(String s) {
        if (DEBUG) {
            System.out.println(s);
            System.out.flush();
        }
    }

    public static void print(String s) {
        if (DEBUG) {
            System.out.print(s);
            System.out.flush();
        }
    }

    public static void println(Class c, String s) {
        // Example: for class a.b.Foo and "started" this prints "Foo: started".
        println(getClassName(c) + ": " + s);
    }

    public static void println(Object o, String s) {
        // o must not be null, because getClass would throw NullPointerException.
        println(o.getClass(), s);
    }

    public static void stamp(String s) {
        // Example: time 1000 and thread hash 42 with "ready" print "<1000 | 42 >ready", with no
        // space after the closing bracket.
        println(
                "<" +
                System.currentTimeMillis() +
                " | " + Thread.currentThread().hashCode() +
                " >" + s
            )
        ;
    }

    public static String getClassName(Class c) {
        String fullName = c.getName();
        // lastIndexOf gives -1 for a class in the default package, so +1 makes it 0 and the whole
        // name is kept. A nested class keeps its "Outer$Inner" form.
        return fullName.substring(fullName.lastIndexOf(".") + 1);
    }

    public static void stamp(Class c, String s) {
        // Unlike stamp(String), there are no angle brackets and no thread hash code; the short
        // class name takes their place.
        println(
                System.currentTimeMillis() +
                " | " + getClassName(c)+": "+
                s
            )
        ;
    }

    public static void exception(Throwable t) {
        if (DEBUG) {
            System.err.println("[JRockit] DEBUG Stack trace from exception in Management Server.");
            t.printStackTrace();
            System.err.flush();
        }
    }

    /**
     * @return Returns the err.
     */
    public static PrintStream getErr() {
        // When DEBUG is off this is the discarding stream, not null, unless setErr has replaced
        // it.
        return m_err;
    }

    /**
     * @return Returns the out.
     */
    public static PrintStream getOut() {
        return m_out;
    }

    /**
     * @param err The err to set.
     */
    public static void setErr(PrintStream err) {
        m_err = err;
    }

    /**
     * @param out The out to set.
     */
    public static void setOut(PrintStream out) {
        m_out = out;
    }
}
