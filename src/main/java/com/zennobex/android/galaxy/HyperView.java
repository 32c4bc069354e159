/*
 * Renders the app on a GL surface and feeds it input. Touch and key events arrive on the UI thread
 * and are queued in a locked linked list whose nodes are recycled through a free list. onDrawFrame
 * drains that queue into HyperApp, then updates and draws, and sleeps to hold a steady frame
 * length. Surface changes trigger HyperApp's init or resize, while rotation and back requests are
 * flags checked on the next frame.
 */
package com.zennobex.android.galaxy;

import android.content.Context;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HyperView extends MyGLSurfaceView implements MyGLSurfaceView.Renderer {
	private float fAccX = 0.0f;
	private float fAccY = 0.0f;
	private float fAccZ = 0.0f;
	private boolean bRecvAccEvent = false;
	private boolean bAppBack = false;
	private boolean bWaitingRotateDone = false;
	/**
	 * mTimer holds the end time of the previous frame. mSleep is the target frame length in ms,
	 * 1000/30 = 33 by integer division.
	 */
	private long mTimer = 0L;
	private long mNeedSleep = 0L;
	private int mSleep = 1000/30;

	public HyperView(Context context) {
		super(context);
		setRenderer(this);
		this.setFocusable(true);
	}

	/**
	 * Queue node for one key or pen event. iEvent decides which fields matter, and oNext links the
	 * node either into the pending queue or into the free list.
	 */
	public class KeyStub {
		public static final int KEYDOWN = 0;
		public static final int KEYUP = 1;
		public static final int KEYREPEAT = 2;
		public static final int PENDOWN = 16;
		public static final int PENUP = 17;
		public static final int PENMOVE = 18;
		public static final int ACC = 32;
		public int iKey = 0;
		public int iEvent = -1;
		public int id = 0;
		public int x = 0;
		public int y = 0;
		public int size = 0;
		public KeyStub oNext = null;
	}
	/**
	 * Pending events form a singly linked FIFO from first to last, and consumed nodes move to the
	 * free list for reuse. All three lists are guarded by oKeyStubLock.
	 */
	private KeyStub oKeyStubFirst = null;
	private KeyStub oKeyStubLast = null;
	private KeyStub oKeyStubFree = null;
	private final Object oKeyStubLock = new Object();

	/**
	 * Takes a node from the free list, allocating one only when the list is empty, and appends it
	 * at the tail.
	 */
	public void AddKeyEvent(int event, int key) {
		synchronized (oKeyStubLock) {
			if (oKeyStubFree == null)
				oKeyStubFree = new KeyStub();
			KeyStub msg = oKeyStubFree;
			oKeyStubFree = oKeyStubFree.oNext;
			msg.iEvent = event;
			msg.iKey = key;
			msg.oNext = null;
			if (oKeyStubLast != null)
				oKeyStubLast.oNext = msg;
			oKeyStubLast = msg;
			if (oKeyStubFirst == null)
				oKeyStubFirst = msg;
		}
	}

	public void AddPenEvent(int id, int event, int x, int y, int size) {
		// Consecutive moves of the same pointer collapse into the queued tail node. For example,
		// five moves between frames reach native code as one move with the last position. Moves of
		// different pointers that alternate are each kept.
		if (event == KeyStub.PENMOVE) {
			synchronized (oKeyStubLock) {
				if (oKeyStubLast != null && oKeyStubLast.iEvent == KeyStub.PENMOVE && oKeyStubLast.id == id) {
					oKeyStubLast.id = id;
					oKeyStubLast.x = x;
					oKeyStubLast.y = y;
					oKeyStubLast.size = size;
					return;
				}
			}
		}
		synchronized (oKeyStubLock) {
			if (oKeyStubFree == null)
				oKeyStubFree = new KeyStub();
			KeyStub msg = oKeyStubFree;
			oKeyStubFree = oKeyStubFree.oNext;
			msg.iEvent = event;
			msg.id = id;
			msg.x = x;
			msg.y = y;
			msg.size = size;
			msg.oNext = null;
			if (oKeyStubLast != null)
				oKeyStubLast.oNext = msg;
			oKeyStubLast = msg;
			if (oKeyStubFirst == null)
				oKeyStubFirst = msg;
		}
	}

	/**
	 * Only the latest reading is kept, and bRecvAccEvent makes DispatchEvent send it at most once
	 * per frame.
	 */
	public void OnAccEvent(float x, float y, float z) {
		fAccX = x;
		fAccY = y;
		fAccZ = z;
		bRecvAccEvent = true;
	}

	public void DispatchEvent() {
		if (bRecvAccEvent) {
			bRecvAccEvent = false;
			// Each axis is divided by 10, and z is also negated.
			HyperApp.onAccEvent(fAccX / 10.0, fAccY / 10.0, -fAccZ / 10.0);
		}
		// The lock is held while native handlers run, so input threads wait until the queue is
		// drained. Afterwards the drained nodes are linked onto the free list and the queue is
		// emptied.
		synchronized (oKeyStubLock) {
			for (KeyStub key = oKeyStubFirst; key != null; key = key.oNext) {
				switch (key.iEvent) {
				case KeyStub.KEYDOWN:
				case KeyStub.KEYUP:
				case KeyStub.KEYREPEAT:
					HyperApp.onKeyEvent(key.iEvent, key.iKey);
					break;
				case KeyStub.PENDOWN:
				case KeyStub.PENUP:
				case KeyStub.PENMOVE:
					HyperApp.onPenEvent(key.id, key.iEvent, key.x, key.y, key.size);
					break;
				}
			}
			if (oKeyStubFree != null)
				oKeyStubFree.oNext = oKeyStubFirst;
			else
				oKeyStubFree = oKeyStubFirst;
			oKeyStubFirst = oKeyStubLast = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Move events carry every active pointer, so each one is queued under its own id.
		if (MotionEvent.ACTION_MOVE == event.getAction()) {
			int np = event.getPointerCount();
			for (int ip = 0; ip < np; ip++)
				AddPenEvent(event.getPointerId(ip), KeyStub.PENMOVE,
						(int) event.getX(ip), (int) event.getY(ip), (int) event.getSize(ip));
			return true;
		}else {
			// Other actions are matched on the raw action value, whose pointer-index bits select
			// the pointer. ACTION_DOWN, POINTER_DOWN and UP use pointer 0, and the _2_ and _3_
			// constants use pointers 1 and 2.
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					AddPenEvent(event.getPointerId(0), KeyStub.PENDOWN, (int)event.getX(), (int)event.getY(), (int)event.getSize());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
					AddPenEvent(event.getPointerId(0), KeyStub.PENUP, (int)event.getX(), (int)event.getY(), (int)event.getSize());
					break;
				case MotionEvent.ACTION_POINTER_2_DOWN:
					AddPenEvent(event.getPointerId(1), KeyStub.PENDOWN, (int)event.getX(1), (int)event.getY(1), (int)event.getSize(1));
					break;
				case MotionEvent.ACTION_POINTER_2_UP:
					AddPenEvent(event.getPointerId(1), KeyStub.PENUP, (int)event.getX(1), (int)event.getY(1), (int)event.getSize(1));
					break;
				case MotionEvent.ACTION_POINTER_3_DOWN:
					AddPenEvent(event.getPointerId(2), KeyStub.PENDOWN, (int)event.getX(2), (int)event.getY(2), (int)event.getSize(2));
					break;
				case MotionEvent.ACTION_POINTER_3_UP:
					AddPenEvent(event.getPointerId(2), KeyStub.PENUP, (int)event.getX(2), (int)event.getY(2), (int)event.getSize(2));
					break;
				default:
					break;
			}
		}
		return true;
	}

	public void onOrientationChanged() {
		bWaitingRotateDone = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// A pending back request first flushes queued input, then replaces this frame's update and
		// draw with nativeAppBack.
		if (bAppBack) {
			DispatchEvent();
			bAppBack = false;
			HyperApp.nativeAppBack();
		} else {
			// While a rotation is pending, input stays queued and the app is not updated, but the
			// last state is still drawn.
			if (!bWaitingRotateDone) {
				DispatchEvent();
				HyperApp.update();
			}
			HyperApp.draw();
		}
		// Sleeps off what remains of the frame budget. With mSleep 33, a previous frame end of
		// 1000 and now 1020, it sleeps 13 ms; a frame longer than the budget does not sleep.
		mNeedSleep = mSleep + mTimer - System.currentTimeMillis();
		if (0 < mNeedSleep) {
			try {
				Thread.sleep(mNeedSleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mTimer = System.currentTimeMillis();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Runs the first full init or, on later calls, a resize, then resumes. Clearing the
		// rotation flag lets onDrawFrame update again.
		HyperApp.initApp(width, height);
		HyperApp.onResume();
		bWaitingRotateDone = false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mTimer = System.currentTimeMillis();
	}
	
	@Override
	public void onSurfaceDestroyed(GL10 gl) {
		HyperApp.onPause();
	}
	
	public void appBack(){
		bAppBack = true;
	}

	public void setUpdateSpeed(int time) {
		// Negative values become 0, which turns off the sleep in onDrawFrame.
		mSleep = Math.max(0, time);
	}
}
