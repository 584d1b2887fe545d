package com.lansatra.common.rmp;

/**
 * This exception is thrown when the communication with JRockit fails
 * To be precise, this means that either the packet has not been delivered
 * or that no reply has been recieved in time.
 *
 */
public class JRockitRmpPacketTimeOutException extends JRockitConnectionLostException {

    private String m_command;

    public JRockitRmpPacketTimeOutException(String command)
    {
        // The command goes into the message and is also kept on its own for callers. The help text
        // comes from the connection-lost class.
        super("Connection lost to JRockit. Reason: RMP reply timed out for packet '"+command+"'.");
        m_command = command;
    }

    /**
     * This returns the command that lead to the timeout.
     */
    public String getCommand() {
        return m_command;
    }
}
