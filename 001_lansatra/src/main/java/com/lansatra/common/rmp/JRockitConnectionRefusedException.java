package com.lansatra.common.rmp;

/**
 * This is the base class for the exceptions thrown when a connection to
 * JRockit could not be set up.
 */
public class JRockitConnectionRefusedException extends JRockitConnectionException {

    public JRockitConnectionRefusedException(String s)
    {
        super(s);
    }

    /**
     * Keeps the cause, so the reason the connection was refused is not lost.
     */
    public JRockitConnectionRefusedException(String s, Exception encapsulated)
    {
        super(s, encapsulated);
    }
}
