/*
 * A refused-connection error for a server that has already reached its connection limit. The limit
 * passed in is stored and repeated in both the message and the help text.
 */
package com.lansatra.common.rmp;

/**
 * This exception is thrown when the server refuses the connection since
 * the maximum number of allowed connections is exceeded.
 *
 */
public class JRockitTooManyConnectionsException extends JRockitConnectionRefusedException {

    private int m_maxNumber;

    public JRockitTooManyConnectionsException(int maxNumber)
    {
        // With maxNumber 5 the message reads "Connection refused. Maximum number (5) of allowed
        // connections to JRockit exceeded."; no encapsulated exception is set.
        super("Connection refused. Maximum number ("+maxNumber+") of allowed connections to JRockit exceeded.");
        m_maxNumber = maxNumber;
    }

    public int getMaxNumber() {
        return m_maxNumber;
    }

    public String getHelpfulMessage() {
        // Names the server setting that raises the limit, and quotes the limit reported by this
        // exception.
        return "Too many concurrent connections to server. The connection to " +
                "JRockit Management Server was refused, since the maximum " +
                "number of allowed concurrent connections (currently " + this.getMaxNumber() + ") " +
                "on the server is already reached. " +
                "The maximum number of connections on the server can be changed by passing " +
                "the setting jrockit.managementserver.maxconnect=<maximum number of connections> " +
                "to JRockit. You can also check if there are other instances of the " +
                "Management Console which you don't need that connects to this server.";
    }
}
