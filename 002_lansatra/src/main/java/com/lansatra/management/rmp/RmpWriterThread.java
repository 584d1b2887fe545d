package com.lansatra.management.rmp;

import com.lansatra.common.rmp.JRockitConnectionException;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A {@link Runnable} binded to an {@link OutputStream} to empty a queue of
 * {@link RmpPacket}s. This way writing can take place in parallel threads.
 */
public class RmpWriterThread implements Runnable {

	/**
	 * Written by callers in close() and sendNowAndCloseQueue(), read by the writer loop.
	 */
	private boolean m_alive = true;
	private final List m_queue = Collections.synchronizedList(new LinkedList());
	private final RmpServer m_rmpServer;
	private final OutputStream m_out;
	
	/**
	 * Constructor will also start a {@link Thread} that will call
	 * {@link #run}.<br>
	 * The thread is a daemon, so it does not keep the JVM alive.
	 * 
	 * @see Thread#Thread
	 */
	public RmpWriterThread(final RmpServer rmpServer, final OutputStream out) {
		m_rmpServer = rmpServer;
		m_out = out;

		Thread t = new Thread(rmpServer.getSocketListener().getManagementServerThreadGroup(), this, "[JRockit] Write Queue");
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Adds a {@link RmpPacket} to the queue.
	 * 
	 * @param rmpPacket
	 *            the {@link RmpPacket} to add.
	 */
	public void addForWriting(RmpPacket rmpPacket) {
		// After shutdown, packets are dropped without notice, but the writer is still woken.
		if (m_alive)	{	// Don't accept new packets if we've given the order to shut down the queue.
			m_queue.add(rmpPacket);
		}
		synchronized (this)	{
			notifyAll();
		}
	}


	/**
	 * Compared to {@link #addForWriting} this method is used to send the last
	 * packet of an RMP connection. It stops the queue, drops any queued
	 * packets and sends this packet directly.
	 */
	public void sendNowAndCloseQueue(RmpPacket rmpPacket)
			throws JRockitConnectionException {
		// Order matters. Clearing m_alive first stops addForWriting from queueing more. Clearing
		// the queue drops pending packets. The packet is then written on the caller's thread, and
		// the m_out lock keeps it from interleaving with a packet the writer thread is sending.
		m_alive = false;
		m_queue.clear();
		sendPacket(rmpPacket);
	}

	/**
	 * Breaks the {@link #run} method loop and closes the resources this class
	 * uses.
	 */
	public void close() {
		m_alive = false;
		synchronized (this)	{
			notifyAll();
		}

		try {
			// Taking the m_out lock means the stream is not closed in the middle of a packet
			// write.
			synchronized (m_out) {
				m_out.close();
			}
		} catch (IOException ignored) {
			// Socket is going to be closed
			Debug.exception(ignored);
		}
	}

	/**
	 * Empties the queue by sending packets until it is empty and then it waits
	 * for new packets to be added by the {@link #addForWriting} method.
	 * 
	 * @see #close
	 */
	public void run() {
		while (m_alive) {
			while (!m_queue.isEmpty()) {
				RmpPacket rmpPacket = dequeue();
				// Null when the queue was emptied between isEmpty() and dequeue().
				if (rmpPacket == null) {
					break;	// The queue was cleared by sendNowAndCloseQueue meanwhile
				}
				
				try {
					sendPacket(rmpPacket);
				} catch (JRockitConnectionException e) {
					// Something went wrong when sending, so close the connection
					Debug.println("Can't send queued RmpPacket due to: " + e);
					m_rmpServer.close();
				}
			}
			if (m_alive)	{
				// Wait here, instead of handling it in all addForWriting methods, this way the wait will be ended properly.
				try	{
					synchronized (this)	{
						// The check runs under this lock, and addForWriting queues before taking
						// the same lock to notify. A packet added after the check therefore cannot
						// be missed. The 10 s timeout only bounds the wait.
						if (m_queue.isEmpty())	{	// A packet added after the check above has notified already
							wait(10000);	// Wait until we're notified to dequeue something.
						}
					}
				}	catch (InterruptedException ignored)	{
					// Don't care, we'll be woken soon anyways.
				}
			}
		}
	}

	/**
	 * Dequeues the first {@link RmpPacket} of the queue.
	 * 
	 * @return the first {@link RmpPacket} of the queue, or null if it is empty
	 */
	private RmpPacket dequeue() {
		synchronized (m_queue) {
			// The queue lock makes the empty check and the removal one step relative to clear().
			return m_queue.isEmpty() ? null : (RmpPacket) m_queue.remove(0);
		}
	}

	/**
	 * Sends a {@link RmpPacket}.
	 * 
	 * @param replyPacket
	 *            the packet to send
	 * @throws JRockitConnectionException
	 *             if the packet can't be sent
	 */
	private void sendPacket(RmpPacket replyPacket)
			throws JRockitConnectionException {
		synchronized (m_out) {
			replyPacket.writeToStream(m_out);
		}
	}
}
