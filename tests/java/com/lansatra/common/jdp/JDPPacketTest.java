/*
 * Checks that JDPPacket encodes a host and port as the writeUTF form of "!host!port", decodes
 * those bytes to an equal packet, and answers null or 0 for a zero port, truncated bytes or a port
 * that is not a number.
 */
package com.lansatra.common.jdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Job 31: JDP packets.
 */
public class JDPPacketTest {

    @Test
    public void packetsAreEncodedAndDecoded() throws Exception {
        byte[] bytes = new JDPPacket("host", 7090).encode();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        new DataOutputStream(expected).writeUTF("!host!7090");
        assertArrayEquals(expected.toByteArray(), bytes);
        JDPPacket decoded = new JDPPacket(bytes);
        assertEquals(new JDPPacket("host", 7090), decoded);
        assertEquals("host:7090", decoded.getCanonicalName());
        assertNull(new JDPPacket("host", 0).encode());
        // The two bytes state a UTF length of nine with no data after them.
        assertNull(new JDPPacket(new byte[] {0, 9}).getAddress());
        ByteArrayOutputStream badPort = new ByteArrayOutputStream();
        new DataOutputStream(badPort).writeUTF("!host!port");
        assertEquals(0, new JDPPacket(badPort.toByteArray()).getPort());
    }
}
