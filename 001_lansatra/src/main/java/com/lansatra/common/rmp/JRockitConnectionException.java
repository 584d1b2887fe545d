/*
 * A checked exception for connection failures that can carry a second, encapsulated exception.
 * getMessage appends that exception's message, and the printStackTrace overloads print its trace
 * after this one. Subclasses supply user-facing text by overriding getHelpfulMessage.
 */
package com.lansatra.common.rmp;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This is the base class for all Exceptions to indicate problems with the connection
 * to JRockit.
 */
public class JRockitConnectionException extends Exception {

    /**
     * Kept apart from Throwable's cause: none of these constructors passes it to super, so
     * getCause stays unset here and only this class's own overrides report it.
     */
    private Exception m_encapsulated;

    public JRockitConnectionException()
    {
    }

    public JRockitConnectionException(String s)
    {
        super(s);
    }

    public JRockitConnectionException(Exception encapsulated)
    {
        m_encapsulated = encapsulated;
    }

    public JRockitConnectionException(String s, Exception encapsulated)
    {
        super(s);
        m_encapsulated = encapsulated;
    }

    public String getMessage()
    {
        String msg =  super.getMessage();
        if (m_encapsulated != null) {
            // With message "Bad" and an encapsulated message "timeout", the result is "Bad\n
            // (Encapsulated exception: timeout)"; with no message of its own, only the bracketed
            // part remains.
            msg = (msg == null ? "" : msg + "\n ") + "(Encapsulated exception: "+m_encapsulated.getMessage()+")";
        }
        return msg;
    }

    public void printStackTrace() {
        // Routed through the PrintStream overload so that the encapsulated trace is printed as
        // well.
        printStackTrace(System.err);
    }

    public Throwable getEncapsulatedException() {
        return m_encapsulated;
    }

    public void printStackTrace(PrintStream stream) {
        super.printStackTrace(stream);
        if (m_encapsulated != null) {
            stream.println("=== Encapsulated exception ===");
            m_encapsulated.printStackTrace(stream);
        }
    }

    public void printStackTrace(PrintWriter writer) {
        super.printStackTrace(writer);
        if (m_encapsulated != null) {
            writer.println("=== Encapsulated exception ===");
            m_encapsulated.printStackTrace(writer);
        }
    }

    /**
     * @return A descriptive help message explaining the situation that
     * resulted in the exception.
     */
    public String getHelpfulMessage() {
        // A null result means no help text; subclasses override this.
        return null;
    }
}
