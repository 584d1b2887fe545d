/*
 * Wraps an UnknownHostException as a refused-connection error.
 */
package com.lansatra.common.rmp;

import java.net.UnknownHostException;

public class JRockitUnknownHostException extends JRockitConnectionRefusedException {

    private String m_host;

    public JRockitUnknownHostException(UnknownHostException encapsulated)
    {
        super("Unknown host: "+encapsulated.getMessage(), encapsulated);
        // The host name is taken from the wrapped exception's message, so getHost returns whatever
        // that message holds.
        m_host = encapsulated.getMessage();
    }

    public String getHost() {
        return m_host;
    }

    public String getHelpfulMessage() {
        return "Unknown host '" + getHost() + "'. " +
                "The specified host name or IP address was not found. " +
                "Check that the host name is correctly spelled, or that the IP address " +
                "is correct, and try again.";
    }
}
