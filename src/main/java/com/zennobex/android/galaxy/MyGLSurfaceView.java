/*
 * Lets its renderer hear of the surface's end: surfaceDestroyed queues onSurfaceDestroyed, with a
 * null GL, onto the GL thread before the base class handles the destruction.
 */
package com.zennobex.android.galaxy;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceView extends GLSurfaceView {
	public interface Renderer extends GLSurfaceView.Renderer {
		public void onSurfaceDestroyed(GL10 gl);
	}

	private Renderer oRenderer = null;

	public MyGLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(Renderer renderer) {
		// Must be set before any surfaceDestroyed, which calls through it.
		oRenderer = renderer;
		super.setRenderer(renderer);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		queueEvent(new Runnable() {
			public void run() {
				oRenderer.onSurfaceDestroyed(null);
			}
		});
		super.surfaceDestroyed(holder);
	}
}
