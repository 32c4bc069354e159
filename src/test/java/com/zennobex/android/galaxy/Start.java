package com.zennobex.android.galaxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The launcher, not a test: runs the app for a few seconds, then exits it.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Rule
	public final AppRunner app = new AppRunner();

	@Test
	public void run() {
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
			AppRunner.idle();
		}
	}
}
