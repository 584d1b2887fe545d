package com.lansatra.management.rmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lansatra.common.rmp.JRockitConnectionException;
import com.lansatra.common.rmp.RmpPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * A test client that talks RMP to the part's server, started as the launcher starts it.
 */
public class RmpClient implements AutoCloseable {

    /** Connections the test server serves at once. */
    public static final int MAX_CONNECTIONS = 3;

    /**
     * 0 until serverPort has started the server. After that it is fixed for the whole JVM.
     */
    private static int s_port;

    private final Socket m_socket;
    private final InputStream m_in;
    /**
     * Packets read while waiting for another packet, kept in arrival order for later calls.
     */
    private final List<RmpPacket> m_unread = new ArrayList<RmpPacket>();
    /**
     * Each request takes the next id, so its reply can be told apart by id.
     */
    private long m_nextId = 1;

    /**
     * Connects without a handshake.
     */
    public RmpClient() throws Exception {
        this(serverPort());
    }

    public RmpClient(int port) throws Exception {
        m_socket = new Socket("127.0.0.1", port);
        // Reads give up after 100 ms with an InterruptedIOException, so next can check its
        // deadline instead of blocking.
        m_socket.setSoTimeout(100);
        m_in = m_socket.getInputStream();
    }

    /**
     * @return a client whose HELO was acked OK
     */
    public static RmpClient connected() throws Exception {
        return connectedTo(serverPort());
    }

    public static RmpClient connectedTo(int port) throws Exception {
        RmpClient client = new RmpClient(port);
        assertPacket(RmpPacket.RMP_ACK, "OK", client.send(RmpPacket.RMP_COMMAND, "HELO"));
        return client;
    }

    /**
     * Starts the server once, on a free port of 127.0.0.1.
     */
    public static synchronized int serverPort() throws IOException {
        if (s_port == 0) {
            // Binding port 0 lets the system pick a free port. The socket is closed so that the
            // server can take that port.
            try (ServerSocket free = new ServerSocket(0)) {
                s_port = free.getLocalPort();
            }
            // These are set before the listener is created, so it is created with this port,
            // address and connection limit.
            System.setProperty(RmpServerProperties.PORT, String.valueOf(s_port));
            System.setProperty(RmpServerProperties.ADDRESS, "127.0.0.1");
            System.setProperty(RmpServerProperties.MAX_NUMBER_OF_CONNECTIONS, String.valueOf(MAX_CONNECTIONS));
            // This starts the server inside this JVM, which is why printedBy can capture its
            // standard output.
            RmpSocketListener.getInstance();
        }
        return s_port;
    }

    public static void assertPacket(short type, String data, RmpPacket packet) {
        assertEquals(type, packet.getType());
        assertEquals(data, packet.getData());
    }

    public void write(RmpPacket packet) throws Exception {
        packet.writeToStream(m_socket.getOutputStream());
    }

    /**
     * Sends a packet and answers the reply with its id.
     */
    public RmpPacket send(short type, String data) throws Exception {
        return reply(new RmpPacket(type, m_nextId++, data));
    }

    public RmpPacket reply(RmpPacket request) throws Exception {
        write(request);
        // Pushes for a subscription carry the subscription's id, which is the request's id, so
        // they must not be taken as the reply.
        RmpPacket reply = await(p -> p.getMessageId() == request.getMessageId() && p.getType() != RmpPacket.RMP_PUSH, 10000);
        assertEquals(request.getMessageId(), reply.getMessageId());
        return reply;
    }

    public String query(String data) throws Exception {
        RmpPacket reply = send(RmpPacket.RMP_QUERY, data);
        // The reply's data is the failure message, so an error reply shows its text.
        assertEquals(reply.getData(), RmpPacket.RMP_RESULT, reply.getType());
        return reply.getData();
    }

    public String command(String data) throws Exception {
        return send(RmpPacket.RMP_COMMAND, data).getData();
    }

    /**
     * Sends a command that must be acked OK, and answers what was printed on standard output meanwhile.
     */
    public String printedBy(String data) throws Exception {
        // System.out is shared by the whole JVM. It is swapped only for the duration of the
        // command and restored even if the command fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("OK", command(data));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * Subscribes and answers the reply; the subscription's id is the request's.
     */
    public RmpPacket subscribe(String aspectData, int interval, boolean force) throws Exception {
        // The id is taken from the same counter as other requests, so later pushes for this
        // subscription can be matched by it.
        return reply(RmpPacket.createSubscribePacket(m_nextId++, aspectData, interval, force));
    }

    public String unsubscribe(String aspectData) throws Exception {
        return reply(RmpPacket.createUnsubscribePacket(m_nextId++, aspectData)).getData();
    }

    /**
     * @return the next push whose data starts with the prefix and matches the condition
     */
    public String awaitPush(String prefix, Predicate<String> condition, long millis) throws Exception {
        // The condition sees the data without the prefix, and the same remainder is returned.
        return await(p -> p.getType() == RmpPacket.RMP_PUSH && p.getData().startsWith(prefix)
            && condition.test(p.getData().substring(prefix.length())), millis).getData().substring(prefix.length());
    }

    /**
     * @return the first packet that matches, read within the time; the others are kept for later
     */
    public RmpPacket await(Predicate<RmpPacket> condition, long millis) throws Exception {
        RmpPacket packet = next(condition, millis);
        if (packet == null) {
            // The message lists the packets read but not matched, to show what came instead.
            fail("No matching packet within " + millis + " ms; read: " + m_unread);
        }
        return packet;
    }

    /**
     * @return the first packet that matches, read within the time, or null
     */
    public RmpPacket next(Predicate<RmpPacket> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int checked = 0;
        do {
            // Packets before checked were already tested against this condition, so only the ones
            // read since are tried.
            for (Iterator<RmpPacket> iter = m_unread.listIterator(checked); iter.hasNext();) {
                RmpPacket packet = iter.next();
                if (condition.test(packet)) {
                    iter.remove();
                    return packet;
                }
            }
            // Records how many packets were tested before the next read appends a new one.
            checked = m_unread.size();
            try {
                m_unread.add(RmpPacket.readFromStream(m_in));
            } catch (InterruptedIOException e) {
                // Nothing this time
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * @return whether the server closed the connection within the time
     */
    public boolean closedWithin(long millis) throws Exception {
        try {
            // The condition never matches, so every packet read is kept. Only a
            // JRockitConnectionException from a read counts as the server closing the connection.
            next(p -> false, millis);
            return false;
        } catch (JRockitConnectionException e) {
            return true;
        }
    }

    public void close() throws IOException {
        m_socket.close();
    }
}
