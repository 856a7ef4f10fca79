package com.zalvazo.adapter;

import com.zalvazo.tuple.Timestamp;
import com.zalvazo.tuple.Tuple;
import com.zalvazo.tuple.TupleDescriptor;
import com.zalvazo.tuple.impl.MessageFactory;
import com.zalvazo.tuple.io.Connector;
import com.zalvazo.tuple.io.MaxReconnectCountExceededException;
import com.zalvazo.tuple.io.TupleOutputContext;
import com.zalvazo.tuple.io.TupleTransmitterXml;
import com.zalvazo.util.IOConstants;
import com.zalvazo.util.LoggerKeeper;
import com.zalvazo.util.SecuritySettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Reads map messages from a JMS queue and delivers them over HTTP using the
 * guaranteed delivery protocol.
 */
public class JMSReliableInputAdapterCommon implements IOConstants {
	private QueueConnectionFactory queueConnectionFactory;
	private QueueReceiver receiver;
	private Queue queue;
	private QueueConnection queueConnection;
	private QueueSession queueSession;
	private URL serverURL = null;
	private long sequenceNumber = -1l;
	private String myURI = null;
	private JMSReliableAdapterConfiguration conf = null;
	private TupleDescriptor td = null;
	private String cookieString = "cookie";
	private long aveSendTime = 50L;
	private float maxMessagesPerSecond = 100000.0f;
	private int lastSendAtMost = 500;
	private boolean bigEndian = false;
	private volatile boolean stopRequested = false;
	private int batchSize = 500;

	/**
	 * Create an instance of the http-based guaranteed delivery facility
	 * 
	 * @param conf
	 *            configuration instance for this facility
	 * @param myURI
	 *            a unique identifier of this sender
	 * @param serverURL
	 *            the URL of the server to receive the data.
	 * @param maxMessagesPerSecond
	 *            maximum number of messages per second we allow
	 * @param batchSize
	 *            maximum number of messages to batch up
	 */
	public JMSReliableInputAdapterCommon(
			JMSReliableAdapterConfiguration conf, String myURI, URL serverURL,
			float maxMessagesPerSecond, int batchSize) {
		super();
		this.conf = conf;
		this.myURI = myURI;
		this.serverURL = serverURL;
		this.maxMessagesPerSecond = maxMessagesPerSecond;
		// A batch size of zero or less keeps the default of 500.
		if (batchSize > 0) {
			this.batchSize = batchSize;
		}
		// The native byte order is recorded once and used to pick the tuple stream encoding.
		ByteOrder order = ByteOrder.nativeOrder();
		if (order.equals(ByteOrder.BIG_ENDIAN)) {
			bigEndian = true;
		} else {
			bigEndian = false;
		}
	}

	/**
	 * Use this method to stop this adapter
	 */
	public void stopExecution() {
		stopRequested = true;
	}

	/**
	 * An inner class that contains the info returned from a GD post
	 */
	public class GDReturn {
		String acknowledgeReceived = null;
		String acknowledgeProcessed = null;
		String cookie = null;
		String sendAtMost = null;

		GDReturn(String acknowledgeReceived, String acknowledgeProcessed,
				String cookie, String sendAtMost) {
			this.acknowledgeReceived = acknowledgeReceived;
			this.acknowledgeProcessed = acknowledgeProcessed;
			this.cookie = cookie;
			this.sendAtMost = sendAtMost;

		}

		/**
		 * Return the value from X-C8RQ-AcknowledgeReceived
		 */
		String getAcknowledgeReceived() {
			return this.acknowledgeReceived;
		}

		/**
		 * Return the value from X-C8RQ-AcknowledgeProcessed
		 */
		String getAcknowledgeProcessed() {
			return this.acknowledgeProcessed;
		}

		/**
		 * Return the value from X-C8RQ-Cookie
		 */
		String getCookie() {
			return this.cookie;
		}

		/**
		 * Return the value from X-C8RQ-SendAtMost
		 */
		String getSendAtMost() {
			return this.sendAtMost;
		}
	}

	/**
	 * Set up the JMS connection, session and receiver, closing any previous
	 * ones first
	 * 
	 * @throws NamingException
	 *             lookup of factory and queue
	 * @throws JMSException
	 *             during setup of JMS connection, session and receiver
	 */
	public void setupJMS() throws NamingException, JMSException {
		// Earlier JMS objects are closed before new ones are made. Each close swallows every error
		// except ThreadDeath, so a broken old connection never blocks reconnecting.
		if (queueConnection != null) {
			try {
				queueConnection.close();
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
			}
		}
		if (queueSession != null) {
			try {
				// recover asks the old session to redeliver unacknowledged messages before it is
				// closed.
				queueSession.recover();
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
			}
			try {
				queueSession.close();
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
			}
		}
		if (receiver != null) {
			try {
				receiver.close();
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
			}

		}
		Context ctx = null;

		Properties properties = new Properties();
		if (conf.initialNamingFactory != null
				&& !conf.initialNamingFactory.equals("")) {
			properties.put("java.naming.factory.initial",
					conf.initialNamingFactory);
		}
		ctx = new InitialContext(properties);
		if (ctx == null) {
			throw new NamingException(
					"Initial naming context for JMS is null; suspect configuration error");
		}
		Object lookup = ctx.lookup(conf.queue);
		// Lookups that return something other than a Queue or QueueConnectionFactory fail with
		// NamingException, which makes runAdapter wait about 10 seconds and retry.
		if (lookup instanceof Queue && lookup != null) {
			queue = (Queue) lookup;
		} else {
			throw new NamingException(
					"Lookup in initial naming context for JMS for queue "
							+ conf.queue + " failed; ");
		}
		lookup = ctx.lookup(conf.connectionFactory);

		if (lookup instanceof QueueConnectionFactory && lookup != null) {
			queueConnectionFactory = (QueueConnectionFactory) lookup;
		} else {
			throw new NamingException(
					"Lookup in initial naming context for connection factory "
							+ conf.connectionFactory + " failed; ");
		}
		ctx.close();
		queueConnection = queueConnectionFactory.createQueueConnection();
		// Sessions are non-transacted with client acknowledge, so messages stay unacknowledged
		// until the explicit acknowledge after a confirmed send.
		queueSession = queueConnection.createQueueSession(false,
				Session.CLIENT_ACKNOWLEDGE);
		receiver = queueSession.createReceiver(queue);
		// Delivery starts only after the receiver exists.
		queueConnection.start();
	}

	/**
	 * Sleep for some number of msec after an error occurs
	 * 
	 * @param msec
	 *            number of msec to sleep
	 * @throws InterruptedException
	 *             the sleep was interrupted
	 */
	public void errorDelay(int msec) throws InterruptedException {
		Thread.sleep(msec);
	}

	/**
	 * Sets up guaranteed delivery at startup
	 * 
	 * @throws IOException
	 *             if the post fails
	 * @throws Exception
	 *             if an unexpected exception occurs
	 */
	public void setupGD() throws IOException, Exception {
		while (true) {
			serverURL = conf.getServerURL();
			// This is a zero-count handshake that carries no payload and only asks the server
			// where it stands for this cookie and source.
			GDReturn r = doGDPost(serverURL, "0", "0", "0", "0",
					this.cookieString, null, myURI, false, null);
			String ap = r.getAcknowledgeProcessed();
			String ar = r.getAcknowledgeReceived();
			// At startup the server's processed count, when it equals its received count, becomes
			// our last sequence number. A non-numeric value retries immediately. Otherwise it
			// waits 121 ms and asks again.
			if (ap != null && ar != null && ar.equals(ap)) {
				try {
					sequenceNumber = Long.valueOf(ap).longValue();
					return;
				} catch (NumberFormatException nfe) {
					continue;
				}
			} else {
				Thread.sleep(121);
			}
		}
	}

	/**
	 * This class allows us to channel messages into output streams for
	 * processing by the code designed to send messages
	 */
	class StreamConnector implements Connector {
		private OutputStream outStream;

		private StreamConnector(OutputStream outStream) {
			this.outStream = outStream;
		}

		public void connect() throws IOException {
		}

		public InputStream getInputStream() throws IOException {
			throw new IllegalStateException("This connector is for output only");
		}

		public OutputStream getOutputStream() throws IOException {
			return outStream;
		}

		public boolean getAccessDenied() throws IOException {
			return false;
		}

		public void disconnect() {
		}

	}

	/**
	 * Take a message we read from JMS and turn it into data in our format for
	 * sending
	 * 
	 * @param tuples
	 *            the place to put the tuples
	 * @param msg
	 *            the message read from JMS
	 * @param td
	 *            the tuple descriptor (might be null, if so we generate a Map
	 *            instead of a tuple)
	 */
	public void processMsg(List tuples, Message msg, TupleDescriptor td)
			throws JMSException {
		if (td != null) {
			Timestamp ts = Timestamp.currentTimestamp();
			List fields = new ArrayList();
			// Values are collected in descriptor field order, looked up by field name in the map
			// message.
			for (int i = 0; i < td.getFieldCount(); i++) {
				fields.add(((MapMessage) msg).getObject(td.getField(i)
						.getName()));
			}
			Tuple currentTuple = td.makeNewTuple(ts);
			currentTuple.setValues(fields);
			tuples.add(currentTuple);
		} else {
			// Without a descriptor every map entry is copied. Names are used as String keys for
			// the lookup.
			HashMap map = new HashMap();
			MapMessage mMsg = (MapMessage) msg;
			Enumeration en = mMsg.getMapNames();
			while (en.hasMoreElements()) {
				Object nameInMap = en.nextElement();
				Object valueInMap = mMsg.getObject((String) nameInMap);
				map.put(nameInMap, valueInMap);
			}
			tuples.add(map);
		}
	}

	/**
	 * Send the messages out on the http channel
	 * 
	 * @param tuples
	 *            the tuples to send
	 * @throws IOException
	 *             if a problem occurs sending data
	 * @throws InterruptedException
	 *             if the thread is interrupted
	 */
	public void sendMessages(List tuples) throws IOException,
			InterruptedException {
		ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
		if (td != null) {
			// The flag passed here is the inverse of whether native order is big-endian.
			TupleOutputContext context = new TupleOutputContext(tempStream,
					!this.bigEndian);
			// The descriptor is written to the stream before the tuples, so the payload describes
			// itself.
			td.sendToStream(tempStream);

			for (int i = 0; i < tuples.size(); i++) {
				Tuple currentTuple = (Tuple) tuples.get(i);
				currentTuple.toStream(context);
			}
		} else {
			StreamConnector connector = new StreamConnector(tempStream);
			TupleTransmitterXml xmtr = new TupleTransmitterXml(connector);
			for (int i = 0; i < tuples.size(); i++) {
				Map currentTuple = (Map) tuples.get(i);
				try {
					xmtr.sendTuple(currentTuple);
				} catch (MaxReconnectCountExceededException e) {
					// ignored
				}
			}
		}
		byte[] content = tempStream.toByteArray();
		// The batch takes the sequence numbers that immediately follow the last one confirmed, so
		// firstSN through firstSN + size - 1.
		long firstSN = this.sequenceNumber + 1;
		String sFirstSN = Long.toString(firstSN);
		int numSent = tuples.size();
		String sMsgCnt = Integer.toString(tuples.size());
		if (conf.getDebug() && tuples != null && tuples.size() > 0 && conf.getDebugVerbose()) {
			for (int m = 0; m < tuples.size(); m++) {
				System.out.println("Tuple " + m + " is:" + tuples.get(m));
			}
		}
		String waitTime = "1000";
		// The server is asked to wait about as long as a typical send takes, but at least 1000 and
		// at most 10000 ms. For example, an average of 2000 gives 2000 + 100 = 2100.
		if (this.aveSendTime > 1000) {
			// if the connection is slow or big, we want to let it finish
			if (this.aveSendTime > 10000) {
				waitTime = "10000";
			} else {
				waitTime = Long.toString(this.aveSendTime
						+ (this.aveSendTime / 20L));
			}
		}
		long start = System.currentTimeMillis();
		GDReturn r = null;

		// Only the first post carries the payload and the wait-until-processed time. Later polls
		// in the loop below reuse the same cookie and sequence numbers.
		r = doGDPost(serverURL, sFirstSN, sMsgCnt, sFirstSN, sMsgCnt,
				this.cookieString, waitTime, myURI, td == null,
				content);

		boolean first = true;
		int tryCnt = 0;
		long sleeptime = this.aveSendTime / 3;
		if (sleeptime < 20L) {
			sleeptime = 20L;
		}
		if (sleeptime > 15000L) {
			sleeptime = 15000L;
		}
		// The poll interval is a tenth of the average send time, clamped to 10..5000 ms. For
		// example, an average of 500 gives 50 ms.
		long deltaSleepTime = this.aveSendTime / 10;
		if (deltaSleepTime < 10L) {
			deltaSleepTime = 10L;
		}
		if (deltaSleepTime > 5000L) {
			deltaSleepTime = 5000L;
		}
		while (true) {
			if (!first) {
				// A follow-up poll sends no new messages (first message and count are "0") but
				// repeats the batch as still available, so the server can report progress on it
				// without the payload being resent.
				r = doGDPost(serverURL, "0", "0", sFirstSN, sMsgCnt, cookieString,
						null, myURI, false, null);
			}
			first = false;
			String samS = r.getSendAtMost();
			if (samS != null) {
				try {
					int sam = Integer.valueOf(samS).intValue();
					// Values of 10 or less are ignored and the previous limit is kept. A
					// non-numeric value resets the limit to 1000.
					if (sam > 10) {
						this.lastSendAtMost = sam;
					}
				} catch (NumberFormatException nfe) {
					this.lastSendAtMost = 1000;
				}
			}
			first = false;
			String ap = r.getAcknowledgeProcessed();
			String ar = r.getAcknowledgeReceived();
			// Received equal to processed means the server has caught up with everything it got.
			// Until then the loop keeps polling.
			if (ap != null && ar != null && ar.equals(ap)) {
				long duration = System.currentTimeMillis() - start;
				// the processed sequence number must match the last one we sent
				try {
					long proc = Long.valueOf(ap).longValue();
					// The server must have processed exactly through the last message of this
					// batch. For example, firstSN 11 with 5 messages requires a processed value of
					// 15. Any other value is treated as loss and surfaces as an IOException.
					if (firstSN + numSent - 1 != proc) {
						throw new IOException(
								"messages lost; sent seqno= "
										+ firstSN
										+ " count= "
										+ numSent
										+ " but when the dust settles, only processed through"
										+ proc);
					}
				} catch (NumberFormatException nfe) {
					throw new IOException(
							"messages lost or confused; got invalid processed of "
									+ ap);
				}
				if (conf.getDebug()) {
					System.out
							.println("JMS Reliable Input call with processed, duration "
									+ duration + " msec");
				}
				return;
			}
			tryCnt++;
			long now = System.currentTimeMillis();
			long durationSoFar = now - start;
			// after 15 seconds, report progress on every 10th try
			// if debugging
			if (durationSoFar > (15L * 1000L) && ((tryCnt % 10) == 0)) {
				if (conf.getDebug()) {
					System.out
							.println("JMS Reliable Input call still going, duration "
									+ durationSoFar
									+ " msec"
									+ " received= "
									+ ar
									+ " processed= " + ap);
				}
			}
			// This bounds the polling to 1000 tries, which is roughly 1000 times deltaSleepTime.
			// After that the batch is abandoned via IOException, and the caller recovers the
			// session.
			if (tryCnt > 1000) {
				throw new IOException(
						"excessive trys attempting to get processed = acknowledged");
			}
			Thread.sleep(deltaSleepTime);
		}
	}

	/**
	 * Read messages from JMS in batches and send them until stopped or
	 * interrupted
	 */
	public void runAdapter() {
		Message lastRcvd = null;
		boolean running = true;
		long timeOfFirst = 0l;
		this.aveSendTime = 500L;
		long receiveTime = JMSReliableAdapterConfiguration.MINRECEIVETIME;
		while (running) {
			try {
				setupJMS();

				td = conf.getStreamTD();
				boolean reinit = true;
				while (true) {
					try {
						if (reinit) {
							reinit = false;
							// A new cookie is made on every reinitialisation, so each handshake
							// after an error identifies a fresh client session.
							this.cookieString = conf.getMyName() + "|"
									+ Long.toString(System.currentTimeMillis());
							setupGD();
						}
						lastRcvd = null;
						List tuples = new ArrayList();
						long batchStart = System.currentTimeMillis();
						Message msg;
						long now;
						while (true) {
							if (Thread.currentThread().isInterrupted()) {
								if (conf.getDebug()) {
									System.out
											.println("JMS Reliable Input Got interrupted in runAdapter 4");
								}
								return;
							}
							if (stopRequested) {
								if (conf.getDebug()) {
									System.out
											.println("JMS Reliable Input Got stopRequested in runAdapter");
								}
								return;
							}

							// The receive blocks for at most 40 ms. A null result means the queue
							// was idle for that long.
							msg = receiver.receive(JMSReliableAdapterConfiguration.MINRECEIVETIME);

							if (msg != null) {
								// timeOfFirst marks the first message of the current batch. It is
								// reset to 0 only after a successful send.
								if (timeOfFirst == 0) {
									timeOfFirst = System.currentTimeMillis();
								}
								if (msg instanceof MapMessage) {
									lastRcvd = msg;
									processMsg(tuples, msg, td);
								} else {
									// ignore other message types
									continue;
								}
							}
							// 2 conditions when we should break and send now
							// if (1) have more than N messages
							now = System.currentTimeMillis();
							// Both tests use a strict comparison, so a batch can reach one more
							// than batchSize or lastSendAtMost before it is sent.
							if (tuples.size() > batchSize
									|| (tuples.size() > this.lastSendAtMost)) {
								break;
							}
							// or (2) have at least one message, but no more
							// to wait for or it looks like we should send
							// already
							if (tuples.size() > 0
									&& (msg == null || (timeOfFirst != 0L && (now - timeOfFirst) >= (this.aveSendTime)))) {
								break;
							}
						}
						if (conf.getDebug()) {
							System.out.println("++JMS Reliable Input sending "
									+ tuples.size() + " rows; timeOfFirst is "
									+ timeOfFirst + " and now is " + now
									+ (msg == null ? " no more messages from JMS" : "")
									+ " JMS read duration "
									+ (now - timeOfFirst) + " ave send "
									+ this.aveSendTime);
						}
						long before = System.currentTimeMillis();
						sendMessages(tuples);
						long after = System.currentTimeMillis();
						long sendTime = after - before;
						// This is a weighted moving average that gives the newest send a quarter
						// of the weight. For example, an average of 500 and a send of 100 ms give
						// (1500 + 100) / 4 = 400. The floor of 50 below keeps the wait and
						// batching timers from collapsing toward zero.
						this.aveSendTime = (3L * this.aveSendTime + sendTime) / 4L;
						if (aveSendTime < JMSReliableAdapterConfiguration.MINSENDTIME) {
							aveSendTime = JMSReliableAdapterConfiguration.MINSENDTIME;
						}
						receiveTime = aveSendTime / 2L;
						if (receiveTime < JMSReliableAdapterConfiguration.MINRECEIVETIME) {
							receiveTime = JMSReliableAdapterConfiguration.MINRECEIVETIME;
						}
						// Acknowledging in CLIENT_ACKNOWLEDGE mode covers every message this
						// session has consumed up to lastRcvd, so the whole batch is acknowledged
						// together. This happens only after sendMessages has returned, which means
						// the server confirmed processing. If the send fails, nothing is
						// acknowledged and the recover in the IOException handler gets the batch
						// redelivered.
						lastRcvd.acknowledge();
						// The local sequence number advances only after the acknowledge, so the
						// next batch starts right after the last sequence number the server
						// confirmed as processed.
						sequenceNumber = sequenceNumber + tuples.size();
						lastRcvd = null;
						timeOfFirst = 0L;

						// impose the message per second throttling
						long batchEnd = System.currentTimeMillis();
						long batchDuration = batchEnd - batchStart;
						int numSent = tuples.size();
						// This is the minimum time a batch should take at the configured rate. For
						// example, 500 messages at 100 messages per second gives 5000 ms, and at
						// 100000 per second gives 5 ms. Only the surplus over the time already
						// spent is slept, and only when it exceeds 5 ms.
						long maxWantedElasped = (long) (numSent * 1000 /
													this.maxMessagesPerSecond);
						long overage = maxWantedElasped - batchDuration;
						if (conf.getDebug()) {
							System.out.println("Sent " + numSent + " in "
									+ batchDuration + " msec"
									+ " with overage " + overage + " msec");
						}
						if (overage > 5) {
							Thread.sleep(overage);
						}
						// end messages per second throttling
					} catch (IOException ioe) {
						logIOException(ioe);
						if (conf.getDebug()) {
							ioe.printStackTrace();
						}
						// The session is rolled back to its last acknowledge, so the
						// unacknowledged batch is redelivered. reinit forces a new cookie and a
						// fresh sequence number handshake before the resend.
						queueSession.recover();
						reinit = true;
						errorDelay(1223);
					}
				}
			} catch (NamingException e) {
				logNamingException(e);
				try {
					// Naming, JMS and other failures wait roughly 10 seconds and then rebuild
					// everything from setupJMS. An interrupt during the wait ends the adapter.
					errorDelay(10222);
				} catch (InterruptedException intExcpt) {
					if (conf.getDebug()) {
						System.out
								.println("JMS Reliable Input Got interrupted in runAdapter 1");
					}
					Thread.currentThread().interrupt();
					return;
				}
			} catch (JMSException e) {
				logJMSException(e);
				try {
					errorDelay(10212);
				} catch (InterruptedException intExcpt) {
					if (conf.getDebug()) {
						System.out
								.println("JMS Reliable Input Got interrupted runAdapter 2");
					}
					Thread.currentThread().interrupt();
					return;
				}
			} catch (ThreadDeath tdh) {
				throw tdh;
			} catch (InterruptedException intExcpt) {
				if (conf.getDebug()) {
					System.out
							.println("JMS Reliable Input Got interrupted in runAdapter 3");
				}
				Thread.currentThread().interrupt();
				return;
			} catch (Throwable t) {
				logJMSException(t);
				try {
					errorDelay(10333);
				} catch (InterruptedException intExcpt) {
					if (conf.getDebug()) {
						System.out
								.println("JMS Reliable Input Got interrupted runAdapter 5");
					}
					Thread.currentThread().interrupt();
					return;
				}
			} finally {
				if (conf.getDebug()) {
					System.out
							.println("Reliable input doing finally in runAdapter");
				}
			}
		}
	}

	/**
	 * Log the given exception. We log some special inner content to help out.
	 * 
	 * @param t
	 *            is the Throwable to consider
	 */
	private void logJMSException(Throwable t) {
		StringBuffer sb = new StringBuffer();
		sb.append("JMSReliableInputAdapter error: ");
		sb.append("JMSException: ");
		sb.append(t.getMessage());
		sb.append(" VendorError: ");

		if (t instanceof JMSException) {
			JMSException e = (JMSException) t;
			sb.append(e.getErrorCode());
		}
		Throwable inner = t.getCause();
		if (inner != null) {
			sb.append(" Cause: ");
			sb.append(inner.getMessage());
			sb.append("  ");
		}

		conf.log(sb.toString(), t);
	}

	/**
	 * Log the given exception. We log some special inner content to help out.
	 * 
	 * @param ex
	 *            is the NamingException to consider
	 */
	private void logNamingException(NamingException ex) {

		StringBuffer sb = new StringBuffer();
		sb.append("JMSReliableInputAdapter error: ");
		sb.append("NamingException: ");
		sb.append(ex.getMessage());
		sb.append(" Resolved name: ");
		sb.append(ex.getResolvedName());
		sb.append(" Remaining name: ");
		sb.append(ex.getRemainingName());

		Throwable inner = ex.getCause();
		if (inner != null) {
			sb.append(" Cause: ");
			sb.append(inner.getMessage());
			sb.append("  ");
		}

		conf.log(sb.toString(), ex);

	}

	/**
	 * Log an I/O exception
	 * 
	 * @param ex
	 *            is the IOException to consider
	 */
	private void logIOException(IOException ex) {

		StringBuffer sb = new StringBuffer();
		sb.append("JMSReliableInputAdapter error: ");
		sb.append("I/O Exception: ");
		sb.append(ex.getMessage());

		Throwable inner = ex.getCause();
		if (inner != null) {
			sb.append(" Cause: ");
			sb.append(inner.getMessage());
			sb.append("  ");
		}

		conf.log(sb.toString(), ex);
	}

	/**
	 * Creates an http request and sends it via POST; gets the return as well
	 * 
	 * @param url
	 *            the url we are to send to
	 * @param firstMessage
	 *            the sequence number of the first message (or null if none)
	 * @param messageCount
	 *            the number of messages we are about to send (or null if none)
	 * @param firstAvailable
	 *            the sequence number of the first message we have available (or
	 *            null if none)
	 * @param availableCount
	 *            the number of messages we have available (or null if none)
	 * @param cookie
	 *            a unique per-client ID; if null, ignored
	 * @param waitTimeMSec
	 *            how long to wait (in msec) until processed = received; if null,
	 *            not sent
	 * @param sourceID
	 *            a string identifier of the sender; if null, ignored
	 * @param isXML
	 *            whether the content is in XML format
	 * @param content
	 *            the content of the post; if null, ignored
	 * @return an GDReturn instance with the relevant return headers
	 * @throws IOException
	 *             if anything goes wrong
	 */
	private GDReturn doGDPost(URL url, String firstMessage,
			String messageCount, String firstAvailable, String availableCount,
			String cookie, String waitTimeMSec, String sourceID,
			boolean isXML, byte[] content) throws IOException {
		{
			String protocol = url.getProtocol();
			// Only protocols accepted by SecuritySettings.isHttp are posted to.
			if (!SecuritySettings.isHttp(protocol)) {
				throw new IOException("JMS Reliable Input not http protocol");
			}
			if (conf.getDebug()) {
				System.out
						.print("JMS Reliable Input doing POST to URL " + url);
				if (firstMessage != null) {
					System.out.print(", firstMsg = " + firstMessage);
				}
				if (waitTimeMSec != null) {
					System.out.print(", waitTimeMSec = " + waitTimeMSec);
				}
				if (messageCount != null) {
					System.out.print(", msgCnt = " + messageCount);
				}
				if (firstAvailable != null) {
					System.out.print(", firstAvail = " + firstAvailable);
				}
				if (availableCount != null) {
					System.out.print(", availCnt = " + availableCount);
				}
				if (cookie != null) {
					System.out.print(", cookie = " + cookie);
				}
				if (sourceID != null) {
					System.out.print(", sourceID = " + sourceID);
				}
				System.out
						.println(", isXML = " + Boolean.toString(isXML));
			}
			HttpURLConnection httpUrlConn = (HttpURLConnection) url
					.openConnection();
			// assure we are using a POST
			httpUrlConn.setRequestMethod("POST");
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setUseCaches(false);
			// Credentials are sent only when a non-empty username is configured.
			if (conf.username != null && conf.username.length() > 0) {
				httpUrlConn.addRequestProperty(X_C8_USERNAME, conf.username);
				httpUrlConn.addRequestProperty(X_C8_PASSWORD, conf.password);
			}
			if (firstMessage != null) {
				httpUrlConn.setRequestProperty(X_C8_RQ_FIRST_MESSAGE,
						firstMessage);
			}
			if (messageCount != null) {
				httpUrlConn.setRequestProperty(X_C8_RQ_MESSAGE_COUNT,
						messageCount);
			}
			if (firstAvailable != null) {
				httpUrlConn.setRequestProperty(X_C8_RQ_FIRST_AVAILABLE,
						firstAvailable);
			}
			if (availableCount != null) {
				httpUrlConn.setRequestProperty(X_C8_RQ_AVAILABLE_COUNT,
						availableCount);
			}
			if (cookie != null) {
				httpUrlConn.setRequestProperty(X_C8_RQ_COOKIE, cookie);
			}
			if (sourceID != null) {
				httpUrlConn.setRequestProperty(X_C8_RQ_SOURCE_ID, sourceID);
			}
			if (waitTimeMSec != null) {
				httpUrlConn.setRequestProperty(X_C8_RQ_WAIT_UNTIL_PROCESSED,
						waitTimeMSec);
			}
			// Every post asks the server to keep the data for 5000.
			httpUrlConn.setRequestProperty(X_C8_RQ_KEEP_FOR, "5000");
			if (isXML) {
				httpUrlConn.setRequestProperty(X_C8_STREAM_FORMAT, "XML");
			}
			DataOutputStream out = new DataOutputStream(
					httpUrlConn.getOutputStream());
			if (content != null) {
				out.write(content);
			}
			out.flush();
			out.close();
			long callStart = System.currentTimeMillis();
			// Reading stage: response
			int code = httpUrlConn.getResponseCode();
			// Any status other than 200 becomes an IOException, which leads the caller into the
			// recover-and-reinit path.
			if (code != 200) {
				httpUrlConn.disconnect();
				throw new IOException(
						"JMS Reliable Input did not get 200 status on HTTP call, got "
								+ code);
			}
			long callEnd = System.currentTimeMillis();

			String ackRcvd = null;
			String ackProc = null;
			String cookieRtnd = null;
			String sendAtMost = null;
			int fld = 0;
			// field 0 may have no key (status line), so only stop after it
			while (true) {
				String key = httpUrlConn.getHeaderFieldKey(fld);
				if (key == null) {
					if (fld != 0) {
						break;
					}
				} else {
					String val = httpUrlConn.getHeaderField(fld);
					if (key.equals(X_C8_RQ_ACKNOWLEDGE_RECEIVED)) {
						ackRcvd = val;
					} else if (key.equals(X_C8_RQ_ACKNOWLEDGE_PROCESSED)) {
						ackProc = val;
					} else if (key.equals(X_C8_RQ_COOKIE)) {
						cookieRtnd = val;
					} else if (key.equals(X_C8_RQ_SEND_AT_MOST)) {
						sendAtMost = val;
					}
				}
				fld++;
			}
			httpUrlConn.getInputStream().close();
			if (conf.getDebug()) {
				System.out
						.print("JMS Reliable Input got reply to POST at URL "
								+ url);
				long duration = callEnd - callStart;
				System.out.print(", duration = " + duration);
				if (ackRcvd != null) {
					System.out.print(", ackRcvd = " + ackRcvd);
				}
				if (ackProc != null) {
					System.out.print(", ackProc = " + ackProc);
				}
				if (cookieRtnd != null) {
					System.out.print(", cookieRtnd = " + cookieRtnd);
				}
				if (sendAtMost != null) {
					System.out.print(", sendAtMost = " + sendAtMost);
				}
				System.out.println("");
			}
			GDReturn rtn = new GDReturn(ackRcvd, ackProc, cookieRtnd,
					sendAtMost);
			
			return rtn;
		}
	}

	/**
	 * Start this adapter running
	 */
	public void run() {
		while (true) {
			try {
				// Each start, including a restart after runAdapter returns, waits 3 seconds first.
				Thread.sleep(3000);
				// make sure we aren't stopping from a previous tear down request
				stopRequested = false;
				this.cookieString = conf.getMyName() + "|"
						+ Long.toString(System.currentTimeMillis());
				serverURL = conf.getServerURL();
				if (conf.getDebug()) {
					System.out.println("JMS Reliable Input Using URL: "
							+ serverURL);
				}
				String protocol = serverURL.getProtocol();
				if (!SecuritySettings.isHttp(protocol)) {
					conf
							.log("not http protocol on "
									+ serverURL);
				}
				if (conf.getDebug()) {
					System.out
							.println("JMS Reliable Input really starting adapter now");
				}
				runAdapter();
				if (stopRequested) {
					return;
				}
			} catch (ThreadDeath tdh) {
				throw tdh;
			} catch (InterruptedException intExcpt) {
				if (conf.getDebug()) {
					System.out.println("JMS Reliable Input Got interrupted in run");
				}
				return;
			} catch (Exception e) {
				if (conf.getDebug()) {
					System.out
							.println("JMS Reliable Input Exception executing adapter: "
									+ e);
				}
				LoggerKeeper.getLogger().log(
						"Exception executing adapter: " + e, e);
			} catch (Throwable t) {
				if (conf.getDebug()) {
					System.out
							.println("JMS Reliable Input Throwable executing adapter: "
									+ t);
				}
				LoggerKeeper.getLogger().log(
						"Exception executing adapter: " + t, t);
			} finally {
				if (conf.getDebug()) {
					System.out
							.println("JMS Reliable Input Leaving adapter ");
				}
				// The connection is closed on every exit from runAdapter, and close errors are
				// ignored.
				if (queueConnection != null) {
					try {
						queueConnection.close();
					} catch (Throwable t) {
					}

				}
			}
		}
	}

	/**
	 * Test the guaranteed delivery mechanism.
	 */
	public void tryTests() {
		try {
			td = conf.getStreamTD();
			int sn = 2;
			int j = 0;
			while (j < 3) {
				try {
					Thread.sleep(1000);
					List lst = new ArrayList();
					lst.add(MessageFactory.makeRandomTuple(td));
					lst.add(MessageFactory.makeRandomTuple(td));
					ByteArrayOutputStream boutput = new ByteArrayOutputStream();
					TupleOutputContext context = new TupleOutputContext(
							boutput, true);
					td.sendToStream(boutput);
					for (int i = 0; i < lst.size(); i++) {
						Tuple currentTuple = (Tuple) lst.get(i);
						currentTuple.toStream(context);
					}
					byte[] content = boutput.toByteArray();
					GDReturn r0 = null;
					GDReturn r1 = null;
					try {
						r0 = doGDPost(serverURL, "0", "0", "0", "0", "ID42",
								null, "42", false, null);
					} catch (Throwable t) {
						System.out.println(t.toString());
						t.printStackTrace();
					}
					;
					try {
						String fst = Integer.toString(sn);
						sn = sn + 2;
						r1 = doGDPost(serverURL, fst, "2", fst, "2", "ID42",
								null, "42", false, content);
					} catch (Throwable t) {
						System.out.println(t.toString());
						t.printStackTrace();
					}
					// The test sets the sequence number so that sendMessages starts at the current
					// sn.
					sequenceNumber = sn - 1;
					sendMessages(lst);
					sn = sn + 2;
					j++;
				} catch (InterruptedException e) {
					break;
				}
			}
			HttpURLConnection httpUrlConn = (HttpURLConnection) serverURL
					.openConnection();
			// assure we are using a POST
			httpUrlConn.setRequestMethod("POST");
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setUseCaches(false);

			httpUrlConn.setRequestProperty(X_C8_RQ_FIRST_MESSAGE, "0");
			httpUrlConn.setRequestProperty(X_C8_RQ_MESSAGE_COUNT, "0");
			httpUrlConn.setRequestProperty(X_C8_RQ_FIRST_AVAILABLE, "0");
			httpUrlConn.setRequestProperty(X_C8_RQ_AVAILABLE_COUNT, "0");
			httpUrlConn.setRequestProperty(X_C8_RQ_SOURCE_ID, "ID42");
			httpUrlConn.setRequestProperty(X_C8_RQ_COOKIE, "42");
			httpUrlConn.setRequestProperty(CONTENT_LENGTH, "0");

			DataOutputStream printout = new DataOutputStream(httpUrlConn
					.getOutputStream());
			printout.flush();
			printout.close();
			System.out.println("JMS Reliable Input About to issue HTTP POST ");
			// Reading stage: response
			int code = httpUrlConn.getResponseCode();
			System.out.println("JMS Reliable Input got return code of " + code);
			// Reading headers
			int len = httpUrlConn.getContentLength();
			System.out.println("JMS Reliable Input got length code of " + len);
			int fld = 0;
			while (true) {
				String key = httpUrlConn.getHeaderFieldKey(fld);
				if (key == null) {
					if (fld != 0) {
						break;
					}
				} else {
					String val = httpUrlConn.getHeaderField(fld);
					System.out.println("header field " + fld + " has key "
							+ key + " and value " + val);
				}
				fld++;
			}
			// The response body is read only when at least one header index was visited.
			if (fld != 0) {
				String str;
				BufferedReader input = new BufferedReader(
						new InputStreamReader(new DataInputStream(httpUrlConn
								.getInputStream())));
				while (null != ((str = input.readLine()))) {
					System.out.println(str);
				}
				input.close();
			}
		} catch (Throwable t) {
			System.out.println("Throwable executing adapter: " + t);
			t.printStackTrace();
		}
	}
}
