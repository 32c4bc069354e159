/*
 * Shows the camera preview on its surface and takes pictures from it. The camera opens on attach
 * to a window, previews once the surface exists, and SaveDone stops and releases it when the
 * surface goes; takePhoto needs it open in between.
 */
package com.zennobex.android.galaxy;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private Camera oCamera = null;

	public CameraView(Context context) {
		super(context);
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// the dialog is kept between photos: the camera opens each time it shows
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skips opening while a camera is still held; SaveDone's null lets the next attach open
		// again.
		if (oCamera == null) {
			oCamera = Camera.open();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			oCamera.setPreviewDisplay(holder);
			oCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		SaveDone();
	}

	public void takePhoto(PictureCallback callback) {
		oCamera.takePicture(null, null, callback);
	}

	public void SaveDone() {
		if (oCamera != null) {
			oCamera.stopPreview();
			oCamera.release();
			oCamera = null;
		}
	}
}
