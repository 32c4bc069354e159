/*
 * Runs one worker thread that repeatedly takes the highest-priority stub from a shared request
 * vector, performs it over HttpURLConnection with up to three attempts, and posts the stub to a
 * shared result vector. AddNotifyList blocks the worker until another thread sets the stub's
 * notified flag or the worker is stopped, so the consumer of the result vector paces the worker. A
 * stub is posted once just before the request method is set and again when it completes or fails.
 * Start, Stop and cancel are called from other threads and act through iDone, oCurStub and the
 * live connection.
 */
package com.zennobex.android.galaxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class JNIHttpThread implements Runnable {
	private Vector<JNIHttpStub> vRequestList = null;
	private Vector<JNIHttpStub> vResultList = null;
	private Thread oThread = null;
	private HttpURLConnection oConnection = null;
	private JNIHttpStub oCurStub = null;

	private int iDone = 0; // 0 is in work, 1 is stoped

	public JNIHttpThread(Vector<JNIHttpStub> req, Vector<JNIHttpStub> ret) {
		vRequestList = req;
		vResultList = ret;
		oThread = new Thread(this);
	}

	/**
	 * Restarts the worker: a running thread is cancelled, stopped and joined first, and a fresh
	 * Thread is created because a thread that has already run cannot be started again.
	 */
	public void Start() {
		if (oThread.isAlive()) {
			this.cancel();
			this.Stop();
			try {
				oThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (oThread.getState() != Thread.State.NEW) {
			oThread = new Thread(this);
		}
		iDone = 0;
		oThread.start();
	}

	public void Stop() {
		// The loop only checks this flag between requests; disconnecting the connection is what
		// interrupts a request that is still in progress.
		iDone = 1;
		if (oConnection != null) {
			oConnection.disconnect();
		}
	}

	public void cancel() {
		if (oCurStub != null) {
			// 先回调 ui 取消，再执行 cancel
			if (oCurStub.getListener() != null) {
				oCurStub.getListener().OnHttpCancel(oCurStub);
			}
			oCurStub.cancel();
		}
	}

	@Override
	public void run() {
		try {
			while (1 != iDone) {
				synchronized (vRequestList) {
					// Selection uses a strict greater-than, so on equal priorities the earliest
					// stub wins, and a stub with priority -1 or lower is never picked.
					int curp = -1;
					int curid = -1;
					oCurStub = null;
					int n = vRequestList.size();
					for (int i = 0; i < n; i++) {
						JNIHttpStub stub = vRequestList.elementAt(i);
						if (stub.iPriority > curp) {
							curp = stub.iPriority;
							oCurStub = stub;
							curid = i;
						}
					}
					if (oCurStub != null) {
						vRequestList.removeElementAt(curid);
					}
				}
				try {
					if (oCurStub != null) {
						// 如果请求失败则重试
						int cnt = 0;
						int ret = 0;
						do {
							ret = DoRequest(oCurStub);
							cnt++;
							// The 200 ms pause follows every attempt, including a successful one.
							Thread.sleep(200);
						} while (ret == 1 && cnt < 3);
						if (ret == 1) {
							oCurStub.setStatus(2);
							AddNotifyList(oCurStub);
						}
					}
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int DoRequest(JNIHttpStub stub) {
		OutputStream os = null;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		int ret = 0;
		try {
			// 获取 url
			String url= stub.getURL();
			// 替换为路径代理
			if(JNIHttpHub.sPathProxy != null && JNIHttpHub.sPathProxy.length() > 0) {
				int i = url.indexOf("/", 7);
				if (i < 0) i = url.length();
				int urli = url.indexOf("handmo.com");
				// Rewrites the URL only when the domain string is found inside the host part; the
				// path from i is kept and placed after the path proxy.
				if(urli > 0 && urli < i) {
					urli = url.indexOf(".", 7);
					if(urli >= 0) {
						url = "http://" + JNIHttpHub.sPathProxy
								+ url.substring(i);
					}
				}
			}

			String host = "";
			// 查找主机名
			int i = url.indexOf("/", 7);
			if (i < 0) {
				i = url.length();
			}
			// The host is taken after any path-proxy rewrite but before the general proxy
			// substitution below, so the dot check tests the path proxy or the original host, not
			// sProxy.
			host = url.substring(7, i);
			// 检查代理请求
			String sProxy = JNIHttpHub.getProxy();
			if(sProxy != null && sProxy.length() > 0) {
				url = "http://" + sProxy + url.substring(i);
			}

			// A host without a dot, and each cancellation check below, takes the catch path with
			// ret 0, so the stub is marked failed and reported.
			if (host.indexOf(".") < 0) {
				throw new Exception("Error of host!");
			}

			if (stub.IsCancelled()) {
				throw new Exception("User cancel!");
			}

			oConnection = (HttpURLConnection) new URL(url).openConnection();
			// The stub holds the live connection until the finally block clears it.
			stub.setConnection(oConnection);
			oConnection.setDoInput(true);
			oConnection.setDoOutput(true);
			oConnection.setUseCaches(false);
			oConnection.setRequestProperty("Content-type", "application/octet-stream");
			oConnection.setRequestProperty("Cache-Control", "no-cache");
			oConnection.setRequestProperty("Pragma", "no-cache");

			AddNotifyList(stub);

			oConnection.setRequestMethod(stub.getMethod());

			// A date of 0 or less sends no conditional header.
			if (stub.getDate() > 0) {
				// 去掉 Date.toString() 中的时区: "Tue Aug 06 06:11:31 GMT 2013" -> "Tue Aug 06 06:11:31 2013"
				String datetxt = (new Date(stub.getDate())).toString();
				datetxt = datetxt.substring(0, 20) + datetxt.substring(24);
				oConnection.setRequestProperty("If-Modified-Since", datetxt);
			}

			if (stub.IsCancelled()) {
				throw new Exception("User cancel!");
			}

			oConnection.connect();

			// 发送包体
			if (stub.getRequestContent() != null && stub.getRequestContent().length > 0) {
				os = oConnection.getOutputStream();
				os.write(stub.getRequestContent());
				os.close();
				os = null;
			}

			// 获取反馈头
			int status = oConnection.getResponseCode();
			stub.setStatusCode(status);
			stub.setStatusMsg(oConnection.getResponseMessage());
			String ctype = oConnection.getContentType();
			String cEncoding = oConnection.getContentEncoding();

			// Any status of 300 or above, including 304, clears the content but still falls
			// through to mark the stub done (1).
			if (status >= 300) {
				// 错误了
				stub.setRespondContent(null);
			} else {
				// 保存反馈包
				if (ctype != null) {
					ctype = ctype.toLowerCase();
					// "wmlc" must be tested before "wml", which it contains. A wmlc type always
					// triggers a retry; a plain wml type does so only while the shared wmlCount is
					// still 0.
					if (ctype.indexOf("wmlc") >= 0) {
						// 可能是 CMCC-WAP 网关页面, 重试
						JNIHttpHub.wmlCount++;
						ret = 1;
						throw new Exception("CMCC-WAP?");
					} else if (ctype.indexOf("wml") >= 0) {
						if (JNIHttpHub.wmlCount == 0) {
							// 仅第一次视为 CMCC-WAP 网关页面, 重试
							JNIHttpHub.wmlCount++;
							ret = 1;
							throw new Exception("CMCC-WAP?");
						}
					}
				}

				if (stub.IsCancelled()) {
					throw new Exception("User cancel!");
				}

				// 开始接收
				is = oConnection.getInputStream();
				byte[] b = new byte[512];
				int n;
				bos = new ByteArrayOutputStream();
				while (true) {
					n = is.read(b);
					if (n == -1) {
						break;
					}
					if (stub.IsCancelled()) {
						throw new Exception("User cancel!");
					}
					bos.write(b, 0, n);
				}
				if (!"gzip".equals(cEncoding)) {
					stub.setRespondContent(bos.toByteArray());
				}
				bos.close();
				bos = null;

				stub.setDate(oConnection.getDate());
			}

			// A stub already marked failed (2) keeps that status; every other stub becomes 1.
			if (stub.getStatus() != 2) {
				stub.setStatus(1);
			}
			AddNotifyList(stub);
		} catch (Exception e) {
			// ret 为 1 时由调用方重试, 不报告错误
			if (ret == 0) {
				e.printStackTrace();
				try {
					stub.setStatus(2);
					AddNotifyList(stub);
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		} finally {
			try {
				stub.setConnection(null);
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
				if (bos != null) {
					bos.close();
				}
				// Clearing the field stops a later Stop from disconnecting a connection that has
				// already finished.
				oConnection = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (oConnection != null) {
			oConnection = null;
		}

		return ret;
	}

	/**
	 * Does nothing once stopped. Otherwise it resets the flag, queues the stub and polls every 100
	 * ms until a consumer sets notified to a non-zero value or iDone becomes non-zero.
	 */
	private void AddNotifyList(JNIHttpStub stub) throws InterruptedException {
		if (1 != iDone) {
			stub.setNotified(0);

			synchronized (vResultList) {
				vResultList.addElement(stub);
			}

			while (stub.getNotified() == 0 && iDone == 0) {
				Thread.sleep(100);
			}
		}
	}

	public int isBusy() {
		// oCurStub is reset at the start of every pass, so this reports 1 only while a picked stub
		// is being processed.
		return oCurStub != null ? 1 : 0;
	}

	public String getInfo() {
		return oCurStub != null ? oCurStub.getURL() : "Free";
	}

}
