/*
 * Receives a request's stub as it opens, finishes, fails or is cancelled.
 */
package com.zennobex.android.galaxy;

public interface JNIHttpListener {
	public int OnHttpOpen(JNIHttpStub stub);

	public int OnHttpDone(JNIHttpStub stub);

	public int OnHttpError(JNIHttpStub stub);

	public int OnHttpCancel(JNIHttpStub stub);
}
