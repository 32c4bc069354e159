/*
 * Exercises the app's network layer (file loader, HTTP hub, data channel, install registration)
 * against a local StubServer under Robolectric, with the AppRunner rule supplying the app. A load
 * is started with JNIFileLoader.loadFile and its outcome is read back through app.waitFor on the
 * "cobj=N" line that the engine logs. Before each test the server starts on port 8082 with a
 * one-second max-age, serving a www folder beside the cache dir, and it is stopped afterwards.
 * Tests that change static state (batch masks, host table, dktPath, proxy properties, file name
 * map) restore it in finally blocks.
 */
package com.zennobex.android.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.FileNameMap;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	/**
	 * Must match the port passed to StubServer in start.
	 */
	static final String H = "http://127.0.0.1:8082/";
	@Rule
	public final AppRunner app = new AppRunner();
	private StubServer server;
	private File www;
	/**
	 * Current time truncated to whole seconds, minus 100 s, so it compares exactly against the
	 * server's second-precision If-Modified-Since check; e.g. 5,123,456 ms becomes 5,123,000 and
	 * then 5,023,000.
	 */
	private final long old = System.currentTimeMillis() / 1000 * 1000 - 100000;

	@Before
	public void start() throws Exception {
		// Uses JNIFileLoader.cacheDir, so it must already be set; the AppRunner rule wraps @Before
		// methods.
		www = new File(JNIFileLoader.cacheDir.getParentFile(), "www");
		new File(www, "b").mkdirs();
		// A max-age of 1 second makes cached copies stale quickly, which is why the cache test
		// sleeps 1100 ms before expecting revalidation.
		server = new StubServer(8082, www, 1);
		write("a.txt", "hello", old);
	}

	@After
	public void exit() throws Exception {
		// Null when a test has already stopped the server itself.
		if (server != null) server.stop();
	}

	void write(String name, String text, long modified) throws Exception {
		File f = new File(www, name);
		Files.write(f.toPath(), text.getBytes());
		// The modification time is set explicitly so Last-Modified is controlled: new content with
		// an unchanged time still draws a 304.
		f.setLastModified(modified);
	}

	// what reached the engine for the load: "bytes=N type=T" when done, "" on error;
	// the copy is cached just after the engine has it
	String load(String url, int cobj) throws Exception {
		JNIFileLoader.loadFile(url, 0, 0, true, JNIFileLoader.PRIORITY_RES, cobj);
		String got = app.waitFor("cobj=" + cobj);
		Thread.sleep(100);
		return got;
	}

	@Test
	public void loadsOverHttpThroughTheCache() throws Exception {
		// First fetch stores the 5-byte copy; the content is then changed without changing its
		// time.
		assertEquals("bytes=5 type=text/plain", load(H + "a.txt", 1));
		write("a.txt", "hello world", old);
		// Still within max-age, so the cached 5 bytes come back without asking the server.
		assertEquals("bytes=5 type=text/plain", load(H + "a.txt", 2));
		Thread.sleep(1100);
		// Past max-age the loader revalidates; the unchanged time gives a 304, so the old copy
		// stays.
		assertEquals("bytes=5 type=text/plain", load(H + "a.txt", 3));
		write("a.txt", "hello world", old + 200000);
		Thread.sleep(1100);
		// The file time moved 200 s later, so revalidation now gets 200 and the 11-byte body.
		assertEquals("bytes=11 type=text/plain", load(H + "a.txt", 4));
		assertEquals("", load(H + "none.txt", 5));
		server.stop();
		server = null;
		Thread.sleep(1100);
		// With the server gone, the stale cached copy is still delivered; an uncached URL then
		// yields "".
		assertEquals("bytes=11 type=text/plain", load(H + "a.txt", 6));
		assertEquals("", load(H + "gone.txt", 7));
	}

	@Test
	public void loadsLocalFilesAndResources() throws Exception {
		// The query is ignored for file URLs, and local loads report no content type.
		assertEquals("bytes=5 type=(null)", load("file://" + www.getPath() + "/a.txt?x=1", 1));
		assertEquals("", load("file://" + www.getPath() + "/none.txt", 2));
		int size = HyperApp.class.getResourceAsStream("/com/res/config.xml").readAllBytes().length;
		assertEquals("bytes=" + size + " type=(null)", load("res://config.xml", 3));
		assertEquals("bytes=" + size + " type=(null)", load("dkt://config.xml", 4));
		assertEquals("", load("res://none.xml", 5));
	}

	@Test
	public void readsConfigHostsDktPathAndFirstRunCookies() throws Exception {
		new File(JNIFileLoader.cacheDir, "v3430.dat").delete();
		// readConfig is private, so it is called by reflection with a null receiver, as a static
		// method.
		Method read = HyperApp.class.getDeclaredMethod("readConfig", String.class);
		read.setAccessible(true);
		read.invoke(null, "/testconfig.xml");
		try {
			app.waitFor("hyperjgx: property ChannelID=7");
			app.waitFor("hyperjgx: property dktpath=" + H + "dkt/");
			assertEquals("en", ((JNIDomain) JNIDomain.createDomain("cfg.example")).getCookie("lang"));
			// content.example only reaches the stub because the config's host table maps it there.
			assertEquals("bytes=5 type=text/plain", load("http://content.example/a.txt", 1));
			new File(www, "dkt").mkdir();
			write("dkt/d.txt", "dkt", old);
			assertEquals("bytes=3 type=text/plain", load("dkt://d.txt", 2));
			write("dkt/e.txt", "dkt e", old);
			// A batch mask on the dkt prefix sends the load through POST /batch, with the same
			// result.
			JNIFileLoader.setHttpBatch(H + "dkt/", H + "batch");
			assertEquals("bytes=5 type=text/plain", load("dkt://e.txt", 3));
		} finally {
			// Undo every static the config and test set, including the b/ mask from the batch
			// test.
			JNIFileLoader.setHttpBatch(H + "dkt/", null);
			JNIHttpHub.htHostTable.clear();
			JNIFileLoader.dktPath = null;
			JNIFileLoader.setHttpBatch(H + "b/", null);
		}
	}

	@Test
	public void batchesLoadsUnderAMaskInOnePost() throws Exception {
		write("b/one.txt", "one", old);
		write("b/three.txt", "three", old);
		JNIFileLoader.setHttpBatch(H + "b/", H + "batch");
		try {
			// The three loads under the mask are collected into one POST, which the server
			// announces as "batch of 3"; the missing file gets a 404 entry and so an empty result.
			JNIFileLoader.loadFile(H + "b/one.txt", 0, 0, true, 0, 1);
			JNIFileLoader.loadFile(H + "b/three.txt", 0, 0, true, 0, 2);
			JNIFileLoader.loadFile(H + "b/none.txt", 0, 0, true, 0, 3);
			app.waitFor("server: batch of 3");
			assertEquals("bytes=3 type=text/plain", app.waitFor("cobj=1"));
			assertEquals("bytes=5 type=text/plain", app.waitFor("cobj=2"));
			assertEquals("", app.waitFor("cobj=3"));
			// Comes from the cache filled by the batch answer.
			assertEquals("bytes=5 type=text/plain", load(H + "b/three.txt", 4));
		} finally {
			JNIFileLoader.setHttpBatch(H + "b/", null);
		}
	}

	@Test
	public void cacheMasksClearJustTheNamedFilesAndKeepCookies() throws Exception {
		write("y.dat", "y", old);
		write("z.txt", "z", old);
		load(H + "a.txt", 1);
		load(H + "y.dat", 2);
		load(H + "z.txt", 3);
		((JNIDomain) JNIDomain.createDomain("keep.example")).setCookie("k", "v", 0, false);
		// Prefix mask: only a.txt goes, y.dat stays; the next call uses a suffix mask.
		JNIFileLoader.freeCache(H + "a*");
		assertNull(JNIFileLoader.getCacheFile(H + "a.txt"));
		assertNotNull(JNIFileLoader.getCacheFile(H + "y.dat"));
		JNIFileLoader.freeCache("*.dat");
		assertNull(JNIFileLoader.getCacheFile(H + "y.dat"));
		JNIFileLoader.clearSystemCache(H + "z.txt");
		assertNull(JNIFileLoader.getCacheFile(H + "z.txt"));
		load(H + "a.txt", 4);
		// Clearing the whole cache must not drop cookies, which the next check confirms.
		JNIFileLoader.clearCache();
		assertNull(JNIFileLoader.getCacheFile(H + "a.txt"));
		assertEquals("v", new JNIDomain("keep.example").getCookie("k"));
		load(H + "a.txt", 5);
		assertNotNull(JNIFileLoader.getCacheFile(H + "a.txt"));

		// An app cache is a separate store, so a.txt is not visible until loaded into it; closing
		// it returns to the main cache where the earlier copy remains.
		JNIFileLoader.setAppCache("game1");
		assertNull(JNIFileLoader.getCacheFile(H + "a.txt"));
		load(H + "a.txt", 6);
		assertNotNull(JNIFileLoader.getCacheFile(H + "a.txt"));
		JNIFileLoader.clearAppCache(H + "a.txt");
		assertNull(JNIFileLoader.getCacheFile(H + "a.txt"));
		JNIFileLoader.closeAppCache();
		assertNotNull(JNIFileLoader.getCacheFile(H + "a.txt"));

		// getDateString must produce the zone-less format that StubServer.notModified parses.
		assertEquals(new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).format(new Date(old)),
				JNIFileLoader.getDateString(new Date(old)));
		File pre = new File(JNIFileLoader.cacheDir, "pre/cached.txt");
		assertFalse(pre.exists());
		JNIFileLoader.extractCacheFile();
		assertTrue(pre.exists());
		// Reset right after queuing an uncached load drops it, so no cobj=7 result appears within
		// 500 ms.
		JNIFileLoader.loadFile(H + "a.txt?reset", JNIFileLoader.NO_CACHE, 0, true, 0, 7);
		JNIFileLoader.reset();
		Thread.sleep(500);
		assertFalse(app.since().contains("cobj=7"));
	}

	@Test
	public void requestsTellTheListenerOnTheFrameThread() throws Exception {
		// Synchronized because the listener is called from threads other than the test thread.
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		JNIHttpListener listener = new JNIHttpListener() {
			public int OnHttpOpen(JNIHttpStub stub) {
				// The thread name is recorded so the asserts can check callbacks run on the
				// "frames" thread.
				heard.add(Thread.currentThread().getName() + " open " + stub.getURL());
				if (stub.getURL().endsWith(".jsp")) {
					// The .jsp request becomes a POST with body a=1, which the server prints as
					// "register a=1".
					stub.setMethod("POST");
					stub.setRequestContent("a=1".getBytes());
				}
				// Cancelling in OnHttpOpen means that request gets no done entry.
				if (stub.getURL().endsWith("?cancel")) stub.cancel();
				return 0;
			}

			public int OnHttpDone(JNIHttpStub stub) {
				byte[] b = stub.getRespondContent();
				heard.add("done " + stub.getURL() + " " + stub.getStatusCode() + " " + (b == null ? "" : new String(b)));
				return 0;
			}

			public int OnHttpError(JNIHttpStub stub) {
				heard.add("error " + stub.getURL());
				return 0;
			}

			public int OnHttpCancel(JNIHttpStub stub) {
				return 0;
			}
		};
		// content.example is mapped through the host table, other hosts through the path proxy and
		// the JVM proxy properties, all ending at the stub.
		JNIHttpHub.htHostTable.put("content.example", "127.0.0.1:8082");
		JNIHttpHub.sPathProxy = "127.0.0.1:8082";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8082");
		write("gw.wmlc", "<wml/>", old);
		final FileNameMap types = URLConnection.getFileNameMap();
		// With this content type the gw.wmlc request ends in OnHttpError.
		URLConnection.setFileNameMap(name -> name.endsWith(".wmlc") ? "application/vnd.wap.wmlc" : types.getContentTypeFor(name));
		try {
			JNIHttpHub.request(H + "a.txt", listener, 0, true, 0);
			// The current time as the since value makes the server answer 304 with an empty body.
			JNIHttpHub.request(H + "a.txt?new", listener, System.currentTimeMillis(), true, 0);
			JNIHttpHub.request("http://content.example/a.txt?host", listener, 0, true, 0);
			JNIHttpHub.request(H + "ogame/login.jsp", listener, 0, true, 0);
			JNIHttpHub.request("http://www.handmo.com/a.txt?path", listener, 0, true, 0);
			JNIHttpHub.request("http://far.example/a.txt?proxy", listener, 0, true, 0);
			JNIHttpHub.request("http://nodot/a.txt", listener, 0, true, 0);
			JNIHttpHub.request(H + "a.txt?cancel", listener, 0, true, 0);
			JNIHttpHub.request(H + "gw.wmlc", listener, 0, true, 0);
			app.waitFor("server: register a=1");
			// Waits up to 20 s for 18 entries, then 500 ms more so any extra callback shows in the
			// count check.
			for (long end = System.currentTimeMillis() + 20000; heard.size() < 18 && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			Thread.sleep(500);
		} finally {
			JNIHttpHub.htHostTable.clear();
			JNIHttpHub.sPathProxy = null;
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			URLConnection.setFileNameMap(types);
		}
		assertTrue(heard.contains("frames open " + H + "a.txt"));
		assertTrue(heard.contains("done " + H + "a.txt 200 hello"));
		assertTrue(heard.contains("done " + H + "a.txt?new 304 "));
		assertTrue(heard.contains("done " + H + "a.txt?host 200 hello"));
		assertTrue(heard.contains("done " + H + "ogame/login.jsp 200 "));
		assertTrue(heard.contains("done http://www.handmo.com/a.txt?path 200 hello"));
		assertTrue(heard.contains("done http://far.example/a.txt?proxy 200 hello"));
		assertTrue(heard.contains("error http://nodot/a.txt"));
		assertTrue(heard.contains("frames open " + H + "a.txt?cancel"));
		assertTrue(heard.contains("error " + H + "gw.wmlc"));
		assertEquals(heard.toString(), 18, heard.size());

		Vector<JNIHttpStub> todo = new Vector<JNIHttpStub>(), done = new Vector<JNIHttpStub>();
		JNIHttpThread worker = new JNIHttpThread(todo, done);
		worker.Start();
		worker.Stop();
		Thread.sleep(500);
		worker.Start();
		todo.add(new JNIHttpStub(H + "a.txt", listener, 0, 0));
		for (long end = System.currentTimeMillis() + 5000; done.isEmpty() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		worker.Stop();
		assertFalse(done.isEmpty());
	}

	@Test
	public void channelConnectsSendsAndReceives() throws Exception {
		// Port 0 picks a free loopback port, with a backlog of one.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		JNIDataChannel channel = (JNIDataChannel) JNIDataChannel.create(7);
		channel.connect("127.0.0.1:" + ss.getLocalPort());
		Socket s = ss.accept();
		s.setSoTimeout(10000);
		app.waitFor("hyperjgx: state cobj=7 state=1");
		channel.send("ping".getBytes());
		byte[] b = new byte[4];
		new DataInputStream(s.getInputStream()).readFully(b);
		assertEquals("ping", new String(b));
		// A 100,000-byte send must arrive in full.
		channel.send(new byte[100000]);
		new DataInputStream(s.getInputStream()).readFully(new byte[100000]);
		s.getOutputStream().write(new byte[6]);
		app.waitFor("hyperjgx: recv cobj=7 bytes=6");
		JNIDataChannel peer = (JNIDataChannel) JNIDataChannel.create(9);
		peer.connect("127.0.0.1:" + ss.getLocalPort());
		// Accepting and at once closing makes the channel report state -1.
		ss.accept().close();
		app.waitFor("hyperjgx: state cobj=9 state=-1");
		peer.close();
		((JNIDataChannel) JNIDataChannel.create(10)).connect("127.0.0.1:port");
		app.waitFor("hyperjgx: state cobj=10 state=-1");
		channel.close();
		s.close();
		ss.close();
		((JNIDataChannel) JNIDataChannel.create(8)).connect("127.0.0.1:" + ss.getLocalPort());
		app.waitFor("hyperjgx: state cobj=8 state=-1");
	}

	@Test
	public void registersTheInstall() throws Exception {
		// Launching the app must start RegisterService first.
		assertEquals(RegisterService.class.getName(), shadowOf(app.act).getNextStartedService().getComponent().getClassName());
		RegisterService service = Robolectric.buildService(RegisterService.class).create().get();
		String form = app.waitFor("server: register ");
		for (String field : new String[] { "first=1", "imei=02:00:00:00:00:00", "appID=com.zennobex.android.galaxy", "channelID=1000" })
			assertTrue(form, form.contains(field));
		// registered.dat appears once registration has succeeded; the loop polls up to 5 s for it.
		File done = new File(service.getFilesDir(), "registered.dat");
		for (long end = System.currentTimeMillis() + 5000; !done.exists() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertTrue(done.exists());
	}
}
