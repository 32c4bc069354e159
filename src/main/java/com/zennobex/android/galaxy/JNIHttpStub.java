/*
 * Carries one HTTP request and its response between the worker threads and the thread that calls
 * JNIHttpHub.Update. The hub builds it from URL, listener, date and priority; method and body,
 * then status code, response body and status are set on it, and cancel marks it and disconnects
 * any connection given through setConnection, so Update skips its listener.
 */
package com.zennobex.android.galaxy;

import java.net.HttpURLConnection;

public class JNIHttpStub {
	public int iPriority = 0;
	private String sURL = null;
	private JNIHttpListener oListener = null;
	/**
	 * Volatile because cancel and the reads of the flag and connection may run on different
	 * threads.
	 */
	private volatile boolean bCancelled = false;
	private volatile HttpURLConnection oConnection = null;
	private String sMethod = "GET";
	private long lDate = 0;
	private byte[] aRequestContent = null;
	private int iStatusCode = 0;
	private String sStatusMsg = null;
	private byte[] aRespondContent = null;
	private int iStatus = 0; // 0 opening, 1 done, 2 error
	/**
	 * Set to 1 by Update after it has handled the stub.
	 */
	private volatile int iNotified = 0;

	public JNIHttpStub(String url, JNIHttpListener listener, long date, int priority) {
		sURL = url;
		oListener = listener;
		lDate = date;
		iPriority = priority;
	}

	public String getURL() {
		return sURL;
	}

	public JNIHttpListener getListener() {
		return oListener;
	}

	public void setPriority(int priority) {
		iPriority = priority;
	}

	public void cancel() {
		bCancelled = true;
		// A local copy keeps a concurrent setConnection(null) between the check and the call from
		// causing a null dereference.
		HttpURLConnection conn = oConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public boolean IsCancelled() {
		return bCancelled;
	}

	public void setConnection(HttpURLConnection conn) {
		oConnection = conn;
	}

	public String getMethod() {
		return sMethod;
	}

	public void setMethod(String method) {
		sMethod = method;
	}

	public long getDate() {
		return lDate;
	}

	public void setDate(long date) {
		lDate = date;
	}

	public byte[] getRequestContent() {
		return aRequestContent;
	}

	public void setRequestContent(byte[] content) {
		aRequestContent = content;
	}

	public int getStatusCode() {
		return iStatusCode;
	}

	public void setStatusCode(int code) {
		iStatusCode = code;
	}

	public void setStatusMsg(String msg) {
		sStatusMsg = msg;
	}

	public byte[] getRespondContent() {
		return aRespondContent;
	}

	public void setRespondContent(byte[] content) {
		aRespondContent = content;
	}

	public String getRespondHeader(String name) {
		HttpURLConnection conn = oConnection;
		// Null until a connection is set.
		return (conn != null) ? conn.getHeaderField(name) : null;
	}

	public int getStatus() {
		return iStatus;
	}

	public void setStatus(int status) {
		iStatus = status;
	}

	public int getNotified() {
		return iNotified;
	}

	public void setNotified(int notified) {
		iNotified = notified;
	}
}
