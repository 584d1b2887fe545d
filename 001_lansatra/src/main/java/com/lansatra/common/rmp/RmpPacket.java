/*
 * Models one Remote Management Protocol message as a type, a message id, a timestamp and a string
 * of data, and converts it to and from a 22-byte header followed by the data bytes. Outgoing
 * packets come from the constructors or the subscribe factories and are serialised by toBytes and
 * sent by writeToStream. Incoming packets are read by readFromStream, which reads the header,
 * checks the stated length, reads the rest and passes the whole array to parseBytes. The accessors
 * from getCommand on slice the data string at fixed character positions, so they assume a
 * four-character command first and, for SUBS, a ten-character interval field after it.
 */
package com.lansatra.common.rmp;

import com.lansatra.common.util.NativeToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.NumberFormat;

/**
 * A packet contains all data that is used in the Remote Management Protocol.
 * These packets can be sent over a IOStream and created from bytes.
 * The stucture of these packets are always the same.
 * <PRE>
 *
 *
 *              MessageType
 * Bytes     4     2      8             8           n    (Length in bytes)
 *      *------*-----*--------*-------------*-------------*
 *      |Length| Type|   Id   |  TimeStamp  |    Data     |
 *      |------+-----+--------+-------------+-------------*
 *
 * </PRE>
 */
public class RmpPacket {

    /**
     * Each offset is the previous one plus that field's size, giving length at 0, type at 4, id at
     * 6, timestamp at 14 and data at 22; changing one size shifts every later field.
     */
    public static final int PACKET_LENGTH_POS = 0;
    public static final int PACKET_TYPE_POS = PACKET_LENGTH_POS + 4;
    public static final int PACKET_ID_POS = PACKET_TYPE_POS + 2;
    public static final int PACKET_TIMESTAMP_POS = PACKET_ID_POS + 8;
    public static final int PACKET_DATA_POS = PACKET_TIMESTAMP_POS + 8;

    public static final int PACKET_LENGTH_SIZE = PACKET_TYPE_POS - PACKET_LENGTH_POS;
    public static final int PACKET_TYPE_SIZE = PACKET_ID_POS - PACKET_TYPE_POS;

    /**
     * These three lengths count characters of the data string, not bytes of the packet.
     */
    public static final int COMMAND_LENGTH = 4;
    public static final int ASPECT_NAME_LENGTH = 4;
    /**
     * Nine digits holding the interval divided by ten, followed by one force-update digit.
     */
    public static final int UPDATE_INTERVAL_LENGTH = 10;

    public static final short RMP_ERROR = -1;
    public static final short RMP_ACK = 0;
    public static final short RMP_COMMAND = 1;
    public static final short RMP_QUERY = 2;
    public static final short RMP_RESULT = 3;
    public static final short RMP_SUBSCRIPTION = 4;
    public static final short RMP_PUSH = 5;
    public static final short RMP_SYSTEM = 6;

    public static final String ACK_OK = "OK";
    public static final String ACK_NOT_OK = "NAK";

    public static final String RMP_ARGUMENT_DELIMITER = "#"; // value#anotherValue

    /** The default RMP port on JRockit. */
    public static final int RMP_DEFAULT_PORT = 7090;

    /** The message id used for pushed packages. */
    public static final long PUSHED_PKG_ID = -1;

    /**
     * MAX_WAIT_TIME is the millisecond budget of one readBytesFromInputStream call;
     * MAX_PACKET_LENGTH is 10485760 bytes, the default cap that readFromStream applies to the
     * stated length.
     */
    public final static int MAX_WAIT_TIME = 10000;
    public final static int MAX_PACKET_LENGTH = 1024*1024*10; // 10 MB

    private short  m_type;
    private long   m_messageId;
    private String m_data;
    private long   m_timestamp;

    public RmpPacket(short type, long messageId, String data)
    {
        // Stamps the packet with the current wall-clock time in milliseconds.
        this(type, messageId, data, System.currentTimeMillis());
    }

    public RmpPacket(short type, long messageId, String data, long timestamp)
    {
       setType(type);
       setMessageId(messageId);
       setData(data);
       m_timestamp = timestamp;
    }

    public static RmpPacket createUnsubscribePacket(long messageId, String aspectName) {
        return new RmpPacket(RmpPacket.RMP_SUBSCRIPTION,
                messageId, RmpCommands.UNSUBSCRIBE + aspectName);
    }

    public static RmpPacket createSubscribePacket(long messageId,
                                                  String aspectData,
                                                  int updateInterval,
                                                  boolean forceUpdate) {

        // With aspectData "CPLD", interval 1000 and no forced update, the data becomes
        // "SUBS0000001000CPLD".
        String data = RmpCommands.SUBSCRIBE + getIntervalAndUpdateString(updateInterval, forceUpdate) + aspectData;

        return new RmpPacket( RmpPacket.RMP_SUBSCRIPTION,
                messageId, data);
    }

    public static String getIntervalAndUpdateString(int updateInterval, boolean forceUpdate) {
        NumberFormat intervalStringFormat =  NumberFormat.getNumberInstance();
        intervalStringFormat.setGroupingUsed(false);
        intervalStringFormat.setMinimumIntegerDigits(UPDATE_INTERVAL_LENGTH);
        // The number is padded to ten digits and only its first nine are kept before the flag
        // digit is added: 255 with force gives "0000000255", then "000000025" plus "1", giving
        // "0000000251". getUpdateInterval later reads this back as 250, so intervals come back
        // rounded down to a multiple of ten.
        return intervalStringFormat.format(updateInterval).substring(0,UPDATE_INTERVAL_LENGTH - 1) + (forceUpdate ? "1" : "0");
    }

    /**
     * Leaves the data null, so setData must be called before toBytes or any accessor that slices
     * the data.
     */
    public RmpPacket() {}


    protected RmpPacket(byte[] pkg)
    {
        // Fields are read from their fixed offsets; the length field is not stored, because
        // toBytes recomputes it. The data is decoded with the platform default charset, which
        // matches the getBytes call in toBytes.
        setType(NativeToolkit.getShortFromByteArray(pkg, PACKET_TYPE_POS));
        setTimestamp(NativeToolkit.getLongFromByteArray(pkg, PACKET_TIMESTAMP_POS));
        setMessageId(NativeToolkit.getLongFromByteArray(pkg, PACKET_ID_POS));
        setData(new String(pkg, PACKET_DATA_POS, pkg.length - PACKET_DATA_POS));
    }

    /**
     * This writes the information in this package down to a bytearray.
     */
    public byte[] toBytes()
    {

        // Uses the platform default charset, and the length is counted in bytes, so multi-byte
        // characters make the packet longer than the string.
        byte[] dataBytes = getData().getBytes();

        // The stated length covers the header as well: data "HELO" gives 22 + 4 = 26.
        int packetLength = PACKET_DATA_POS + dataBytes.length;

        byte[] pkg = new byte[packetLength];

        NativeToolkit.writeIntToByteArray(packetLength, pkg, PACKET_LENGTH_POS);
        NativeToolkit.writeShortToByteArray(getType(), pkg, PACKET_TYPE_POS);
        NativeToolkit.writeLongToByteArray(getMessageId(), pkg, PACKET_ID_POS);
        NativeToolkit.writeLongToByteArray(getTimestamp(), pkg, PACKET_TIMESTAMP_POS);

        System.arraycopy(dataBytes, 0, pkg, PACKET_DATA_POS, dataBytes.length);

        return pkg;
    }

    public static RmpPacket parseBytes(byte[] pkg, boolean checkLength) throws JRockitConnectionException
    {
        // The length field is read before the size checks below.
        int length = NativeToolkit.getIntFromByteArray(pkg, PACKET_LENGTH_POS);
        // Passing false lets a caller parse an array whose length field does not match its size.
        if (checkLength && (length != pkg.length))
            throw new JRockitConnectionException("Received packet has incorrect length");

        // An array shorter than the header cannot hold the type, id and timestamp read by the
        // constructor.
        if (pkg.length < PACKET_DATA_POS)
            throw new JRockitConnectionException("Received packet has incorrect format");

        return new RmpPacket(pkg);
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    private void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
    }

    /**
     * This uses parseBytes with checkLength set to true.
     */
    public static RmpPacket parseBytes(byte[] pkg) throws JRockitConnectionException
    {
        return parseBytes(pkg, true);
    }

    public short getType()
    {
        return m_type;
    }

    public void setType(short type)
    {
        m_type = type;
    }

    public long getMessageId()
    {
        return m_messageId;
    }

    public void setMessageId(long messageId)
    {
        m_messageId = messageId;
    }

    public String getData()
    {
        return m_data;
    }

    public String getCommand() {
        // Throws StringIndexOutOfBoundsException if the data has fewer than four characters.
        return getData().substring(0, COMMAND_LENGTH); 
    }

    public boolean hasArgument() {
        // COMMAND_LENGTH equals ASPECT_NAME_LENGTH here, so this is true when anything follows the
        // four-character aspect name: "CPLD" gives false and "CPLDx" gives true.
        return getAspectData().length() > COMMAND_LENGTH;
    }

    public String getParameters() {
        // For SUBS packets the result still starts with the ten-character interval field.
        return getData().substring(COMMAND_LENGTH); 
    }

    public String getAspectName() {
        int index;
        // For "SUBS0000001000CPLD" the name starts at index 14 and is "CPLD"; for "UNSUCPLD" it
        // starts at index 4.
        if (getCommand().equals(RmpCommands.SUBSCRIBE)) {
            index = COMMAND_LENGTH + UPDATE_INTERVAL_LENGTH;
        } else  {
            index = COMMAND_LENGTH;
        }
        return getData().substring(index, index + ASPECT_NAME_LENGTH);
    }

    public String getAspectData() {
        return getData().substring(getCommand().equals(RmpCommands.SUBSCRIBE) ? 
                    COMMAND_LENGTH + UPDATE_INTERVAL_LENGTH  : COMMAND_LENGTH );
    }

    public String getArgument() {
        // Everything after the four-character aspect name, or an empty string if nothing follows
        // it.
        return getAspectData().substring(ASPECT_NAME_LENGTH);
    }

    public int getUpdateInterval() {

        // The last digit of the field is the force update flag, which is cut off below
        return Integer.parseInt(getData().substring(COMMAND_LENGTH, COMMAND_LENGTH + UPDATE_INTERVAL_LENGTH)) / 10 * 10;
    }

    public boolean getForceUpdate() {
        // Index 13 is the tenth character of the interval field; data of 13 characters or fewer
        // has no flag, which counts as false.
        int dataLength = COMMAND_LENGTH + UPDATE_INTERVAL_LENGTH - 1;
        String data = getData();
         if (data.length() <= dataLength)
             return false;
        // For a packet other than SUBS this reads whatever character sits at index 13.
        String flag = getData().substring(dataLength, dataLength + 1);
        return "1".equals(flag);
    }

    public void setData(String data)
    {
        m_data = data;
    }

    private static int readBytesFromInputStream(InputStream in, byte[] buffer, int offset, int length) throws IOException
    {
        // Keep reading until all bytes are read or the maximum wait time has passed
        int startPos = offset;
        int leftToRead = length;
        // The deadline is checked only between reads, so a single blocking read is bounded by the
        // stream's own timeout, not by MAX_WAIT_TIME.
        long maxWaitTime = System.currentTimeMillis() + MAX_WAIT_TIME;
        while (leftToRead > 0 && System.currentTimeMillis() < maxWaitTime) {
            int readThisTime = in.read(buffer, startPos, leftToRead);
            if (readThisTime < 0)
                return readThisTime;
            leftToRead -= readThisTime;
            startPos += readThisTime;
        }

        // Less than length only when the deadline passed first; it is 0 when nothing arrived at
        // all.
        return length - leftToRead;
    }

    /**
     * Returns a RMPPacket read from the input stream. The input stream must set timeout
     * if necessary to set max time to wait for packet to be read.
     *
     * @throws JRockitConnectionLostException when connection closed.
     */
    public static RmpPacket readFromStream(InputStream in, int maxLength) throws JRockitConnectionException,
            JRockitConnectionLostException, InterruptedIOException
    {
        byte array[] = readPacketLengthFromInputStream(in);
        int length = NativeToolkit.getIntFromByteArray(array, PACKET_LENGTH_POS);
        // A stated length below 22 cannot hold the header, and the maxLength check stops a corrupt
        // length from forcing a large allocation.
        if (length < PACKET_DATA_POS) {
            throw new JRockitConnectionException("Malformed RMP Packet: packet length is stated to be only " +
                                    length + " bytes, but " + PACKET_DATA_POS + " bytes was expected");
        } else if (length > maxLength) {
            throw new JRockitConnectionException("Received packet lager than max length. Incoming RmpPacket says it is " + length + ". Max length for this read is " + maxLength + "!");
        }

        byte[] pkg;
        if (length > PACKET_DATA_POS) {
            int rest = length - PACKET_DATA_POS;

            // Sized to the stated length, so the length check in parseBytes holds for the finished
            // array.
            pkg = new byte[length];

            // Copies the 22 header bytes already read, so that only the data part is read below.
            System.arraycopy(array, PACKET_LENGTH_POS, pkg, PACKET_LENGTH_POS, PACKET_DATA_POS);

            int actualRead = 0;
            try {
                actualRead = readBytesFromInputStream(in, pkg, PACKET_DATA_POS, rest);
            } catch (IOException e) {
                throw new JRockitConnectionException("Unexpected connection error.", e);
            }
            // -1 means the stream ended before any data was read; any other short count means the
            // deadline passed or the stream ended partway.
            if (actualRead == -1) {
                throw new JRockitConnectionLostException("Connection closed.");
            } else if (actualRead != rest) {
                throw new JRockitConnectionLostException("Connection unexpectedly closed.");
            }
        } else { // Header only, no data
            // A header-only packet of exactly 22 bytes is passed on as it is, with empty data.
            pkg = array;
        }
        return parseBytes(pkg);
    }

    /**
     * Returns a RMPPacket read from the input stream. The input stream must set timeout
     * if necessary to set max time to wait for packet to be read.
     *
     * @throws JRockitConnectionLostException when connection closed.
     */
    public static RmpPacket readFromStream(InputStream in) throws JRockitConnectionException,
            JRockitConnectionLostException, InterruptedIOException
    {
        return readFromStream(in, MAX_PACKET_LENGTH);
    }

    /**
     * This does a blocking socket read on the input stream.
     *
     * @throws InterruptedIOException the thread was interrupted or a read time-out period was reached
     * @throws JRockitConnectionLostException when connection closed and other connection errors.
     **/
    private static byte[] readPacketLengthFromInputStream(InputStream in) throws InterruptedIOException, JRockitConnectionLostException
    {
        // Sized to the whole header, 22 bytes, not only the four-byte length field.
        byte[] array = new byte[PACKET_DATA_POS];

        int actualRead;
        try {
            actualRead = readBytesFromInputStream(in, array, PACKET_LENGTH_POS, PACKET_DATA_POS);
        } catch (InterruptedIOException timeoutException) {
            throw timeoutException;
        } catch (IOException e) {
            throw new JRockitConnectionLostException("Connection unexpectedly closed.", e);
        }

        if (actualRead == -1) {
            throw new JRockitConnectionLostException("Connection closed.");
        } else if (actualRead == 0) {
            throw new InterruptedIOException("Timeout waiting for RMP Packet");
        } else if (actualRead != PACKET_DATA_POS) {
            throw new JRockitConnectionLostException("Connection unexpectedly closed.");
        }

        return array;
    }

    /**
     * Store the package in the stream. If any error occures while sending, a
     * JRockitConnectionEception is thrown.
     */
    public void writeToStream(OutputStream out) throws JRockitConnectionException
    {
        try
        {
            byte[] pkg = toBytes();
            out.write(pkg);
            // Flushes so that the packet leaves any buffering stream at once instead of waiting
            // for later writes.
            out.flush();
        } catch (IOException e) {
            throw new JRockitConnectionException("Error while sending RMP packet.", e);
        }
    }

    public String toString()
    {
        return "RmpPacket[Type: "+getType()+", ID: "+getMessageId()+", Data: "+getData()+"]";
    }
}
