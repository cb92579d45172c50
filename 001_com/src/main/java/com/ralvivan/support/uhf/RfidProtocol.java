/*
 * Drives a UHF reader over a serial port by building command frames, sending them, and matching
 * the reader's replies to the command that is waiting for them. A Transaction fills a
 * FrameBuilder, whose getData encodes the length, adds an optional CRC, wraps the frame in head
 * and tail bytes and escapes the body, then RfidConnector writes the bytes through the single
 * static SerialPortConnector. The connector's reader thread passes incoming bytes to frameParser,
 * which buffers them, cuts out whole frames, turns each into a Response, drops CRC mismatches and
 * hands the rest to the listener registered for that command id. A SyncTransaction listener stores
 * the first reply and wakes the thread blocked in execute. RfidConnector must be opened before a
 * transaction sends, and each transaction registers its listener when it is constructed.
 */
package com.ralvivan.support.uhf;

import android.os.SystemClock;
import android.util.SparseArray;

import com.ralvivan.support.openapi.StUhf;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.uhf.util.RfidLog;
import com.ralvivan.support.uhf.util.VarInt;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

abstract class RfidProtocol extends SerialPortBase {
	/**
	 * Owns one serial device: opens it, starts a background reader that forwards received bytes to
	 * the dispatcher, and writes outgoing bytes. The port counts as open only while the descriptor
	 * is valid and the reader thread is alive and not interrupted.
	 */
	static class SerialPortConnector implements SerialPortBase.SerialLink {
		public static final String TAG = "RRSerialPortConnector";
		private static final int BAUD_RATE = 57600;
		// O_RDWR | O_NOCTTY
		private static final int OPEN_FLAGS = 258;
		private static final String DEVICE_PATH = "/dev/ttyMSM2";

		/**
		 * Null whenever the port is closed; isOpen and the reader's exit path compare against it.
		 */
		FileDescriptor	fileDescriptor	= null;
		InputStream		input;
		OutputStream	output;
		Thread			readThread;
		SerialPortBase.SerialLink.SerialPortListenerProxy	dispatcher	= new SerialPortBase.SerialLink.SerialPortListenerProxy();

		/**
		 * Does nothing while isOpen() holds. Otherwise any earlier reader is interrupted first, so
		 * two readers never poll the same port. The device is then opened, its streams are built
		 * on the new descriptor, and a fresh reader is started.
		 */
		@Override
		public void open() throws IllegalStateException, IOException {
			if (isOpen())
				return;
			if (readThread != null)
				readThread.interrupt();
			fileDescriptor = SerialPort.open(DEVICE_PATH, BAUD_RATE, OPEN_FLAGS);
			input = new FileInputStream(fileDescriptor);
			output = new FileOutputStream(fileDescriptor);
			readThread = createReadThread();
			readThread.start();
		}
		@Override
		public void close() {
			// Clearing the listener first stops further callbacks. Interrupting the reader ends
			// its loop, and its exit path leaves the connector alone, as its descriptor is no
			// longer the connector's.
			dispatcher.setListener(null);
			if (fileDescriptor != null) {
				SerialPort.close(fileDescriptor);
				fileDescriptor = null;
				input = null;
				output = null;
			}
			if (readThread != null) {
				readThread.interrupt();
			}
		}
		/**
		 * Copies output into a local first, so a concurrent close() cannot set it to null between
		 * the check and the write. Throws IllegalStateException when no port is open.
		 */
		@Override
		public void write(byte[] bytes) throws IOException {
			OutputStream ops = output;
			if (ops != null) {
				ops.write(bytes);
				ops.flush();
				RfidLog.e(TAG, SystemClock.elapsedRealtime() + " 发送数据：" + RfidLog.toHex(bytes));
			} else
				throw new IllegalStateException("当前没有串口");
		}
		@Override
		public void setListener(SerialPortListener listener) {
			dispatcher.setListener(listener);
		}
		/**
		 * All five conditions must hold. A dead or interrupted reader makes the port report closed
		 * even while the descriptor is still valid.
		 */
		@Override
		public boolean isOpen() {
			if (fileDescriptor == null || !fileDescriptor.valid() || readThread == null || !readThread.isAlive()
			|| readThread.isInterrupted())
				return false;
			return true;
		}

		/**
		 * Builds the reader without starting it. The thread notifies the dispatcher once with
		 * onStart and once with onStop, and forwards each chunk of bytes it reads in between.
		 */
		Thread createReadThread() {
			Thread readThread = new Thread() {
				@Override
				public void run() {
					RfidLog.e(TAG, "SerialPortProxyRR BkThread run");
					dispatcher.onStart();
					// Keeps the descriptor this thread was started with, so the check after the
					// loop can tell whether the connector still uses it.
					FileDescriptor fd = fileDescriptor;
					if (fd != null) {
						FileInputStream in = new FileInputStream(fd);
						// Polls every 70 ms while nothing is available. End of stream or an I/O
						// error ends the loop, and then the connector closes itself if this
						// reader's descriptor is still its own (not closed or reopened since).
						while (!isInterrupted()) {
							int size;
							try {
								if (in.available() <= 0) {
									SystemClock.sleep(70);
									continue;
								}
								// Allocates exactly as many bytes as available() reports, so each
								// onData call carries one read's worth of data, not necessarily a
								// whole frame.
								byte[] buffer = new byte[in.available()];
								size = in.read(buffer);
								if (size > 0) {
									RfidLog.e(TAG, SystemClock.elapsedRealtime() + " 收到消息:" + RfidLog.toHex(buffer));
									dispatcher.onData(buffer);
								} else if (size == -1)
									break;
							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
						}
					} else
						RfidLog.e(TAG, "mFileDescriptor ==null");
					dispatcher.onStop();
					if (fileDescriptor == fd)
						SerialPortConnector.this.close();
					RfidLog.e(TAG, "SerialPortProxyRR BkThread run over");
				}
			};
			return readThread;
		}
	}

	/**
	 * Holds the six parts of an outgoing frame in wire order: head, length, command, payload, CRC,
	 * tail. The head, CRC and tail fields are always created here. The length, command and payload
	 * types are chosen by the caller.
	 */
	static class FrameBuilder<T_Len extends Frame.LengthField, T_Cmd extends Frame.CommandField, T_Pld extends Frame.Payload>
			implements SerialPortBase.SerialLink.DataSource {
		Frame.HeaderField								headerField;
		T_Len											lenField;
		T_Cmd											cmdField;
		T_Pld											pldField;
		Frame.CrcField									crcField;
		Frame.TrailerField								trailerField;

		/**
		 * Uses a one-byte length field. The op code is cast to a byte and, by CommandField, masked
		 * to its low 7 bits.
		 */
		public static class CommandFrameBuilder
				extends FrameBuilder<Frame.LengthField.FixedLengthField, Frame.CommandField, Frame.Payload.PayloadBuilder> {
			public CommandFrameBuilder(Frame.CommandField.OpCode cmd) {
				super(new Frame.LengthField.FixedLengthField(), new Frame.CommandField((byte) cmd.getCode()),
						new Frame.Payload.PayloadBuilder());
			}
		}

		/**
		 * Throws IllegalArgumentException when any of the three caller-supplied fields is null.
		 */
		public FrameBuilder(T_Len len, T_Cmd cmd, T_Pld pld) {
			headerField = new Frame.HeaderField();
			crcField = new Frame.CrcField();
			trailerField = new Frame.TrailerField();
			if (len == null || cmd == null || pld == null)
				throw new IllegalArgumentException("输入的参数里不能有空指针");
			lenField = len;
			cmdField = cmd;
			pldField = pld;
		}

		/**
		 * Replaces both fields in place, so the next getData encodes the new command and payload.
		 */
		public FrameBuilder<T_Len, T_Cmd, T_Pld> setCmdPld(T_Cmd cmd, T_Pld pld) {
			cmdField = cmd;
			pldField = pld;
			return this;
		}
		public T_Cmd getCommand() {
			return cmdField;
		}
		/**
		 * A null array is treated as an empty payload, and the call replaces whatever payload was
		 * set before.
		 */
		public void setPayload(byte[] bytes) {
			if (bytes == null)
				bytes = new byte[0];
			pldField.setParts(bytes);
		}

		/**
		 * Joins the given fields in order into the payload. A null array gives an empty payload
		 * and null elements are skipped, as Field.concat does.
		 */
		public void setFields(Frame.Field[] ps) {
			setPayload(Frame.Field.concat(ps));
		}

		/** Escapes every head, tail and escape byte between the frame's head and tail. */
		protected static byte[] escape(byte[] bs) {
			ArrayList<Byte> escaped = new ArrayList<Byte>();
			// Index 0 and the last index hold the head and tail, so they are skipped here and
			// added back unescaped. For example, body bytes 03 AA 55 become 03 FF AA FF 55.
			for (int i = 1; i <= bs.length - 2; i++) {
				if (bs[i] == Frame.HEAD || bs[i] == Frame.ESCAPE || bs[i] == Frame.TAIL)
					escaped.add(Frame.ESCAPE);
				escaped.add(bs[i]);
			}
			escaped.add(0, new Byte(Frame.HEAD));
			escaped.add(new Byte(Frame.TAIL));
			byte[] ret = new byte[escaped.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = escaped.get(i).byteValue();
			}
			return ret;
		}
		/**
		 * The order matters. encodeLength must run first because the CRC covers the length bytes.
		 * Escaping comes last, so the length and CRC bytes are escaped too.
		 */
		@Override
		public final byte[] getData() {
			lenField.encodeLength(cmdField, pldField);
			crcField.compute(lenField, cmdField, pldField);
			byte[] frame = Frame.Field.concat(headerField, lenField, cmdField, pldField, crcField, trailerField);
			return escape(frame);
		}

	}

	/**
	 * Binds one reader command to a connector. The constructor registers onAck under the command's
	 * code, and send builds and writes the frame. A later transaction that registers the same code
	 * replaces this one's listener in the connector.
	 */
	abstract static class Transaction<T_Len extends Frame.LengthField, T_Cmd extends Frame.CommandField, T_Pld extends Frame.Payload, T_Prmtrs, T_Rslt> {
		interface AckListener extends SerialPortBase.EventHandler<Response> {
		}
		/**
		 * Milliseconds that execute waits for a reply. Subclasses set their own value in the
		 * constructor.
		 */
		protected int				timeout			= 1000;
		protected final Frame.CommandField.StUhfOpCode	cmd;
		private PortSession<AckListener>	connector;
		final FrameBuilder<T_Len, T_Cmd, T_Pld>	frameBuilder;

		/**
		 * Both connector and cmd must be non-null. The anonymous AckCallback forwards each
		 * dispatched reply for cmd.getCode() to onAck, on the serial reader thread.
		 */
		Transaction(PortSession<AckListener> connector, Frame.CommandField.StUhfOpCode cmd, T_Len len, T_Cmd cmdField, T_Pld pldField) {
			if (connector == null || cmd == null)
				throw new IllegalArgumentException("RfidManager or cmd cant be null");
			this.connector = connector;
			this.cmd = cmd;
			frameBuilder = new FrameBuilder<T_Len, T_Cmd, T_Pld>(len, cmdField, pldField);
			connector.addListener(cmd.getCode(), new AckCallback() {
				@Override
				public void handle(Response ack) {
					Transaction.this.onAck(ack);
				}
			});
		}
		protected abstract void onAck(Response ack);
		public abstract T_Rslt send(boolean enableCrc, T_Prmtrs... parmts)
				throws IOException, IllegalArgumentException;

		protected final void write(SerialPortBase.SerialLink.DataSource cmd) throws IOException {
			connector.write(cmd);
		}

		/**
		 * Turns an asynchronous reply into a blocking call. execute writes a frame and waits on
		 * acks until onAck stores a reply or the time runs out.
		 */
		public abstract static class SyncTransaction<T_Len extends Frame.LengthField, T_Cmd extends Frame.CommandField, T_Pld extends Frame.Payload, T_Prmtrs extends Frame.Payload, T_Rslt>
				extends Transaction<T_Len, T_Cmd, T_Pld, T_Prmtrs, T_Rslt> {
			/**
			 * Also serves as the lock and the wait/notify monitor shared by execute and onAck.
			 */
			final ArrayList<Response>	acks	= new ArrayList<Response>();
			AckListener					listener;
			SyncTransaction(PortSession<AckListener> connector, Frame.CommandField.StUhfOpCode cmd, T_Len len, T_Cmd cmdField,
					T_Pld pldField) throws IllegalArgumentException {
				super(connector, cmd, len, cmdField, pldField);
			}
			/**
			 * Holds the acks lock from clearing the list through the write and the wait. A reply
			 * that arrives right after the write therefore cannot be stored before the list is
			 * cleared, and it wakes the waiter once the lock is released by wait. Returns the
			 * first reply, or null on timeout.
			 */
			protected Response execute(SerialPortBase.SerialLink.DataSource command) throws IOException {
				boolean isInterupted = false;
				synchronized (acks) {
					acks.clear();
					write(command);
					long srcT = SystemClock.elapsedRealtime();
					long dstT = srcT + timeout;
					int loopNum = 0;
					// Waits at most twice. For example, with timeout 300, the first pass waits up
					// to 300 ms. If it wakes with no reply, a second pass waits for the time left.
					// The third pass returns null whatever time remains.
					do {
						loopNum++;
						long gap = dstT - SystemClock.elapsedRealtime();
						if (gap > timeout)
							gap = timeout;
						if (gap <= 0 || loopNum >= 3) {
							if (isInterupted)
								Thread.currentThread().interrupt();
							return null;
						}
						try {
							RfidLog.e("excuteInner", "开始等待" + gap);
							acks.wait(gap);
							RfidLog.e("excuteInner", "结束等待");
						} catch (InterruptedException e) {
							e.printStackTrace();
							isInterupted = true;
						}
					} while (acks.size() <= 0);

					// An interrupt caught during the wait is not rethrown. The thread's interrupt
					// flag is set again before returning, so callers can still see it.
					if (isInterupted)
						Thread.currentThread().interrupt();
					return acks.get(0);
				}
			}
			@Override
			protected void onAck(Response ack) {
				synchronized (acks) {
					if (acks.isEmpty()) {
						acks.add(ack);
						acks.notifyAll();
					} else {
						AckListener al = listener;
						if (al != null)
							al.handle(ack);
					}
				}
			}

			/**
			 * Receives replies beyond the first. Null drops them.
			 */
			public SyncTransaction<T_Len, T_Cmd, T_Pld, T_Prmtrs, T_Rslt> setListener(AckListener al) {
				listener = al;
				return this;
			}
			/**
			 * Fixes the command, payload and result types, so send takes payload parts and returns
			 * the raw Response.
			 */
			public abstract static class SizedTransaction<T_Len extends Frame.LengthField> extends
					SyncTransaction<T_Len, Frame.CommandField, Frame.Payload.PayloadBuilder, Frame.Payload.PayloadBuilder, Response> {
				SizedTransaction(PortSession<AckListener> connector, Frame.CommandField.StUhfOpCode cmd, T_Len len, Frame.CommandField cmdField,
						Frame.Payload.PayloadBuilder pldField) throws IllegalArgumentException {
					super(connector, cmd, len, cmdField, pldField);
				}
				/**
				 * Uses a one-byte length and waits 300 ms for the reply.
				 */
				public static class FastTransaction extends SizedTransaction<Frame.LengthField.FixedLengthField> {
					FastTransaction(PortSession<AckListener> connector, Frame.CommandField.StUhfOpCode cmd) throws IllegalArgumentException {
						super(connector, cmd, new Frame.LengthField.FixedLengthField(),
								new Frame.CommandField((byte) cmd.getCode()), new Frame.Payload.PayloadBuilder());
						timeout=300;
					}
					@Override
					public Response send(boolean enableCrc, Frame.Payload.PayloadBuilder... parmts) throws IOException,
					IllegalArgumentException {
						// Sets or clears the command's CRC bit, replaces the payload with the
						// given parts joined in order, and then blocks in execute.
						this.frameBuilder.getCommand().withCrc(enableCrc);
						this.frameBuilder.setFields(parmts);
						return execute(this.frameBuilder);
					}
				}
				/**
				 * Uses a variable-size length field and waits 900 ms for the reply. Apart from
				 * that it sends exactly as FastTransaction does.
				 */
				public static class SlowTransaction extends SizedTransaction<Frame.LengthField.VarLengthField> {
					SlowTransaction(PortSession<AckListener> connector, Frame.CommandField.StUhfOpCode cmd) throws IllegalArgumentException {
						super(connector, cmd, new Frame.LengthField.VarLengthField(), new Frame.CommandField(
								(byte) cmd.getCode()), new Frame.Payload.PayloadBuilder());
						timeout=900;
					}
					@Override
					public Response send(boolean enableCrc, Frame.Payload.PayloadBuilder... parmts) throws IOException,
					IllegalArgumentException {
						this.frameBuilder.getCommand().withCrc(enableCrc);
						this.frameBuilder.setFields(parmts);

						return execute(this.frameBuilder);
					}
				}
			}
		}
		/**
		 * Lets a listener be written as an anonymous class with a single handle method.
		 */
		protected abstract static class AckCallback implements Transaction.AckListener {
			@Override
			public abstract void handle(Response ack);
		}
	}

	/**
	 * Joins the shared serial port to the frame parser and to a table of reply listeners keyed by
	 * command id.
	 */
	static class RfidConnector implements PortSession<RfidProtocol.Transaction.AckListener> {
		private final static String	TAG	= "RfidConnectorRR";
		SparseArray<Transaction.AckListener>					listeners	= new SparseArray<Transaction.AckListener>();
		/**
		 * Static, so every RfidConnector drives the same port. Whichever instance calls open last
		 * has its own frameParser receive the data.
		 */
		private static final SerialPortConnector serialConnector = new SerialPortConnector();
		/**
		 * Chooses how frameParser decodes the length field of replies: one byte when true, 7-bit
		 * groups when false.
		 */
		boolean fixedLength=true;
		public void setFixedLength(boolean fixed){
			fixedLength=fixed;
		}
		
		/**
		 * Closing on a failed check tears down a half-open port, so a following open() starts
		 * clean.
		 */
		@Override
		public final boolean isOpen() {
			boolean connected = serialConnector.isOpen();
			if (connected)
				return true;
			close();
			return false;
		}
		@Override
		public boolean open() {
			// Set before the check as well, because when the port is already open this call
			// returns early and the port must still feed this instance's parser.
			serialConnector.setListener(frameParser);
			if (isOpen())
				return true;
			try {
				serialConnector.open();
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
			// isOpen() closes the port when it is not open, and close() clears the listener, so
			// the listener is set again after opening.
			serialConnector.setListener(frameParser);
			return true;
		}
		@Override
		public void close() {
			serialConnector.close();
		}
		@Override
		public void addListener(int cmdId, Transaction.AckListener listener) {
			synchronized (listeners) {
				listeners.put(cmdId, listener);
			}
		}
		@Override
		public void removeListener(int cmdId) {
			synchronized (listeners) {
				listeners.remove(cmdId);
			}
		}
		/**
		 * Throws IllegalArgumentException on null. Otherwise sends the frame fully encoded and
		 * escaped by cmd.getData().
		 */
		@Override
		public void write(SerialPortBase.SerialLink.DataSource cmd) throws IOException {
			if (cmd == null)
				throw new IllegalArgumentException();
			serialConnector.write(cmd.getData());
		}
		/**
		 * Reassembles frames across reads. Bytes that are not yet part of a complete frame stay in
		 * pending for the next onData call.
		 */
		SerialPortBase.SerialLink.SerialPortListener frameParser = new SerialPortBase.SerialLink.SerialPortListener() {
			ArrayList<Byte> pending = new ArrayList<Byte>();

			@Override
			public void onStart() {
			}

			@Override
			public void onData(byte[] bytes) {
				if (bytes == null)
					return;
				for (int i = 0; i < bytes.length; i++) {
					pending.add(bytes[i]);
				}
				RfidLog.e(TAG, "收到一个消息：" + RfidLog.toHex(bytes));
				// Copies pending only so it can be logged.
				byte[] ts = new byte[pending.size()];
				for (int i = 0; i < ts.length; i++) {
					ts[i] = pending.get(i);
				}
				RfidLog.e(TAG, "缓冲的消息为：" + RfidLog.toHex(ts));
				ArrayList<Response> responses = new ArrayList<Response>();
				int start=-1;
				// Tracks the latest unescaped head in start. A later unescaped head moves start
				// forward, so an earlier incomplete frame is skipped.
				for(int i=0;i<pending.size();i++){
					// A head byte right after an escape byte is taken as escaped data, not as a
					// frame start.
					if(pending.get(i)==Frame.HEAD){
						if(i!=0&&pending.get(i-1)==Frame.ESCAPE)
							continue;
						start=i;
					}else if(pending.get(i)==Frame.TAIL){
						RfidLog.e(TAG, "查找结尾");
						// A tail after an odd run of 0xFF is an escaped data byte, and scanning
						// goes on.
						if(i==0||!isUnescapedTail(pending, i)){
							continue;
						}
						// A tail seen before any head is ignored.
						if(start<0){
							continue;
						}
						byte[] frame= new byte[i-start+1];
						for(int j=0;j<frame.length;j++){
							frame[j]=pending.get(j+start);
						}
						RfidLog.e(TAG, "找到一个帧："+RfidLog.toHex(frame));
						try{
							Response ak=null;
							if(fixedLength)
								ak=Response.parseFixedLength(frame);
							else
								ak=Response.parseVarLength(frame);
							responses.add(ak);
						}catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						// Removes everything up to and including this tail, including any bytes
						// before the frame's head. The scan then restarts from index 0, because
						// i++ turns -1 into 0.
						start=-1;
						pending.subList(0, i+1).clear();
						i=-1;
						continue;
					}
				}

				if (responses.size()>0){
					// Listeners run on the serial read thread while the listeners lock is held, so
					// addListener and removeListener block until dispatch ends. A frame whose CRC
					// does not match is dropped. Lookup uses the command id with the CRC bit cleared.
					synchronized (listeners) {
						for (int i=0;i<responses.size();i++){
						Response ak=responses.get(i);
						if(ak.hasCrc()&&!ak.checkCrc())
							continue;
						Transaction.AckListener listener = listeners.get(responses.get(i).getCommandId());
						if (listener != null) {
							RfidLog.e(TAG, "分发收到的消息:" + responses.get(i).getCommand());
							listener.handle(responses.get(i));
						}
						}
					}
				}
				
			}
			@Override
			public void onStop() {
			}
			// True only when the run of 0xFF bytes right before end has even length. FF FF 55
			// ends a frame, while FF 55 is an escaped data byte.
			private boolean isUnescapedTail(ArrayList<Byte> list,int end){
				// Returns false when end lies past the last index. For FF FF 55, the run is two
				// bytes long, which is even, so the tail is real.
				if(list==null||end-1>(list.size()-1-1))
					return false;
				int fNum=0;
				for(int i=(end-1);i>=0;i--){
					if(list.get(i).equals(Frame.ESCAPE)){
						fNum++;
					}else break;
				}
				if(fNum%2==0)
					return true;
				else return false;
			}
		};
	}

	/**
	 * Wire constants and field types for the frame format. The head, tail and escape byte values
	 * are shared by the builder, the parser and Response.
	 */
	abstract static class Frame {
		public static final byte	HEAD		= (byte) 0xAA;
		public static final byte	TAIL		= (byte) 0x55;

		public static final byte	ESCAPE		= (byte) 0xFF;

		public static final byte[]	FRAME_MARKERS					= {HEAD, TAIL, ESCAPE};
		 
		protected static final class HeaderField extends Field {
			@Override
			public byte[] getBytes() {
				return new byte[] { Frame.HEAD };
			}
			@Override
			public int size() {
				return 1;
			}
		}
		protected final static class TrailerField extends Field {
			@Override
			public byte[] getBytes() {
				return new byte[] { Frame.TAIL };
			}
			@Override
			public int size() {
				return 1;
			}
		}

		/**
		 * Holds two CRC bytes when the command has its CRC bit set, and none otherwise.
		 */
		static protected class CrcField extends Field {
			byte[]	crcBytes;
			CrcField() {
				crcBytes = new byte[0];
			}
			/**
			 * Computes the CRC over the length, command and payload bytes, in that order. The
			 * length must already be encoded, or a stale length is covered.
			 */
			public CrcField compute(Packet len, CommandField cmd, Packet pld) {
				if (cmd.hasCrc()) {
					byte[] bytes = Field.concat(len,  cmd, pld);
					crcBytes = Crc16.crc16(bytes);
				} else
					crcBytes = new byte[0];
				return this;
			}

			@Override
			public byte[] getBytes() {
				return crcBytes.clone();
			}

			@Override
			public int size() {
				return crcBytes.length;
			}
		}
		static protected abstract class Field implements Packet {
			@Override
			abstract public byte[] getBytes();
			@Override
			abstract public int size();

			/**
			 * Least significant byte first. For example, 0x01020304 gives 04 03 02 01.
			 */
			public static final byte[] toLittleEndian(int i){
				byte[] bytes=new byte[4];
				bytes[0] = (byte) (i & 0xff);
				bytes[1] = (byte) ((i >> 8) & 0xff);
				bytes[2] = (byte) ((i >> 16) & 0xff);
				bytes[3] = (byte) ((i >> 24) & 0xff);
				return bytes;
			}
			/**
			 * Sizes the result from totalSize, so each field's getBytes must return exactly size()
			 * bytes. Null fields are skipped, and a null array gives an empty result.
			 */
			public static final byte[] concat(Packet... fields) {
				if (fields == null)
					return new byte[0];
				int len = totalSize(fields);
				byte[] ret = new byte[len];
				int index = 0;
				for (int i = 0; i < fields.length; i++) {
					if (fields[i] == null)
						continue;
					byte[] bytes = fields[i].getBytes();
					for (int j = 0; j < bytes.length; j++) {
						ret[index++] = bytes[j];
					}
				}
				return ret;
			}

			public static final int totalSize(Packet... fields) {
				if (fields == null)
					return 0;
				int len = 0;
				for (int i = 0; i < fields.length; i++) {
					if (fields[i] == null)
						continue;
					len += fields[i].size();
				}
				return len;
			}
		}
		/**
		 * Contributes no bytes to a frame.
		 */
		static protected final class EmptyField extends Field {
			@Override
			public byte[] getBytes() {
				return new byte[0];
			}
			@Override
			public int size() {
				return 0;
			}
		}
		/**
		 * One byte: a 7-bit command id plus bit 7 as the CRC flag.
		 */
		static public class CommandField extends Field {
			byte	cmdId;

			/**
			 * Masks to 7 bits, so a new field starts with no CRC.
			 */
			public CommandField(byte cmdId) {
				this.cmdId = (byte) (cmdId & 0x7f);
			}

			/**
			 * Clears bit 7 and then sets it only when enabled is true. For example, 0x12 gives
			 * 0x92 with true and 0x12 with false.
			 */
			public CommandField withCrc(boolean endable) {
				cmdId &= 0x7f;
				if (endable)
					cmdId ^= 0x80;
				return this;
			}

			public boolean hasCrc() {
				if ((cmdId & 0x80) != 0)
					return true;
				else
					return false;
			}

			@Override
			public byte[] getBytes() {
				return new byte[] { cmdId };
			}

			@Override
			public int size() {
				return 1;
			}
			public static interface OpCode {
				public int getCode();
			}
			public abstract static class StUhfOpCode implements OpCode {
				StUhf.Function	function;
				protected StUhfOpCode(StUhf.Function function) {
					this.function = function;
				}
			}
		}
		/**
		 * Raw payload bytes, empty until setParts is called.
		 */
		protected static class Payload extends Field {
			public static class PayloadBuilder extends Payload {
				/**
				 * Every with method replaces the whole payload and does not append. Password, kill
				 * and lock passwords must be exactly 4 bytes, and lock data exactly 3 bytes.
				 */
				public PayloadBuilder withPassword(byte[] password) throws IllegalArgumentException {
					if (password == null || password.length != 4)
						throw new IllegalArgumentException();
					super.setParts(password);
					return this;
				}
				public PayloadBuilder withEraseByUii(byte[] apwd, byte bank, int ptr, byte cnt, byte[] realUii)
						throws IllegalArgumentException {
					if ((apwd == null))
						throw new IllegalArgumentException();
					// The pointer is encoded by VarInt, so its byte count depends on its value.
					super.setParts(apwd, new byte[] { bank }, VarInt.of(ptr).toBytes(), new byte[] { cnt }, realUii);
					return this;
				}
				public PayloadBuilder withEraseFromSingleTag(byte[] apwd, byte bank, int ptr, byte cnt)
						throws IllegalArgumentException {
					if ((apwd == null))
						throw new IllegalArgumentException();
					super.setParts(apwd, new byte[] { bank }, VarInt.of(ptr).toBytes(), new byte[] { cnt });
					return this;
				}
				public PayloadBuilder withKill(byte[] killPwd, byte[] uii) {
					if (killPwd == null || killPwd.length != 4 || uii == null)
						throw new IllegalArgumentException();
					super.setParts(killPwd, uii);
					return this;
				}
				public PayloadBuilder withKillOnly(byte[] killPwd) {
					if (killPwd == null || killPwd.length != 4)
						throw new IllegalArgumentException();
					super.setParts(killPwd);
					return this;
				}
				public PayloadBuilder withLock(byte[] apwd, byte[] lockData, byte[] realUii) {
					if (apwd == null || apwd.length != 4 || lockData == null || lockData.length != 3 || realUii == null)
						throw new IllegalArgumentException();
					super.setParts(apwd, lockData, realUii);
					return this;
				}
				public PayloadBuilder withLockOnly(byte[] apwd, byte[] lockData) {
					if (apwd == null || apwd.length != 4 || lockData == null || lockData.length != 3)
						throw new IllegalArgumentException();
					super.setParts(apwd, lockData);
					return this;
				}
				public PayloadBuilder withReadByUii(byte[] apwd, byte bank, int ptr, byte cnt, byte[] realUii)
						throws IllegalArgumentException {
					if ((apwd == null) || (realUii == null))
						throw new IllegalArgumentException();
					super.setParts(apwd, new byte[] { bank }, VarInt.of(ptr).toBytes(), new byte[] { cnt }, realUii);
					return this;
				}
				public PayloadBuilder withReadFromSingleTag(byte[] apwd, byte bank, int ptr, byte cnt)
						throws IllegalArgumentException {
					if ((apwd == null))
						throw new IllegalArgumentException();
					super.setParts(apwd, new byte[] { bank }, VarInt.of(ptr).toBytes(), new byte[] { cnt });
					return this;
				}
				public PayloadBuilder withWriteData(byte[] apwd, byte bank, int ptr, byte[] data, byte[] uii)
						throws IllegalArgumentException {
					if ((apwd == null) || (uii == null) || (data == null))
						throw new IllegalArgumentException();
					if ((data.length % 2) != 0)
						throw new IllegalArgumentException("输入的数据不全是完整的字组成");
					// The count byte is in 16-bit words. For example, 6 data bytes give a count of
					// 3. An odd byte count is rejected before anything is set.
					super.setParts(apwd, new byte[] { bank }, VarInt.of(ptr).toBytes(), new byte[] { (byte) (data.length / 2)},
							data, uii);
					return this;
				}
				public PayloadBuilder withData(byte[] apwd, byte bank, int ptr, byte[] data)
						throws IllegalArgumentException {
					if ((apwd == null) || (data == null))
						throw new IllegalArgumentException();
					if ((data.length % 2) != 0)
						throw new IllegalArgumentException("输入的数据不全是完整的字组成");
					super.setParts(apwd, new byte[] { bank }, VarInt.of(ptr).toBytes(), new byte[] { (byte) (data.length / 2)},
							data);
					return this;
				}
				public PayloadBuilder withFrequency(byte fremode, byte frebase, byte bf, byte cn, byte spc, byte frehop)
						throws IllegalArgumentException {
					super.setParts(new byte[] { fremode, frebase, bf, cn, spc, frehop });
					return this;
				}
				/**
				 * The second byte is the selection length plus 2. For example, a 5-byte selection
				 * gives 7.
				 */
				public PayloadBuilder withSelection(byte sIndex, StUhf.SelectionRecord.SelectionCommand sc) {
					byte[] selectionBytes = sc.getBytes();
					super.setParts(new byte[] { sIndex, (byte) (selectionBytes.length + 2) }, selectionBytes);
					return this;
				}
				public PayloadBuilder withIndex(byte sIndex) {
					super.setParts(new byte[] { sIndex });
					return this;
				}
				public PayloadBuilder withIndexCount(byte sIndex, byte sNum) {
					super.setParts( new byte[] { sIndex, sNum });
					return this;
				}
			}
			byte[] parts = new byte[0];
			/**
			 * Joins the segments in order into a new array that replaces the previous parts. Every
			 * segment must be non-null.
			 */
			public Payload setParts(byte[]... segments) {
				int length = 0;
				for (int i = 0; i < segments.length; i++) {
					length += segments[i].length;
				}
				parts = new byte[length];
				int index = 0;
				for (int i = 0; i < segments.length; i++) {
					for (int j = 0; j < segments[i].length; j++) {
						parts[index++] = segments[i][j];
					}
				}
				return this;
			}
			@Override
			public byte[] getBytes() {
				return parts.clone();
			}
			@Override
			public int size() {
				return parts.length;
			}
		}
		
		/**
		 * Encodes the frame length. encodeLength must run before getBytes, because the bytes are
		 * only filled in by it.
		 */
		abstract static protected class LengthField extends Field {
			
			public static final class FixedLengthField extends LengthField {
				byte	lengthByte;
				@Override
				public byte[] getBytes() {
					return new byte[] { lengthByte };
				}
				@Override
				public int size() {
					return 1;
				}
				@Override
				public void encodeLength(CommandField cmd, Packet pld) {
					lengthByte = (byte) (cmd.size() + pld.size() + 1);
					if (cmd.hasCrc())
						lengthByte += 2;
				}
			}
			protected static final class VarLengthField extends LengthField {
				byte[] lengthBytes = new byte[0];
				@Override
				public byte[] getBytes() {
					return lengthBytes.clone();
				}
				@Override
				public int size() {
					return lengthBytes.length;
				}
				/**
				 * Guesses one length byte, or two when the total would exceed 0x7F. For example, a
				 * command, a 130-byte payload and CRC give 133, then 135 with two length bytes. It
				 * throws when VarInt encodes the value in a different number of bytes than
				 * guessed.
				 */
				@Override
				public void encodeLength(CommandField cmd, Packet pld) {
					int lenCmdPldCrc = cmd.size() + pld.size();
					if (cmd.hasCrc())
						lenCmdPldCrc += 2;
					int lenLen = 1;
					if ((lenCmdPldCrc + lenLen)> 0x7F)
						lenLen = 2;
					VarInt lenVarInt = VarInt.of(lenCmdPldCrc + lenLen);
					int encodedLen = lenVarInt.toBytes().length;
					if (encodedLen != lenLen)
						throw new IllegalArgumentException("当前无法组成一个合法的帧");
					lengthBytes = lenVarInt.toBytes();
					if (lengthBytes == null)
						lengthBytes = new byte[0];
				}
			}
			public abstract void encodeLength(CommandField cmd, Packet pld);
		}
	}
	 
	/**
	 * An unescaped reply frame: head, length, command, status, payload, optional CRC, then tail.
	 * Accessors read fixed offsets that follow from the length field's size.
	 */
	static class Response implements Event {
		public static final Response parseFixedLength(byte[] bytes) {
			return new Response(bytes, true);
		}
		public static final Response parseVarLength(byte[] bytes) {
			return new Response(bytes, false);
		}

		private final static int	HEAD_LENGTH	= 1;
		private final static int	CRC_LENGTH	= 2;
		byte[]	raw;
		ResponseStatus	status;
		boolean fixedLength=true;
		/**
		 * These initializers run before the constructor body, while raw is still null.
		 * lengthFieldSize() avoids reading raw here only because fixedLength starts as true and
		 * returns 1. The indexes are computed again once raw is filled.
		 */
		private int	cmdIndex = HEAD_LENGTH+lengthFieldSize(),
				statusIndex = cmdIndex +1,
				payloadIndex = statusIndex +1;

		/**
		 * Rejects input that is not HEAD...TAIL. It then reads the length, unescapes exactly that
		 * many bytes plus head and tail into raw, and checks that raw ends in a tail.
		 */
		private Response(byte[] bytes,boolean isFixedLength) throws IllegalArgumentException {
			if (!isValid(bytes))
				throw new IllegalArgumentException("输入不是一个合法的应答帧"+RfidLog.toHex(bytes));
			fixedLength=isFixedLength;
			//复原长度区的长度
			int bytesIndex=HEAD_LENGTH;
			int frameLen=0;
			// Skips an escape byte before each length byte. In variable mode it adds 7 bits per
			// byte, low group first, and stops at a byte with bit 7 clear. For example, 87 01
			// gives 7 + (1<<7) = 135.
			for (int i = 0; i < 3; i++) {
				byte lenByte =bytes[bytesIndex++];
				if (lenByte == Frame.ESCAPE)
					lenByte = bytes[bytesIndex++];
				if (isFixedLength) {
					frameLen = lenByte & 0xFF;
					break;
				} else {
					frameLen += (lenByte & 0x7F) << (i * 7);
					if ((lenByte & 0x80) == 0)
						break;
				}
			}
			// Adds 2 for the head and tail, which the length value does not count.
			frameLen+=CRC_LENGTH;
			raw = new byte[frameLen];
			raw[0] = bytes[0];
			// Each escape byte is dropped and the byte after it is copied as data. Copying stops
			// once raw is full, so anything after the frame is ignored.
			int srcIndex=0, dstIndex=0;
			while(srcIndex<bytes.length&&dstIndex<raw.length){
				byte src = bytes[srcIndex++];
				if (src == Frame.ESCAPE)
					src= bytes[srcIndex++];
				raw[dstIndex++]=src;
			}
			
			// Recomputed now that raw and fixedLength are set.
			cmdIndex = HEAD_LENGTH+lengthFieldSize();
			statusIndex = cmdIndex +1;
			payloadIndex = statusIndex +1;
			status = new ResponseStatus(raw[statusIndex]);
			if(raw[raw.length-1] != Frame.TAIL)
				throw new IllegalArgumentException("未知错误");
		}

		/**
		 * Checks only the first and last bytes. Length and content are checked later by the
		 * constructor.
		 */
		private boolean isValid(byte[] bytes) {
			if (bytes == null || bytes.length <= 0)
				return false;
			if (bytes[0] != Frame.HEAD || bytes[bytes.length - 1] != Frame.TAIL)
				return false;
			return true;
		}
		/**
		 * In variable mode this counts bytes up to and including the first with bit 7 clear, over
		 * at most four bytes, and returns 0 when none is found.
		 */
		private int lengthFieldSize() {
			if (fixedLength) {
				return 1;
			} else{
				for (int i = 0; i < 4; i++) {
					byte lenByte = raw[HEAD_LENGTH + i];
					if ((lenByte & 0x80) == 0)
						return i + 1;
				}
				return 0;
			}
		}
		/**
		 * Gives the same value the constructor decoded, read again from the unescaped raw bytes.
		 */
		private int lengthValue() {
			int ret=0;
			int lengthSize=lengthFieldSize();
			if(!fixedLength){
				for (int i = 0; i < lengthSize; i++) {
					ret += (raw[HEAD_LENGTH + i] & 0x7f) << 7 * i;
				}
				return ret;
			} else {
				ret=raw[HEAD_LENGTH] & 0xff;
				return ret;
			}
		}
		public int getLength() {
			return lengthValue();
		}
		public byte getCommand() {
			return raw[cmdIndex];
		}
		/**
		 * Clears the CRC flag. This is the key frameParser uses to look up the listener.
		 */
		public byte getCommandId() {
			return (byte) (getCommand() & 0x7F);
		}
		public boolean hasCrc() {
			return (getCommand() & 0x80) != 0;
		}

		/**
		 * Covers everything between the head and the CRC: length, command, status and payload.
		 * Returns false when the frame has no CRC, so callers test hasCrc first.
		 */
		public Boolean checkCrc() {
			boolean isCrcEnabled = hasCrc();
			if (isCrcEnabled) {
				byte[] crcInput = new byte[raw.length - 2 - CRC_LENGTH];
				for (int i = 0; i < crcInput.length; i++) {
					crcInput[i] = raw[i + 1];
				}
				byte[] computed = Crc16.crc16(crcInput);
				byte[] received = getCrc();
				if (computed[0] == received[0] && computed[1] == received[1])
					return true;
				else
					return false;
			} else
				return false;
		}
		public ResponseStatus getStatus() {
			return status;
		}
		public byte[] getPayload() {
			// Subtracts the length field, the command and the status, and two more with CRC. A
			// fixed length of 8 with CRC leaves 3 payload bytes. Zero or less yields an empty
			// array.
			int payloadlenth = getLength() - 2 - lengthFieldSize();
			payloadlenth -= (hasCrc() ? 2 : 0);
			if (payloadlenth <= 0) {
				// 没有数据
				return new byte[0];
			}
			byte[] ret = new byte[payloadlenth];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = raw[payloadIndex + i];
			}
			return ret;
		}

		/**
		 * Returns the two bytes just before the tail, or an empty array when the CRC bit is clear.
		 */
		public byte[] getCrc() {
			if (hasCrc()){
				int crcIndex=raw.length-1-CRC_LENGTH;
				return new byte[]{raw[crcIndex],raw[crcIndex+1]};
			}else
				return new byte[0];
		}

		/**
		 * Wraps the status byte of a reply.
		 */
		public static class ResponseStatus {
			byte	code;
			public ResponseStatus(byte code) {
				this.code = code;
			}
			/**
			 * Bit 7 clear means success. For example, 0x41 is OK, while 0x81 is not.
			 */
			boolean isOk() {
				return (code & 0x80) == 0;
			}
			/**
			 * Tests bit index of the code. Indexes outside 0 to 7 give false.
			 */
			boolean isFlagSet(int index) {
				if (index < 0 || index > 7)
					return false;
				if ((code >> index & 1) != 0)
					return true;
				else
					return false;
			}
			boolean isFlagClear() {
				return (code & 0x40) == 0;
			}
			byte getCode() {
				return code;
			}
		}
	}
}
