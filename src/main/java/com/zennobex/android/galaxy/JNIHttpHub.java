/*
 * Queues HTTP requests for worker threads and delivers outcomes to listeners on the thread calling
 * Update. InitThread hands every thread the shared request and result lists; request appends stubs
 * to the first, and Update empties the second, calling the listener method that matches each
 * stub's status.
 */
package com.zennobex.android.galaxy;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub {
	public static Hashtable<String, String> htHostTable = new Hashtable<String, String>();
	public static String sPathProxy = null;
	public static int wmlCount = 0;
	private static Vector<JNIHttpStub> vRequestList = new Vector<JNIHttpStub>();
	private static Vector<JNIHttpStub> vResultList = new Vector<JNIHttpStub>();
	private static JNIHttpThread[] aThreads = null;

	public static void InitThread(int n) {
		aThreads = new JNIHttpThread[n];
		for (int i = 0; i < n; i++) {
			aThreads[i] = new JNIHttpThread(vRequestList, vResultList);
			aThreads[i].Start();
		}
	}

	public static void FreeThreads() {
		if (aThreads != null) {
			for (int i = 0; i < aThreads.length; i++) {
				aThreads[i].Stop();
			}
			aThreads = null;
		}
	}

	public static JNIHttpStub request(String url, JNIHttpListener listener, long date, boolean flag, int priority) {
		int i = url.indexOf("/", 7);
		if (i < 0) {
			i = url.length();
		}
		String ip = htHostTable.get(url.substring(7, i));
		if (ip != null) {
			url = "http://" + ip + url.substring(i);
		}
		JNIHttpStub stub = new JNIHttpStub(url, listener, date, priority);
		synchronized (vRequestList) {
			vRequestList.addElement(stub);
		}
		return stub;
	}

	public static void Update() {
		Object[] stubs;
		// Copying then clearing under the lock lets listeners run after it is released.
		synchronized (vResultList) {
			stubs = vResultList.toArray();
			vResultList.removeAllElements();
		}
		for (int i = 0; i < stubs.length; i++) {
			JNIHttpStub stub = (JNIHttpStub) stubs[i];
			JNIHttpListener listener = stub.getListener();
			if (listener != null && !stub.IsCancelled()) {
				switch (stub.getStatus()) {
				case 0:
					listener.OnHttpOpen(stub);
					break;
				case 1:
					listener.OnHttpDone(stub);
					break;
				case 2:
					listener.OnHttpError(stub);
					break;
				}
			}
			// Marked notified even when the listener was skipped.
			stub.setNotified(1);
		}
	}

	public static String getProxy() {
		String host = android.net.Proxy.getDefaultHost();
		int port = android.net.Proxy.getDefaultPort();
		if (host == null || host.length() == 0 || port <= 0) {
			return null;
		}
		return host + ":" + port;
	}
}
