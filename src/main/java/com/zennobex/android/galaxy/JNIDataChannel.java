/*
 * Carries raw bytes over one TCP connection for a native object identified by iCObject. connect
 * parses the address and starts the send thread. That thread opens the socket, reports state 1 and
 * then starts the receive thread, so the socket exists before anything reads from it. send only
 * queues data; the send thread drains the queue every 10 ms, and the receive thread hands each
 * read to nativeOnRecvData. Failures, and the peer closing the connection, report state -1 unless
 * close has already run, and close makes both loops end.
 */
package com.zennobex.android.galaxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class JNIDataChannel {

	private static final int KBufferSize = 1024 * 64;	

	private volatile boolean bClosed = false;

	private Socket oSocket = null;	
	private InetAddress oAddr = null;
	int iPort = 80;
	private Thread oSendThread = null;
	private Thread oRecvThread = null;

	private Vector<byte[]> vSendList = new Vector<byte[]>();
	/**
	 * Passed back unchanged to every native callback.
	 */
	private int iCObject = 0;

	private JNIDataChannel(int cobj) {
		this.iCObject = cobj;
	}

	public static Object create(int cobj) {
		return new JNIDataChannel(cobj);
	}

	public void connect(String url) {
		String host = url;
		// "host:port" sets the port, while a bare host keeps the default 80; name resolution runs
		// on the caller's thread.
		int p = host.indexOf(':');
		try {
			if (-1 != p) {
				oAddr = InetAddress.getByName(host.substring(0, p));
				iPort = (new Integer(host.substring(p + 1))).intValue();
			} else {
				oAddr = InetAddress.getByName(host);
			}

			oSendThread = new Thread(oSendFunc);
			oRecvThread = new Thread(oRecvFunc);
			oSendThread.start();
		} catch (Exception e) {		
			e.printStackTrace();
			if (!bClosed)
				nativeOnStateChange(iCObject, -1);
		}
	}

	public void close() {		
		// Setting the flag first means the errors raised when closing the socket under a blocked
		// read or write are not reported as state -1.
		bClosed = true;
		oSendThread = null;
		oRecvThread = null;
		try {
			oSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		oSocket = null;
	}

	public void send(byte[] data) {
		synchronized (vSendList) {
			vSendList.addElement(data);
		}
	}

	private Runnable oSendFunc = new Runnable() {
		public void run() {
			byte[] buf = new byte[KBufferSize];
			OutputStream os = null;

			try {
				oSocket = new Socket();
				// A read waits at most 120 s; the receive loop logs the timeout and reads again.
				oSocket.setSoTimeout(120000);
				oSocket.setTcpNoDelay(true);
				oSocket.setKeepAlive(true);
				oSocket.setSendBufferSize(KBufferSize);
				oSocket.setReceiveBufferSize(KBufferSize);
				// A timeout of 0 lets the connect wait without limit.
				oSocket.connect(new InetSocketAddress(oAddr, iPort),0);			

				if (!bClosed)
					nativeOnStateChange(iCObject, 1);

				oRecvThread.start();
				os = oSocket.getOutputStream();

				while (!bClosed) {
					int size = 0;

					if (oSocket.isConnected() && !oSocket.isOutputShutdown()) {						
						// Batch queued packets into one write, up to the buffer size
						synchronized (vSendList) {
							while (vSendList.size() > 0) {
								byte[] data = vSendList.firstElement();
								// A packet that would push the batch past 64 KB waits for the next
								// pass: queued packets of 40 KB and 30 KB go out as two writes
								// about 10 ms apart. A packet larger than the buffer goes out
								// alone, in a buffer of its size.
								if (size!=0){
									if (size + data.length > KBufferSize) {
										break;
									}
								}
								vSendList.remove(0);
								if (data.length > buf.length)
									buf = new byte[data.length];
								System.arraycopy(data, 0, buf, size, data.length);
								size += data.length;
							}
						}
						if (size > 0) {
							os.write(buf, 0, size);
							os.flush();							
						}						
					}

					try {
						Thread.sleep(10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!bClosed)
					nativeOnStateChange(iCObject, -1);
			}
		}
	};

	private Runnable oRecvFunc = new Runnable() {
		public void run() {
			try {
				byte[] data = new byte[KBufferSize];
				InputStream input = null;

				try {
					input = oSocket.getInputStream();
				} catch (IOException e) {	
					e.printStackTrace();
				}

				while (!bClosed) {

					if (oSocket.isConnected() && !oSocket.isInputShutdown()) {
						try {
							// Each callback gets whatever one read returned, so the sender's
							// packet boundaries are not kept.
							int len = input.read(data);

							if (len > 0) {
								nativeOnRecvData(iCObject, data, len);
							} else if (len < 0) {
								// the peer closed the connection
								if (!bClosed)
									nativeOnStateChange(iCObject, -1);
								break;
							}
						} catch (SocketTimeoutException e) {							
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							// A read error is reported once and ends the loop.
							if (!bClosed)
								nativeOnStateChange(iCObject, -1);
							break;
						}
					}

					try {
						Thread.sleep(10);
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (!bClosed)
					nativeOnStateChange(iCObject, -1);
			}
		}
	};

	private native void nativeOnRecvData(int cObject, byte[] data, int len);

	private native void nativeOnStateChange(int cObject, int state);
}
