package com.lansatra.common.rmp;

import com.lansatra.common.util.NativeToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.NumberFormat;

/**
 * This class represents a RMP message packet. The message has the following
 * structure:
 * 
 * Length(4bytes) Type(2bytes) Message ID(8bytes) Timestamp(8bytes)
 * Data(variable)
 */
public class RmpPacket {

	// The length of the stored information
	public static final int PACKET_LENGTH_POS = 0;
	// Type is a short (2 bytes)
	public static final int PACKET_TYPE_POS = PACKET_LENGTH_POS + 4;
	// MessageID is a long (8 bytes) and are used to match a request
	public static final int PACKET_ID_POS = PACKET_TYPE_POS + 2;
	// The timestamp is yet another long 
	public static final int PACKET_TIMESTAMP_POS = PACKET_ID_POS + 8;
	// The data part starts right after the header
	public static final int PACKET_DATA_POS = PACKET_TIMESTAMP_POS + 8;
	// Packet length is stored in an integer value as 4 bytes
	public static final int PACKET_LENGTH_SIZE = 4;
	// Packet type is stored in a short value as 2 bytes
	public static final int PACKET_TYPE_SIZE = 2;
	// The length of the command in characters
	public static final int COMMAND_LENGTH = 4;
	// The length of the name of an aspect
	public static final int ASPECT_NAME_LENGTH = 4;
	// The size of the UPDATE_INTERVAL field and the FORCE_UPDATE attribute
	public static final int UPDATE_INTERVAL_LENGTH = 10;
	
	
	/** 
	 * Packet type, notifies that an error has occured.
	 */
	public static final short RMP_ERROR = -1;
	/**
	 * Packet type, generic type when no real data transfer is needed.
	 */
	public static final short RMP_ACK = 0;
	/**
	 * Packet type, indicates that it holds an command for the server.
	 */
	public static final short RMP_COMMAND = 1;
	/**
	 * Packet type, indicates that it holds a question directed to the server.
	 */
	public static final short RMP_QUERY = 2;
	/**
	 * Packet type, indicates that it holds the answer to a previous question or
	 * command.
	 */
	public static final short RMP_RESULT = 3;
	/**
	 * Packet type, indicates that it holds a subscription.
	 */
	public static final short RMP_SUBSCRIPTION = 4;
	/** 
	 * Packet type, indicates that is used to push data from server to client.
	 */
	public static final short RMP_PUSH = 5;
	/**
	 * Packet type, indicates that it is to specify system variables and
	 * non-RMP-specific settings such as login and logout etc.
	 */
	public static final short RMP_SYSTEM = 6;

	/**
	 * Text indicating a positive response -
	 */
	public static final String ACK_OK = "OK";

	/**
	 * Text indicating a negative response -
	 */
	public static final String ACK_NOT_OK = "NAK";

	/**
	 * Delimiter used for arguments
	 */
	public static final String RMP_ARGUMENT_DELIMITER = "#";

    public static final long PUSHED_PKG_ID = -1;

    // ********************************************
    // RMP properties
    // ********************************************
    public static final int RMP_DEFAULT_PORT = 7090;

    /**
     * Deadline in milliseconds for one readBytesFromInputStream call. It is checked only between
     * read calls, so a read that blocks is not cut short by it.
     */
    public static final int MAX_WAIT_TIME = 10000;
    /**
     * Default cap for readFromStream(InputStream): 10 * 1024 * 1024 = 10,485,760 bytes, counted
     * over the whole packet including the 22-byte header.
     */
    public static final int MAX_PACKET_LENGTH = 10 * 1024 * 1024;
	// ********************************************
	// RMP packet members
	// ********************************************
    private short    m_type;
	private long 	 m_messageId;
	private String 	 m_data;
	private long	 m_timestamp;
    
	// ********************************************
	// Constructors
	// ********************************************

	/**
	 * Constructs a new RMP Packet with the given values
	 */
	public RmpPacket(short type, long messageId, String data)
	{
	    // The timestamp is taken when the packet object is built, not when it is written.
	    this(type, messageId, data, System.currentTimeMillis());	 
	}
	
	/**
	 * Constructs a new RMP Packet with the given values
	 */
	public RmpPacket(short type, long messageId, String data, long timestamp)
	{
	    setType(type);
	    setMessageId(messageId);
	    setData(data);
	    m_timestamp = timestamp;
	}

	/**
	 * Creates a subscription packet that unsubscribes the given aspect
	 */
	public static RmpPacket createUnsubscribePacket(long messageId, String aspectName)
	{
	    // There is no interval field here, because getAspectName skips one only for SUBS. The
	    // aspect name follows the command directly.
	    return new RmpPacket(RMP_SUBSCRIPTION, messageId, RmpCommands.UNSUBSCRIBE + aspectName);
	}

	/**
	 * Creates a subscription packet for the given aspect data, update interval
	 * and force update flag
	 */
	public static RmpPacket createSubscribePacket(long messageId, String aspectData, int updateInterval,
	        boolean forceUpdate)
	{
	    // Data is "SUBS", then a ten-character field of nine interval digits plus one force-update
	    // digit, then the aspect name and any argument. Example: interval 1000, force true and
	    // aspect CPLD give "SUBS0000001001CPLD".
	    String data = RmpCommands.SUBSCRIBE + getIntervalAndUpdateString(updateInterval, forceUpdate) + aspectData;
	    return new RmpPacket(RMP_SUBSCRIPTION, messageId, data);
	}

	/**
	 * Creates a RMP packet from the raw byte data specified. The raw data
	 * includes the whole packet, starting with the length field.
	 * @param rawPacket
	 */
	protected RmpPacket(byte[] rawPacket) {
		// The header's length field is not stored. The data is everything after byte 22 of the
		// array, decoded with the platform default charset. toBytes encodes with that same
		// charset, so both ends must share it.
		setType(NativeToolkit.getShortFromByteArray(rawPacket, PACKET_TYPE_POS));		
		setTimestamp(NativeToolkit.getLongFromByteArray(rawPacket, PACKET_TIMESTAMP_POS));
		setMessageId(NativeToolkit.getLongFromByteArray(rawPacket, PACKET_ID_POS));
		setData(new String(rawPacket, PACKET_DATA_POS, (rawPacket.length - PACKET_DATA_POS)));
	}

	// ********************************************
	// Methods
	// ********************************************
	/**
	 * Sets the timestamp to the given time in milliseconds
	 */
	private void setTimestamp(long timeStamp) 
	{
	    m_timestamp = timeStamp;
    }

    /**
	 * Converts this packet to a byte array
	 */
	public byte[] toBytes() {
		// Encodes with the platform default charset, so the length below counts bytes, not
		// characters. Data must be non-null here.
		byte[] data = getData().getBytes();
		// The packet length is the header size plus the data length
		int packetLength = PACKET_DATA_POS + data.length;
		// The length field covers the header too: four data bytes give 22 + 4 = 26.
		byte[] retval = new byte[packetLength];

		// Pack the packet header into a byte array
		NativeToolkit.writeIntToByteArray(packetLength, retval, PACKET_LENGTH_POS);
		NativeToolkit.writeShortToByteArray(getType(), retval, PACKET_TYPE_POS);
		NativeToolkit.writeLongToByteArray(getMessageId(), retval, PACKET_ID_POS);
		NativeToolkit.writeLongToByteArray(getTimestamp(), retval, PACKET_TIMESTAMP_POS);
		
		// Pack the packet data into a byte array
		System.arraycopy(data, 0, retval, PACKET_DATA_POS, data.length);

		// Now the packet is ready to be written to a server/client
		return retval;
	}

	/**
	 * Parses the given raw packet character array to create a message packet
	 * and returns the new object. This method will also verify the size of the
	 * packet as specified in the packet header if <code>compareLengths==true</code>.
	 */
	public static RmpPacket parseBytes (byte[] rawPacket, boolean compareLengths) throws JRockitConnectionException
	{
		int length = NativeToolkit.getIntFromByteArray(rawPacket, PACKET_LENGTH_POS);
		// With compareLengths false, a length field that disagrees with the array is accepted, and
		// the array size alone decides the data length.
		if(compareLengths && (length != rawPacket.length)) {
			throw new JRockitConnectionException("Received packet has incorrect length");
		}
		if(rawPacket.length < RmpPacket.PACKET_DATA_POS) {
			throw new JRockitConnectionException("Received packet has incorrect format");		
		}

		return new RmpPacket(rawPacket);
	}

	/**
	 * @return Returns the timestamp.
	 */
	public long getTimestamp()
	{
	    return m_timestamp;
	}
	/**
	 * Parses the given raw packet character array to create a message packet
	 * and returns the new object. This method will also compare the size of the
	 * packet as specified in the packet header with the stream
	 */
	public static RmpPacket parseBytes(byte[] rawPacket) throws JRockitConnectionException {
		return parseBytes(rawPacket, true);
	}
	
	/**
	 * @return Returns the type of this packet
	 */
	public short getType()
	{
	    return m_type;
	}
	
	/**
	 * Sets the type of the packet
	 * @param packetType
	 */
	public void setType(short packetType)
	{
	    m_type = packetType;
	}

	/**
	 * @return Returns the messageId.
	 */
	public long getMessageId() 
	{
		return m_messageId;
	}
	
	/**
	 * @param messageId The messageId to set.
	 */
	public void setMessageId(long messageId) 
	{
		m_messageId = messageId;
	}
	/**
	 * @return Returns the data.
	 */
	public String getData() 
	{
		return m_data;
	}
	
	/**
	 * @return The first four chars of the packet
	 */
	public String getCommand()
	{
	    return getData().substring(0, COMMAND_LENGTH);
	}
	
	/**
	 * @return True if the packet carries an argument
	 */
	public boolean hasArgument() 
	{
	    // True only when something follows the four-character aspect name. For example, aspect
	    // data "CPLD" gives false.
	    return getAspectData().length() > COMMAND_LENGTH;
	}
	
	/**
	 * @return Everything after the first four characters of the packet
	 */
	public String getParameters()
	{
	    return getData().substring(COMMAND_LENGTH);
	}
	
	/**
	 * @return The name of the aspect represented by this packet
	 */
	public String getAspectName()
	{
	    int index = COMMAND_LENGTH;
	    if (getCommand().equals(RmpCommands.SUBSCRIBE))
	    {
	        index += UPDATE_INTERVAL_LENGTH;
	    }
	    // "SUBS0000001001CPLD" gives CPLD from index 14 to 18, and "UNSUCPLD" gives it from index
	    // 4 to 8. Throws StringIndexOutOfBoundsException if the data is shorter.
	    return getData().substring(index, index + ASPECT_NAME_LENGTH);
	}
	
	/**
	 * @return The data part of the aspect. This could be the argument, if the
	 * aspect has several methods of retrieval for the same type of data or.
	 * It could be empty.
	 */
	public String getAspectData()
	{
	    String retval;
	    if (getCommand().equals(RmpCommands.SUBSCRIBE))
	    {
	        retval = getData().substring(UPDATE_INTERVAL_LENGTH + COMMAND_LENGTH);
	    }
	    else
	    {
	        retval = getData().substring(COMMAND_LENGTH);
	    }
	    return retval;
	}

	/**
	 * @return The argument specified in the packet, throws
	 * IndexOutOfBoundsException if no argument is specified.
	 */
	public String getArgument()
	{
	    // Returns an empty string when the aspect data is exactly the four-character name, and
	    // throws only when it is shorter.
	    return getAspectData().substring(RmpPacket.ASPECT_NAME_LENGTH);
	}
	/** 
	 * Returns the update interval, but only if the command is a SUBSCRIPTION
	 * command. Otherwise returns the data as an int.
	 * @return An int of the update interval.
	 */
	public int getUpdateInterval()
	{
	    // The last digit of the field is the force update flag, which is cut off below
	    int dataPos = UPDATE_INTERVAL_LENGTH + COMMAND_LENGTH;
	    // Characters 4 to 13 hold nine interval digits followed by the force-update digit.
	    // Dividing and multiplying by ten drops that flag digit: "0000001001" parses as 1001 and
	    // yields 1000. An interval therefore only travels as a multiple of ten, so 1234 comes back
	    // as 1230.
	    String interval = getData().substring(COMMAND_LENGTH, dataPos);
	    return Integer.parseInt(interval) / 10 * 10;
	}
	
	/**
	 * Returns the value of the force update attribute
	 * @return
	 */
	public boolean getForceUpdate() {
	    // Index 13 is the last character of the interval field, the force-update digit. Data too
	    // short to reach it reads as false.
	    int dataPos = UPDATE_INTERVAL_LENGTH + COMMAND_LENGTH - 1;
	    String data = getData();
	    if (data.length() <= dataPos) {
	        return false;
	    }
	    String forceUpdateString = getData().substring(dataPos, dataPos + 1);
	    return "1".equals(forceUpdateString);
	}
	
	/**
	 * Gets the string for the update interval and force update together
	 * @param updateInterval
	 * @return
	 */
	public static String getIntervalAndUpdateString(int updateInterval, boolean forceUpdate) {
	    NumberFormat intervalStringFormat = NumberFormat.getNumberInstance();
	    intervalStringFormat.setGroupingUsed(false);
	    intervalStringFormat.setMinimumIntegerDigits(RmpPacket.UPDATE_INTERVAL_LENGTH);
	    // The formatter pads to ten digits, and the tenth (units) digit is replaced by the flag;
	    // this is why getUpdateInterval rounds down to tens. For example, 1000 becomes "000000100"
	    // plus the flag.
	    return intervalStringFormat.format(updateInterval).substring(0, UPDATE_INTERVAL_LENGTH - 1) + (forceUpdate ? "1" : "0");
	}
	
	/**
     * @param data The data to set.
     */
    public void setData(String data) {
    	m_data = data;
    }
    
	/**
	 * Returns the number of bytes read, which is less than length if the deadline passes first. At
	 * end of stream it returns the negative read result, even when some bytes already arrived in
	 * this call.
	 */
	private static int readBytesFromInputStream(InputStream in,
		byte[] buffer, int offset, int length) throws IOException {
		/*
		 * This function reads from the given input stream
		 * until either the specified byty array has been filled
		 * or the input stream has read a negative number, which
		 * indicates EOF
		 */
		
		int startPos = offset;
		int leftToRead = length;
		
		long maxWaitTime = System.currentTimeMillis() + MAX_WAIT_TIME;
		
		while (leftToRead > 0 && System.currentTimeMillis() < maxWaitTime) {
			int readThisTime = in.read(buffer, startPos, leftToRead);
			if (readThisTime < 0) {
				return readThisTime;
			}
			leftToRead -= readThisTime;
			startPos += readThisTime;
		}
		
		return length-leftToRead;
	}
	
	public static RmpPacket readFromStream(InputStream in, int lengthCap) 
    throws JRockitConnectionException, JRockitConnectionLostException, InterruptedIOException {
        byte[] rawData = readPacketLengthFromInputStream(in);
        byte[] data = null;
        
        // Ok so the packet length was acually ok, it didn't throw any exceptions
        // at all.
        // Create a variable which holds the size of bytes still in the pipe
        int length = NativeToolkit.getIntFromByteArray(rawData, RmpPacket.PACKET_LENGTH_POS);
        // Check to see that we have enough "left" to be able to read a valid RMP Packet

        if(length < RmpPacket.PACKET_DATA_POS) {
            throw new JRockitConnectionException("Malformed RMP Packet: packet length is stated to be only " 
                    + length + " bytes, but " + RmpPacket.PACKET_DATA_POS + " bytes was expected");
        }
        // The cap includes the header, just as the length field does.
        if (length > lengthCap) {
            throw new JRockitConnectionException("Received packet lager than max length. Incoming RmpPacket says it is " +
            		length + ". Max length for this read is " + lengthCap + "!");
        }
        // A length of exactly 22 means an empty data part, so the header buffer is parsed as the
        // whole packet.
        if (length > RmpPacket.PACKET_DATA_POS) {
    		int leftToRead = (length-RmpPacket.PACKET_DATA_POS);
    
    		data = new byte[length];
    		
    		// Let's first copy the earlier read packet header into this packet
    		System.arraycopy(rawData, 0, data, 0, RmpPacket.PACKET_DATA_POS);
    		
    		// Time to read the whole packet that we are supposed to read
    		int read = 0;
    		// Here a timeout while reading the body is treated like any other IOException and
    		// becomes JRockitConnectionException. A timeout while reading the header instead
    		// surfaces as InterruptedIOException.
    		try {
	    		read = RmpPacket.readBytesFromInputStream(in, data, RmpPacket.PACKET_DATA_POS, leftToRead);
    		} catch (IOException e) {
                throw new JRockitConnectionException("Unexpected connection error.", e);
            }
    		if(read == -1) {
        		throw new JRockitConnectionLostException("Connection closed.");       
            }
    		// A short read means the deadline passed before the body was complete, and it is
    		// reported as a lost connection.
    		if(read != leftToRead) {
    			throw new JRockitConnectionLostException("Connection unexpectedly closed.");
    		}
        } else {
            data = rawData;
        }

        // data.length equals the header length here, so the length check inside parseBytes passes.
        return RmpPacket.parseBytes(data);
    }

	public static RmpPacket readFromStream(InputStream in) 
		throws JRockitConnectionException, JRockitConnectionLostException, InterruptedIOException {
	    return readFromStream(in, MAX_PACKET_LENGTH);
	}
	
	/**
	 * Reads the whole 22-byte header, not only the length field. Zero bytes before the deadline
	 * counts as a timeout, and a partial header counts as a lost connection.
	 */
	private static byte[] readPacketLengthFromInputStream(InputStream in) 
		throws InterruptedIOException, JRockitConnectionLostException 
	{
		byte[] rawPacketLength = new byte[PACKET_DATA_POS];				
		int response = 0;
		// InterruptedIOException is a subclass of IOException. Its catch clause must stay before
		// the IOException one, or timeouts would be reported as lost connections.
		try { 
			response =	RmpPacket.readBytesFromInputStream(in, rawPacketLength, 0, PACKET_DATA_POS); 
        } catch(InterruptedIOException e) {
			// Rethrow the Interrupted IO exception in order to handle the time out
            throw e;
        } catch (IOException e) {
            throw new JRockitConnectionLostException("Connection unexpectedly closed.", e);
        } 
        
        if(response == -1) {
            throw new JRockitConnectionLostException("Connection closed.");
        }
        if(response == 0) {
            throw new InterruptedIOException("Timeout waiting for RMP Packet");
        }
        if(response != PACKET_DATA_POS) {
        	throw new JRockitConnectionLostException("Connection unexpectedly closed.");
        }

        return rawPacketLength;
	}
	
	public void writeToStream(OutputStream out) throws JRockitConnectionException {
	    try {
	        byte[] data = toBytes();	        
	        // The whole packet goes out in one write and is flushed, so a buffered stream does not
	        // hold it back.
	        out.write(data);
	        out.flush();
	    } catch (IOException e) {
	        throw new JRockitConnectionException("Error while sending RMP packet.", e);
	    }
	}
	
	public String toString()
	{
	    return "RmpPacket[Type: " + getType() + ", ID: " + getMessageId() + ", Data: " + getData() + "]";
	}
	
	
}
