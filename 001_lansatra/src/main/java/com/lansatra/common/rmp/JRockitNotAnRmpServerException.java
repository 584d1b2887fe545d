/*
 * A refused-connection error for a handshake that timed out. The constructor always uses the same
 * timeout message and keeps the given exception as the encapsulated one.
 */
package com.lansatra.common.rmp;

public class JRockitNotAnRmpServerException extends JRockitConnectionRefusedException {

    public JRockitNotAnRmpServerException(Exception encapsulated)
    {
        super("Handshaking with JRockit failed due to timeout waiting on server reply.", encapsulated);
    }

    public String getHelpfulMessage() {
         // Fixed text that does not depend on the encapsulated exception.
         return "A timeout occured while waiting for the server to respond. " +
                 "The most likely cause for this error is that no JRockit " +
                 "Management Server is running on the specified host, or that an " +
                 "incorrect port number was specified. Check that a JRockit " +
                 "Management Sever is running on the host, and that the port " +
                 "number on the server corresponds to the port number in the " +
                 "Management Console, and try again.";
    }
}
