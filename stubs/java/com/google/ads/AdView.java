/*
 * Stand-in for the old AdMob SDK's AdView (com.google.ads), which is not part of this project:
 * a view filled with one solid colour at the banner's size in dp. It loads and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final AdSize oSize;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		oSize = size;
		setBackgroundColor(Color.rgb(255, 160, 0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (oSize.width * density), (int) (oSize.height * density));
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
