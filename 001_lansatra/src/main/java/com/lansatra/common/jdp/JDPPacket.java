package com.lansatra.common.jdp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Representation of a JRockit Discovery Protocol (JDP) packet.
 *
 * A JDP packet contains the address and port number for a
 * JRockit Management Server that has performed announcement over JDP.
 *
 * The class is a wrapper class to hide the details about how a JDP packet is
 * structured. The following code shows how to use JDPPacket:
 * <pre>
 * // Decode a received packet
 * JDPPacket packet = new JDPPacket(rawData);
 * if (packet.getAddress() == null) {
 *    // Something is wrong with the packet, decoding failed
 * }
 * else {
 *    int port = packet.getPort();
 *    // handle the information about the JRockit Management Server that provided the info
 * }
 *
 * // Create a packet to send
 * JDPPacket packet = new JDPPacket(someAddress, somePort);
 * byte[] data = packet.encode();
 * if (data == null) {
 *    // Something is wrong with the packet, encoding failed
 * }
 * else {
 *    // send data over network
 * }
 * </pre>
 */
public class JDPPacket {

    /**
     * '!' both opens the payload and separates the fields. StringTokenizer skips the leading
     * delimiter, so "!host!4242" yields exactly two tokens.
     */
    private static final char DELIMITER = 0x21; // ! as ASCII

    /** The default port for a JDP packet. */
    public static final int DEFAULT_PORT = 7095;

    /** The default address for a JDP packet. The address is a multicast address. */
    public static final String DEFAULT_ADDRESS = "232.192.1.212";

    private String m_address;
    private int m_port;

    /**
     * Create a JDP packet by decoding the given serialized information.
     */
    public JDPPacket(byte[] bytes) {
        // On a decode failure this leaves the address null and the port 0, which callers test
        // through getAddress() == null.
        decode(bytes);
    }

    /**
     * Create a JDP packet with the address and port already set.
     */
    public JDPPacket(String address, int port) {
        m_address = address;
        m_port = port;
    }

    /**
     * Decode information from the serialized information in the byte array. The decoded
     * information will replace the information in this object.
     */
    public void decode(byte[] bytes) {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new  DataInputStream(bis);
        String payload = null;

        try {
            // readUTF expects the 2-byte length prefix that writeUTF adds in encode. Truncated or
            // short input raises an IOException and clears both fields.
            payload = dis.readUTF();
        } catch (IOException e) {
            m_address = null;
            m_port = 0;
            return;
        }

        StringTokenizer strTok = new StringTokenizer(payload, String.valueOf(DELIMITER), false);
        // Each pass takes an address and a port token, so if a payload holds several pairs, the
        // last pair wins.
        while (strTok.hasMoreTokens()) {
            setAddress(strTok.nextToken());
            try {
                setPort(Integer.parseInt(strTok.nextToken()));
            } catch (NumberFormatException nfe) {
                // A non-numeric port keeps the address but sets port 0. isComplete then fails, so
                // encode of this packet returns null.
                setPort(0);
            } catch (NoSuchElementException nsee) { // An address without a port
                // A trailing address with no port clears both fields, even if an earlier pair in
                // the payload was valid.
                setAddress(null);
                setPort(0);
            }
        }
    }

    /**
     * Creates a serialized form of the packet.
     *
     * @return a byte array containign the serialized information, or null if the creation failed.
     */
    public byte[] encode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        if (!isComplete()) {
            return null;
        }

        try { // The output must be something like this:
              // !hostname!4242
            dos.writeUTF(DELIMITER+getAddress()+DELIMITER+String.valueOf(getPort()));
            dos.flush();
        } catch (IOException e) {
            return null;
        }

        return bos.toByteArray();
    }

    /**
     * @return the address this JDP packet is pointing at. This could be a host name, an IP
     * address, or a multicast address for instance.
     */
    public String getAddress() {
        return m_address;
    }

    /**
     * @return the port number this JDP packet is pointing at. This would normally be the
     * same port as the port number the ManagementServer listens to.
     */
    public int getPort() {
        return m_port;
    }

    private void setAddress(String address) {
        m_address = address;
    }

    private void setPort(int port) {
        m_port = port;
    }

    /**
     * @return true if all information is available to be able to create a serialized
     * representation of the packet.
     */
    private boolean isComplete() {
        // Port 0 is treated as unset, so a packet whose port is 0 can never be encoded.
        return ((m_address != null) && (m_port != 0));
    }

    @Override
    public String toString() {
        return "JDPPacket - ManagementServer exist at "+getAddress()+":"+getPort();
    }

    /**
     * @return a canonical string representation containing an epxlicit address, a
     * colon, and the port number.
     */
    public String getCanonicalName() {
        return getAddress()+":"+getPort();
    }

    @Override
    public boolean equals(Object arg) {
        if (arg == this) {
            return true;
        }
        if (arg == null) {
            return false;
        }
        try {
            // Equality uses the "address:port" text. Two undecodable packets are therefore equal,
            // since both read "null:0".
            return getCanonicalName().equals(((JDPPacket)arg).getCanonicalName());
        } catch (ClassCastException cce) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // This uses the same canonical text as equals, so equal packets always share a hash code.
        return getCanonicalName().hashCode();
    }
}
