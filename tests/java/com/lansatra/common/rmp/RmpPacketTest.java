/*
 * Exercises RmpPacket without a server, using byte arrays and in-memory streams: packets written
 * and read back field by field, the interval-and-force field of subscriptions, refusal of
 * malformed input with JRockitConnectionException, and the messages of the connection exception
 * subclasses.
 */
package com.lansatra.common.rmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lansatra.common.util.NativeToolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 31: the client side of RMP.
 */
public class RmpPacketTest {

    /**
     * Fails unless reading one packet, capped at maxLength bytes, throws
     * JRockitConnectionException.
     */
    private static void assertUnreadable(String message, InputStream in, int maxLength) throws Exception {
        try {
            RmpPacket.readFromStream(in, maxLength);
            fail(message);
        } catch (JRockitConnectionException expected) {
            // As it should
        }
    }

    @Test
    public void packetsAreWrittenAndReadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both packets share one stream, so the second read must start exactly where the first
        // packet's stated length ends.
        new RmpPacket(RmpPacket.RMP_QUERY, 0x0102030405060708L, "OSYS", 42).writeToStream(out);
        RmpPacket.createSubscribePacket(-1, "EXCOjava.lang.Exception#true", 1230, true).writeToStream(out);
        byte[] bytes = out.toByteArray();
        // The first four bytes hold the whole packet length, 26 for this query; byte 6 is the top
        // byte of the message id, so ids go most significant byte first.
        assertEquals(26, NativeToolkit.getIntFromByteArray(bytes, 0));
        assertEquals(RmpPacket.RMP_QUERY, bytes[5]);
        assertEquals(0x01, bytes[6]);
        InputStream in = new ByteArrayInputStream(bytes);
        RmpPacket query = RmpPacket.readFromStream(in);
        assertEquals(RmpPacket.RMP_QUERY, query.getType());
        assertEquals(0x0102030405060708L, query.getMessageId());
        assertEquals(42, query.getTimestamp());
        assertEquals("OSYS", query.getCommand());
        RmpPacket subscription = RmpPacket.readFromStream(in);
        // The data is SUBS, a ten-digit interval-and-force field, then the aspect data, whose
        // first four characters are the aspect name and the rest its argument.
        assertEquals("SUBS0000001231EXCOjava.lang.Exception#true", subscription.getData());
        assertEquals("EXCO", subscription.getAspectName());
        assertEquals("EXCOjava.lang.Exception#true", subscription.getAspectData());
        assertEquals("java.lang.Exception#true", subscription.getArgument());
        assertEquals("java.lang.Exception#true", RmpPacket.createUnsubscribePacket(1, "EXCOjava.lang.Exception#true").getArgument());
        assertEquals(1230, subscription.getUpdateInterval());
        assertTrue(subscription.getForceUpdate());
        assertTrue(subscription.hasArgument());
        // Unsubscribe data has no interval field: the aspect data follows UNSU directly.
        assertEquals("UNSUEXCO", RmpPacket.createUnsubscribePacket(1, "EXCO").getData());
    }

    @Test
    public void intervalAndForceField() {
        // The interval is cut to tens and the last digit is the force flag: 1234 unforced gives
        // 0000001230, 5 forced gives 0000000001, so intervals under ten are lost.
        assertEquals("0000001230", RmpPacket.getIntervalAndUpdateString(1234, false));
        assertEquals("0000000001", RmpPacket.getIntervalAndUpdateString(5, true));
        RmpPacket notForced = RmpPacket.createSubscribePacket(1, "OSYS", 100, false);
        assertEquals(100, notForced.getUpdateInterval());
        assertTrue(!notForced.getForceUpdate() && !notForced.hasArgument());
        // Data too short for the field reads as not forced instead of failing.
        assertTrue(!new RmpPacket(RmpPacket.RMP_SUBSCRIPTION, 1, "SUBS00").getForceUpdate());
    }

    @Test
    public void malformedPacketsAreRefused() throws Exception {
        byte[] packet = new RmpPacket(RmpPacket.RMP_QUERY, 1, "OSYS").toBytes();
        byte[] wrongLength = packet.clone();
        // Only the length prefix is changed, so the refusal comes from it disagreeing with the
        // array's size.
        NativeToolkit.writeIntToByteArray(packet.length + 1, wrongLength, 0);
        try {
            RmpPacket.parseBytes(wrongLength);
            fail("wrong stated length");
        } catch (JRockitConnectionException expected) {
            // As it should
        }
        byte[] shortHeader = packet.clone();
        NativeToolkit.writeIntToByteArray(RmpPacket.PACKET_DATA_POS - 1, shortHeader, 0);
        assertUnreadable("shorter than its header", new ByteArrayInputStream(shortHeader), 1000);
        // The cap is one byte below the real size, so an otherwise valid packet must be refused.
        assertUnreadable("larger than the cap", new ByteArrayInputStream(packet), packet.length - 1);
        assertUnreadable("cut off", new ByteArrayInputStream(Arrays.copyOf(packet, packet.length - 1)), 1000);
        // An empty stream, as from a closed peer, is a connection failure rather than a null
        // packet.
        assertUnreadable("closed", new ByteArrayInputStream(new byte[0]), 1000);
        try {
            // The stream's IOException must come back as JRockitConnectionException, keeping its
            // message.
            new RmpPacket(RmpPacket.RMP_QUERY, 1, "OSYS").writeToStream(new java.io.OutputStream() {
                public void write(int b) throws java.io.IOException {
                    throw new java.io.IOException("closed");
                }
            });
            fail("written to a closed stream");
        } catch (JRockitConnectionException expected) {
            assertTrue(expected.getMessage().contains("closed"));
        }
    }

    @Test
    public void connectionExceptionsExplainThemselves() {
        assertTrue(new JRockitTooManyConnectionsException(3).getHelpfulMessage().contains("(currently 3)"));
        assertTrue(new JRockitServerNotListeningException("host", 7090, null).getHelpfulMessage()
            .contains("port 7090 at server 'host'"));
        assertTrue(new JRockitUnknownHostException(new UnknownHostException("nohost")).getHelpfulMessage()
            .contains("Unknown host 'nohost'"));
        assertTrue(new JRockitNotAnRmpServerException(new Exception("late")).getMessage().contains("late"));
        assertTrue(new JRockitConnectionLostException().getHelpfulMessage().contains("Connection lost"));
    }
}
