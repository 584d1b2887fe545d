/*
 * Signals that an established connection to the management server stopped working. The four
 * constructors only pass their arguments to the base class, and this subclass adds fixed help
 * text.
 */
package com.lansatra.common.rmp;

/**
 * This is the exception thrown when the connection with the management server has
 * been lost.
 */
public class JRockitConnectionLostException extends JRockitConnectionException {

    public JRockitConnectionLostException()
    {
    }

    public JRockitConnectionLostException(String s)
    {
        super(s);
    }

    public JRockitConnectionLostException(Exception encapsulated)
    {
        super(encapsulated);
    }

    public JRockitConnectionLostException(String s, Exception encapsulated)
    {
        super(s, encapsulated);
    }

    public String getHelpfulMessage() {
        // The text is fixed and does not include any detail from the message or the encapsulated
        // exception.
        return "Connection lost to JRockit Management Server. This situation " +
                "occurs if the JRockit server stops responding to requests " +
                "from the JRockit Management Console. Check that JRockit is still " +
                "running on the server, that the computer is still powered on, " +
                "and that the network connection is not down, and try reconnecting.";
    }
}
