package com.zennobex.android.galaxy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Starts HyperJGX in Robolectric as a device would: the orientation from the manifest, then the GL
// thread's part (surface created and changed, a frame after another) on a thread of its own, while
// the caller idles the main looper; after the test it exits the app. System.out, where the engine
// stand-in prints, is kept in log.
public class AppRunner extends ExternalResource {
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				synchronized (log) {
					log.write(b, off, len);
				}
			}

			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}
		}, true));
	}

	public ActivityController<HyperJGX> controller;
	public HyperJGX act;
	public volatile int width = 320, height = 480;
	private volatile boolean running = true;
	private int seen;
	public int begin;
	private final Thread gl = new Thread("frames") {
		public void run() {
			HyperView last = null;
			int w = 0, h = 0;
			while (running) {
				HyperView v = act.mGLView;
				if (v != last) v.onSurfaceCreated(null, null);
				if (v != last || w != width || h != height) v.onSurfaceChanged(null, w = width, h = height);
				last = v;
				v.onDrawFrame(null);
			}
		}
	};

	protected void before() throws Exception {
		synchronized (log) {
			begin = seen = log.size();
		}
		controller = Robolectric.buildActivity(HyperJGX.class).setup();
		act = controller.get();
		act.setRequestedOrientation(act.getPackageManager().getActivityInfo(act.getComponentName(), 0).screenOrientation);
		gl.start();
		waitFor("hyperjgx: init");
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	// idles the main looper until the output, after what was waited for last, holds text;
	// returns the rest of its line
	public String waitFor(String text) {
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; idle()) {
			String s;
			synchronized (log) {
				s = log.toString();
			}
			int i = s.indexOf(text, seen);
			if (i >= 0) {
				seen = i + text.length();
				return s.substring(seen, s.indexOf('\n', seen)).trim();
			}
		}
		fail("no '" + text + "' in the output");
		return null;
	}

	// what the output holds after what was waited for last
	public String since() {
		synchronized (log) {
			return log.toString().substring(seen);
		}
	}

	protected void after() {
		if (running) exit();
	}

	public void exit() {
		HyperJGX.exitApp();
		waitFor("hyperjgx: free");
		running = false;
		try {
			gl.join();
		} catch (InterruptedException e) {
		}
	}
}
