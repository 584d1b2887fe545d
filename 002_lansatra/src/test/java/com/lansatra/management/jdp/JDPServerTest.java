/*
 * Sets the beacon's system properties, builds a JDPServer and checks only the datagram it would
 * send: where it goes, its two-byte length prefix and the packet that follows it.
 */
package com.lansatra.management.jdp;

import static org.junit.Assert.assertEquals;

import com.lansatra.common.jdp.JDPPacket;
import com.lansatra.common.util.NativeToolkit;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 30 (002): the beacon announces the management server's port. Its send loop is not run.
 */
public class JDPServerTest {

    @Test
    public void datagramAnnouncesThisHostAndTheServerPort() throws Exception {
        System.setProperty(JDPServer.PROPERTY_ADDRESS, "127.0.0.1");
        System.setProperty(JDPServer.PROPERTY_PORT, "17095");
        // "none" is not a number, so the assert below expects the server to fall back to
        // DEFAULT_TTL.
        System.setProperty(JDPServer.PROPERTY_TTL, "none");
        System.setProperty("jrockit.managementserver.port", "17090");
        JDPServer server = new JDPServer();
        assertEquals(JDPServer.DEFAULT_TTL, server.getTTL());
        DatagramPacket datagram = server.getDatagram();
        assertEquals(InetAddress.getByName("127.0.0.1"), datagram.getAddress());
        assertEquals(17095, datagram.getPort());
        byte[] bytes = Arrays.copyOf(datagram.getData(), datagram.getLength());
        // The first two bytes hold the length of the rest, so a 30-byte datagram would start with
        // 28.
        assertEquals(bytes.length - 2, NativeToolkit.getShortFromByteArray(bytes, 0));
        JDPPacket packet = new JDPPacket(Arrays.copyOfRange(bytes, 2, bytes.length));
        // The payload must name this host's address with 17090, the management server's port, not
        // the beacon's own 17095.
        assertEquals(new JDPPacket(InetAddress.getLocalHost().getHostAddress(), 17090), packet);
    }
}
