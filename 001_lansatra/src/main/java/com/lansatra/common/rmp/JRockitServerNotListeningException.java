/*
 * A refused-connection error raised when no connection could be made to a given host and port.
 * Host and port are stored so that both the message and the help text can name them.
 */
package com.lansatra.common.rmp;

public class JRockitServerNotListeningException extends JRockitConnectionRefusedException {

    private int m_port;
    private String m_host;

    public JRockitServerNotListeningException(String host, int port, Exception e)
    {
        // With host "srv" and port 7090 the message reads "Can't create connection to JRockit on
        // srv at port 7090".
        super("Can't create connection to JRockit on " + host + " at port " + port, e);
        m_port = port;
        m_host = host;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public String getHelpfulMessage()
    {
        // Built from the stored host and port rather than from getMessage, so it does not repeat
        // the encapsulated exception text.
        return "Connection not accepted on port " + this.getPort() +
                " at server '" + this.getHost() + "'. " +
                "The most likely cause for this error is that no JRockit " +
                "Management Server is running on the specified host, or that an " +
                "incorrect port number was specified. Check that a JRockit " +
                "Management Sever is running on the host, that the " +
                "host name is correct and that the port number on the server corresponds " +
                "to the port number in the Management Console, and try again.";
    }
}
