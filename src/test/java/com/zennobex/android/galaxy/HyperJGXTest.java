/*
 * Drives the whole app through Robolectric under the AppRunner rule and checks both what reaches
 * the engine, read from the lines logged to standard output, and what the static HyperJGX calls do
 * to the activity: startup, input, pause and resume, blocking dialogs, progress, the line input
 * bar, ads, device services, the camera and picture picking. Calls that block on a dialog run on a
 * thread of their own through engine, and answer idles the main looper until that thread returns.
 */
package com.zennobex.android.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class HyperJGXTest {
	@Rule
	public final AppRunner app = new AppRunner();

	// runs call on a thread of its own, as the engine does, until it waits on its dialog
	static FutureTask<Object> engine(Callable<Object> call) {
		// Thread.State.WAITING is reached by an untimed wait; the loop gives up after 20 seconds,
		// and the last idle runs what the thread posted meanwhile.
		FutureTask<Object> task = new FutureTask<Object>(call);
		Thread t = new Thread(task);
		t.start();
		for (long end = System.currentTimeMillis() + 20000; t.getState() != Thread.State.WAITING && System.currentTimeMillis() < end;)
			AppRunner.idle();
		AppRunner.idle();
		return task;
	}

	static Object answer(FutureTask<Object> task) throws Exception {
		// Idling lets the main thread deliver the button's answer; get with a zero timeout then
		// throws TimeoutException if the task is still not done after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !task.isDone() && System.currentTimeMillis() < end;)
			AppRunner.idle();
		return task.get(0, TimeUnit.SECONDS);
	}

	static View find(View v, Class<?> type, String text) {
		// A text match casts the view to Button, so text may only be given when searching for
		// Button or a subclass; the search is depth-first over the children.
		if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}

	static void click(Dialog dialog, String text) {
		// Searches the whole window, so buttons outside the content view are found too.
		find(dialog.getWindow().getDecorView(), Button.class, text).performClick();
	}

	@Test
	public void startsRunsFramesAndExits() throws Exception {
		String out = AppRunner.log.toString().substring(app.begin);
		for (String p : new String[] { "IMEI=02:00:00:00:00:00", "DeviceID=35", "Identifier=com.zennobex.android.galaxy",
				"AppVersion=1.0", "TempPath=" + JNIFileLoader.tempDir.getPath(), "HasCamera=yes", "ChannelID=1000" })
			assertTrue(p, out.contains("hyperjgx: property " + p + "\n"));
		// The size is AppRunner's default width and height.
		assertTrue(out.contains("hyperjgx: init 320x480 orientation=1\n"));
		assertTrue(new File(JNIFileLoader.cacheDir, "v3430.dat").exists());
		assertTrue(new File(JNIFileLoader.cacheDir, "pre/cached.txt").exists());
		assertTrue(new File(JNIFileLoader.cacheDir, "31").isDirectory());
		// At start the ad view is gone and the line input bar, the first LinearLayout in the game
		// frame, is invisible.
		assertEquals(View.GONE, app.act.mAdMobView.getVisibility());
		assertEquals(View.INVISIBLE, find(app.act.mGameFrame, LinearLayout.class, null).getVisibility());
		app.exit();
		// The count after "free frames=" must be positive, so frames were drawn before exit.
		assertTrue(Integer.parseInt(AppRunner.log.toString().replaceAll("(?s).*hyperjgx: free frames=(\\d+).*", "$1")) > 0);
		assertTrue(app.act.isFinishing());
	}

	@Test
	public void handsInputToTheEngine() throws Exception {
		HyperView v = app.act.mGLView;
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// Down, move and up arrive as pen types 16, 18 and 17 with the coordinates unchanged.
		app.waitFor("hyperjgx: pen id=0 type=16 x=10 y=20");
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
		app.waitFor("hyperjgx: pen id=0 type=18 x=11 y=21");
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
		app.waitFor("hyperjgx: pen id=0 type=17 x=12 y=22");
		app.act.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
		// Key down, up and long press arrive as key types 0, 1 and 2.
		app.waitFor("hyperjgx: key type=0 value=-1");
		app.act.onKeyUp(KeyEvent.KEYCODE_SPACE, null);
		app.waitFor("hyperjgx: key type=1 value=-5");
		app.act.onKeyLongPress(KeyEvent.KEYCODE_BACK, null);
		app.waitFor("hyperjgx: key type=2 value=-7");
		HyperJGX.startAcc();
		app.act.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 10, 20, 30 }).build());
		// The test expects each reading divided by ten, with z's sign flipped.
		app.waitFor("hyperjgx: acc x=1.00 y=2.00 z=-3.00");
		HyperJGX.stopAcc();

		assertFalse(app.act.onKeyDown(KeyEvent.KEYCODE_A, null));
		HyperJGX.bShowDialog = true;
		// While bShowDialog is set this key must leave no line, so the next key line after the
		// long press is the right key's.
		app.act.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		HyperJGX.bShowDialog = false;
		app.act.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		assertEquals("-4", app.waitFor("hyperjgx: key type=0 value="));
		assertFalse(AppRunner.log.toString().contains("value=-3"));
	}

	@Test
	public void pauseReleasesDialogAndResumeMakesNewView() throws Exception {
		FutureTask<Object> alert = engine(() -> {
			HyperJGX.alert("wait");
			return "released";
		});
		HyperView old = app.act.mGLView;
		app.controller.pause();
		old.surfaceDestroyed(old.getHolder());
		app.waitFor("hyperjgx: pause");
		// Pausing answers the pending alert, so the engine thread returns.
		assertEquals("released", answer(alert));
		// The wake lock is let go on pause and held again after resume, which also builds a new
		// HyperView.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		app.controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNotSame(old, app.act.mGLView);
		app.waitFor("hyperjgx: resume");
	}

	@Test
	public void engineDialogsBlockUntilAnswered() throws Exception {
		FutureTask<Object> task = engine(() -> {
			HyperJGX.alert("Hello");
			return "done";
		});
		click(ShadowDialog.getLatestDialog(), "OK");
		assertEquals("done", answer(task));

		Callable<Object> prompt = () -> HyperJGX.prompt("Sure?");
		task = engine(prompt);
		click(ShadowDialog.getLatestDialog(), "OK");
		// prompt gives 1 for OK and 0 for both the back key and Cancel.
		assertEquals(1, answer(task));
		task = engine(prompt);
		ShadowDialog.getLatestDialog().onBackPressed();
		assertEquals(0, answer(task));
		task = engine(prompt);
		click(ShadowDialog.getLatestDialog(), "Cancel");
		assertEquals(0, answer(task));

		Callable<Object> text = () -> HyperJGX.getText("Name", 20, 0, "given");
		task = engine(text);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("given", ((EditText) d.findViewById(R.id.input_edit)).getText().toString());
		((EditText) d.findViewById(R.id.input_edit)).setText("typed");
		click(d, "OK");
		assertEquals("typed", answer(task));
		// The second call reuses Dialog d, so the same dialog is shown again; its Cancel returns
		// the default even though "typed" was accepted before.
		task = engine(text);
		((EditText) d.findViewById(R.id.input_edit)).setText("dropped");
		click(d, "Cancel");
		assertEquals("given", answer(task));

		Callable<Object> password = () -> HyperJGX.getPassword("Password", 8);
		task = engine(password);
		click(ShadowDialog.getLatestDialog(), "OK");
		// OK with nothing typed gives an empty string, Cancel gives null.
		assertEquals("", answer(task));
		task = engine(password);
		click(ShadowDialog.getLatestDialog(), "Cancel");
		assertNull(answer(task));
	}

	@Test
	public void showsProgressThenDismissesIt() {
		HyperJGX.showProgressDialog("Loading", 10);
		// No idle is needed: the dialog shows as soon as the call returns.
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Loading", shadowOf(d).getMessage().toString());
		assertEquals(10, d.getMax());
		HyperJGX.setProgressValue(4);
		assertEquals(4, d.getProgress());
		HyperJGX.dimissProgressDialog();
		assertFalse(d.isShowing());
	}

	@Test
	public void lineInputHandsButtonAndTextToTheEngine() {
		LinearLayout bar = (LinearLayout) find(app.act.mGameFrame, LinearLayout.class, null);
		EditText edit = (EditText) bar.getChildAt(0);
		// The bar holds the edit field, the confirm button and the button labelled with the last
		// argument.
		HyperJGX.startLineInput(1, "abc", "Go", "Back");
		AppRunner.idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("abc", edit.getText().toString());
		assertEquals("Back", ((Button) bar.getChildAt(2)).getText().toString());
		// The confirm button hides the bar and hands the engine code 1 with the text; the other
		// button gives code 0.
		bar.getChildAt(1).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		app.waitFor("hyperjgx: lineinput code=1 text=abc");
		HyperJGX.startLineInput(2, "xyz", "Go", "Back");
		AppRunner.idle();
		bar.getChildAt(2).performClick();
		app.waitFor("hyperjgx: lineinput code=0 text=xyz");
		// Stopping right after starting, before any idle, must leave the bar hidden.
		HyperJGX.startLineInput(1, "", "Go", "Back");
		HyperJGX.stopLineInput();
		AppRunner.idle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void showsAdsAtTopOrBottomAndHidesThem() {
		View ad = app.act.mAdMobView;
		// 1 puts the ad at the bottom, 0 at the top, both centred across.
		HyperJGX.showAd(1);
		AppRunner.idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
		HyperJGX.showAd(0);
		AppRunner.idle();
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) ad.getLayoutParams()).gravity);
		HyperJGX.hideAd();
		AppRunner.idle();
		assertEquals(View.GONE, ad.getVisibility());
		HyperJGX.setAdType(1);
		AppRunner.idle();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void deviceCalls() {
		HyperJGX.sendSMS("5550100", "hello");
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// shellExec starts an activity whose data is the given URL.
		HyperJGX.shellExec("http://www.example.com/");
		assertEquals("http://www.example.com/", shadowOf(app.act).getNextStartedActivity().getDataString());

		HyperJGX.setOrientation(1);
		AppRunner.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.act.getRequestedOrientation());
		HyperJGX.setOrientation(2);
		AppRunner.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.act.getRequestedOrientation());
		// The frames thread notices the new size on its next pass and calls onSurfaceChanged,
		// which logs it.
		app.width = 480;
		app.height = 320;
		app.waitFor("hyperjgx: size 480x320");

		LocationManager lm = (LocationManager) app.act.getSystemService(Context.LOCATION_SERVICE);
		String provider = lm.getAllProviders().get(0);
		HyperJGX.requestPositionInfo();
		Location loc = new Location(provider);
		loc.setLatitude(48.5);
		loc.setLongitude(9.25);
		shadowOf(lm).simulateLocation(loc);
		AppRunner.idle();
		// The fix lands in HyperJGX's static latitude and longitude fields once the looper has
		// run.
		assertEquals(48.5, HyperJGX.lfLatitude, 0);
		assertEquals(9.25, HyperJGX.lfLongitude, 0);
	}

	@Test
	public void takesPhotosWithTheCamera() throws Exception {
		final File photo = new File(JNIFileLoader.tempDir, "photo.jpg");
		Callable<Object> take = () -> HyperJGX.takePhoto(photo.getPath());
		// Two rounds check that a second photo works after the first; Capture returns 1 and writes
		// a non-empty file, and Cancel later returns 0.
		for (int i = 0; i < 2; i++) {
			photo.delete();
			FutureTask<Object> task = engine(take);
			click(ShadowDialog.getLatestDialog(), "Capture");
			assertEquals(1, answer(task));
			assertTrue(photo.length() > 0);
		}
		FutureTask<Object> task = engine(take);
		click(ShadowDialog.getLatestDialog(), "Cancel");
		assertEquals(0, answer(task));
	}

	@Test
	public void picksAPictureAsACopyInTheTempFolder() throws Exception {
		File dir = new File("/sdcard/DCIM/hyperjgx-test");
		dir.mkdirs();
		File pic = new File(dir, "pic.jpg");
		ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", pic);
		// The text file must be left out of the grid, whose items are path strings.
		new File(dir, "note.txt").createNewFile();
		try {
			FutureTask<Object> task = engine(() -> HyperJGX.openFile("Pick"));
			GridView grid = (GridView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageListView.class, null);
			int at = -1;
			for (int i = 0; i < grid.getCount(); i++) {
				assertFalse(grid.getItemAtPosition(i).toString().endsWith(".txt"));
				if (pic.getPath().equals(grid.getItemAtPosition(i))) at = i;
			}
			// Clicking the picture copies it into the temp folder under its own name and returns
			// the copy's path.
			grid.performItemClick(null, at, at);
			assertEquals(new File(JNIFileLoader.tempDir, "pic.jpg").getPath(), answer(task));
			assertTrue(new File(JNIFileLoader.tempDir, "pic.jpg").length() > 0);
			task = engine(() -> HyperJGX.openFile("Pick none"));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Answered through the negative button, openFile returns an empty string.
			assertEquals("", answer(task));
		} finally {
			for (File f : dir.listFiles()) f.delete();
			dir.delete();
		}
	}
}
