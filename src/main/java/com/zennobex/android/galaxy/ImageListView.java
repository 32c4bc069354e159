/*
 * Shows a grid of image files found under /sdcard/DCIM and hands a picked one to a listener. The
 * constructor scans folders into a path list, and the adapter decodes a small thumbnail for each
 * cell. A click decodes a downsampled copy, saves it as JPEG in the file loader's temp dir, and
 * passes that path to the PictureClickListener, or an empty string on failure.
 */
package com.zennobex.android.galaxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageListView extends GridView implements AdapterView.OnItemClickListener {
	/**
	 * Absolute paths of the images found, filled once by the constructor. The adapter and the
	 * click handler index into it by grid position.
	 */
	private ArrayList<String> vImageList = new ArrayList<String>();

	public ImageListView(Context context) {
		super(context);
		// adapter and vImageList are field initializers, so they are already set once super
		// returns and can be used here.
		setAdapter(adapter);
		ScanImage("/sdcard/DCIM");
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnItemClickListener(this);
		setNumColumns(GridView.AUTO_FIT);
		setHorizontalSpacing(10);
		setVerticalSpacing(10);
		setGravity(Gravity.CENTER);
	}

	public interface PictureClickListener{
		public void onPictureClick(String path);
	}
	private PictureClickListener oSelectListener = null;

	public void setOnPictureClickListener(PictureClickListener listener){
		oSelectListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		if (oSelectListener!=null){
			String srcfilename = vImageList.get(position);
			// A bounds-only decode reads the size without pixels. If it succeeds,
			// computeSampleSize sets the downsampling for the full decode; otherwise the sample
			// size stays 1.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcfilename, options);
			if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1){
				options.inSampleSize = JNIGraph2D.computeSampleSize(options, 800, 480 * 1000);
			}
			options.inJustDecodeBounds = false;
			options.inDither = false;
			Bitmap bitmap = BitmapFactory.decodeFile(srcfilename, options);

			BufferedOutputStream dst = null;
			try {
				File file = new File(srcfilename);
				// The copy is written to the temp dir under the source file's name, replacing any
				// earlier copy, as JPEG at quality 50.
				File tempFile = new File(JNIFileLoader.tempDir,file.getName());
				if(tempFile.exists()){
					tempFile.delete();
				}
				dst = new BufferedOutputStream(new FileOutputStream(tempFile));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, dst);
				dst.flush();
				dst.close();
				oSelectListener.onPictureClick(tempFile.getAbsolutePath());
			} catch (Exception e) {
				// Any failure, including a file that doesn't decode and so leaves bitmap null,
				// reports an empty path to the listener.
				e.printStackTrace();
				if (dst != null) {
					try {
						dst.close();
					} catch (Exception e2) {
					}
				}
				oSelectListener.onPictureClick("");
			}
		}
	}

	private BaseAdapter adapter = new BaseAdapter(){
		public int getCount() {
			return vImageList.size();
		}
		public Object getItem(int position) {
			return vImageList.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		// Reuses the recycled ImageView when one is given, or else builds a 100 by 100
		// center-cropped cell.
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview;
			if(convertView == null)
			{
				imageview = new ImageView(getContext());
				imageview.setLayoutParams(new AbsListView.LayoutParams(100,100));
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageview.setPadding(8, 8, 8, 8);
			}
			else
			{
				imageview = (ImageView)convertView;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(vImageList.get(position), options);

			// If the bounds decode fails, inJustDecodeBounds stays true, so the next decode yields
			// no bitmap and the cell is shown empty.
			if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1){
				options.inSampleSize = JNIGraph2D.computeSampleSize(options, 100, 10000);
				options.inJustDecodeBounds = false;
				options.inDither = false;
			}

			imageview.setImageBitmap(BitmapFactory.decodeFile(vImageList.get(position),options));
			return imageview;
		}
	};

	/**
	 * Walks folders recursively, skipping any path ending in .thumbnails, and keeps files whose
	 * extension is bmp, jpg or gif in any case. For example, IMG_1.JPG is kept, while a.png or a
	 * name ending in a dot is not.
	 */
	void ScanImage(String folderpath) {
		if (!folderpath.endsWith(".thumbnails")) {
			File imagedir = new File(folderpath);
			if (imagedir.exists()) {
				File[] files = imagedir.listFiles();
				if (files != null) {
					for (int i = 0; i<files.length; i++) {
						File file = files[i];
						String filename = file.getAbsolutePath();
						if (file.isDirectory()) {
							ScanImage(filename);
						}else {
							int index = filename.lastIndexOf('.');
							if (-1 != index && index < filename.length()) {
								String ext = filename.substring(index + 1);
								if (ext.compareToIgnoreCase("bmp") == 0
										|| ext.compareToIgnoreCase("jpg") == 0
										|| ext.compareToIgnoreCase("gif") == 0) {
									vImageList.add(filename);
								}
							}
						}
					}
				}
			}
		}
	}
}
