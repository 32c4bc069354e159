/*
 * Hosts a full-screen game view and gives static entry points for showing dialogs, a banner ad,
 * screen orientation, the accelerometer, location and a one-line text input bar. onCreate builds a
 * RelativeLayout root holding a FrameLayout with the hidden ad view and input bar, and stores the
 * instance in static fields. Each onResume builds a new HyperView and inserts it at index 0,
 * beneath those overlays. Static calls post Message codes to Handlers bound to the UI thread. The
 * blocking dialog calls then wait on oDialogLocker until a button, a dismiss listener or a
 * lifecycle method notifies it, and read the result from iDialogCode and the shared string fields.
 */
package com.zennobex.android.galaxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class HyperJGX extends Activity implements SensorEventListener, LocationListener {
    /**
     * These ids are used as the Message.what codes that DialogHandler receives and as the ids
     * passed to showDialog. The FIRST to LAST range is what onResume and onPause check before
     * dismissing an open dialog.
     */
    public static final int DIALOG_FIRST = 1;
    public static final int DIALOG_ALERT = 1;
    public static final int DIALOG_PROMPT = 2;
    public static final int DIALOG_TEXT = 3;
    public static final int DIALOG_PASSWORD = 4;
    public static final int DIALOG_SINGLE_CHOICE = 5;
    public static final int DIALOG_MULTIPLE_CHOICE = 6;
    public static final int DIALOG_PROGRESS = 7;
    public static final int DIALOG_CAMERA = 8;
    public static final int DIALOG_OPENFILE = 9;
    public static final int DIALOG_OPENURL = 10;
    public static final int DIALOG_LAST = 10;

    // key codes passed to the native side
    private static final int VK_UP = -1;
    private static final int VK_DOWN = -2;
    private static final int VK_LEFT = -3;
    private static final int VK_RIGHT = -4;
    private static final int VK_ENTER = -5;
    private static final int VK_BACK = -7;
    
    /**
     * Created in onCreate. The wake lock is acquired in onCreate and in each onResume, and
     * released in onPause and onDestroy. Because it is set to be non-reference-counted, one
     * release undoes any number of acquires.
     */
    private static PowerManager oPM=null;
    private static WakeLock oWL=null;
    /**
     * startLineInput copies these texts here, and mLineInputHandler applies them to the input bar
     * on the UI thread.
     */
    private static String mLineInputText="";
    private static String mLineInputButton1Text="";
    private static String mLineInputButton2Text="";
    /**
     * The current activity, set in onCreate; every static entry point that touches views or
     * dialogs goes through it, so they need onCreate to have run first.
     */
    private static HyperJGX oMe = null;
    private static SensorManager oSensorMgr=null;
    private static Sensor oSensor=null;
    private static DialogHandler oDialogHandler=null;
	/**
	 * Each blocking dialog call waits on this monitor. Button handlers, dismiss listeners and
	 * onResume, onPause and onDestroy call notify to release the waiting caller.
	 */
	public static Object oDialogLocker = new Object();
	/**
	 * True while a blocking dialog call or a progress dialog is active. The key handlers ignore
	 * input while it is set, and the lifecycle methods use it to release a waiting caller.
	 */
	public static Boolean bShowDialog=false;
	/**
	 * Result of the last dialog: 1 for OK, a saved photo or a picked file, otherwise 0. It is
	 * reset to 0 whenever a dialog is created or prepared, so closing without a button gives 0.
	 */
	private static int iDialogCode=0;
	private static String sTitle=null;
	/**
	 * sText carries the message or initial text into a dialog, and the typed text back out of the
	 * text and password dialogs.
	 */
	private static String sText=null;
	/**
	 * Target file for takePhoto, and the picked file name returned by openFile.
	 */
	private static String sSavePath=null;
	/**
	 * A value above 0 gives a horizontal progress bar with that maximum; 0 or less gives a
	 * spinner.
	 */
	private static int iMaxValue=0;
	/**
	 * Id of the last dialog shown through DialogHandler, so onResume and onPause know which dialog
	 * to dismiss.
	 */
	private static int iDialogID=0;
	private static ProgressDialog progressDialog=null;
	private static AdHandler oAdHandler=null;
	private static LocationManager oLocMan = null;
	private static OrientationHandler mOrientationHandler=null;
	/**
	 * Written by requestPositionInfo and onLocationChanged and read directly as public statics.
	 * They stay 0 until a first fix arrives.
	 */
	public static float fAccuracy = 0;
	public static double lfAltitude = 0;
	public static double lfLatitude = 0;
	public static double lfLongitude = 0;
	public static long   lLocationTime = 0;

	public RelativeLayout mMainLayout;
	/**
	 * Every child of this frame is stacked; which one is on top is controlled with
	 * bringChildToFront.
	 */
	public FrameLayout mGameFrame;
    public HyperView mGLView;
    public AdView mAdMobView;

    static {
		// Loads the native library when the class is initialised, before onCreate runs.
		System.loadLibrary("hyperjgx");
    }
    
	private LinearLayout mLineInputLayout;
	private EditText mLineInputEditText;
	private Button mLineInputButton1;
	private Button mLineInputButton2;    

	/**
	 * Runs on the UI thread. The what codes are: -1 hides the ad, 0 shows it at the top, 1 shows
	 * it at the bottom, and 2 changes the ad type to arg1.
	 */
	public class AdHandler extends Handler {
		private View mCurAdView = null;
		/**
		 * mShowAd remembers whether the ad should be visible, and mAdPos keeps its last position,
		 * so a type change can show it again in the same place.
		 */
		private boolean mShowAd = false;
        private int mAdType=0;
        private int mAdPos=0;

		private final int ADTYPE_ADMOB = 1;

		@Override
		public void handleMessage(Message msg) {
	        switch (msg.what){
	        case -1:
	        	mShowAd = false;
				hideAd();
	        	break;
	        case 0:
	        case 1:
	        	mShowAd = true;
				showAD(msg.what);
	        	break;
	        case 2:
				// A type change only acts when the type differs. It hides the current ad, stores
				// the new type and shows the ad again at mAdPos if it was visible.
				if(mAdType != msg.arg1){
					hideAd();
					mAdType = msg.arg1;
					if(mShowAd) showAD(mAdPos);
				}
	        	break;
	        }
		}
		
		/**
		 * Every type, including unknown ones, resolves to mAdMobView. That view stays null when
		 * the manifest has no publisher id, and in that case showAD does nothing.
		 */
		private void setType(int type){
			switch(type){
			case ADTYPE_ADMOB:
				mCurAdView = mAdMobView;
				break;		
			default:
				mCurAdView = mAdMobView;
				break;		
			}
		}

		private void showAD(int pos){
			// The view is resolved lazily on the first show.
			if(mCurAdView==null){
				setType(mAdType);
			}
			if(mCurAdView!=null){
				mAdPos = pos;
				FrameLayout.LayoutParams layoutparams = null;

				if(mCurAdView == mAdMobView){
					layoutparams =  new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
				}
				// Position 0 pins the ad to the top and any other value to the bottom. For
				// example, showAd(1) posts what=1, which gives pos 1 and a bottom banner.
				if(mAdPos==0){
					layoutparams.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;
				} else {
					layoutparams.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
				}
				mCurAdView.setLayoutParams(layoutparams);
				mCurAdView.setVisibility(View.VISIBLE);
				mCurAdView.setEnabled(true);
				// In a FrameLayout the last child is drawn on top, so this lifts the ad above the
				// game view.
				mGameFrame.bringChildToFront(mCurAdView);
			}
		}
		
		private void hideAd(){
			if(mCurAdView!=null){
				mCurAdView.setVisibility(View.GONE);
				mCurAdView.setEnabled(false);
				// Hiding brings the game view back to the front, which places it above both the ad
				// and the line input bar.
				if(mGLView!=null){
					mGameFrame.bringChildToFront(mGLView);
				}
			}
		}
	};
	/**
	 * flag becomes the message what code: 0 or 1 shows the ad at the top or bottom, and -1 hides
	 * it. This needs oAdHandler, which is created in onCreate.
	 */
	public static void showAd(int flag){
		oAdHandler.sendEmptyMessage(flag);
	}
	public static void hideAd(){
		oAdHandler.sendEmptyMessage(-1);
	}
	/**
	 * Ad type changes go through the handler too, so all view changes happen on the UI thread.
	 */
	public static void setAdType(int type){
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = type;
		oAdHandler.sendMessage(msg);
	}
	
	/**
	 * Shows managed dialogs on the UI thread for the static blocking calls. Only the listed ids
	 * reach showDialog.
	 */
	public class DialogHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
	        switch (msg.what){
	        case DIALOG_ALERT:	
	        case DIALOG_PROMPT:	
	        case DIALOG_TEXT:	
	        case DIALOG_PASSWORD:	
	        case DIALOG_SINGLE_CHOICE:	
	        case DIALOG_MULTIPLE_CHOICE:
	        case DIALOG_PROGRESS:
	        case DIALOG_CAMERA:
	        case DIALOG_OPENFILE:
	    	    // The id is stored before showDialog so that a pause right after can still dismiss
	    	    // this dialog.
	    	    iDialogID = msg.what;
	        	oMe.showDialog(msg.what);	        	
        		break;
	        }
		}
	};

	/**
	 * Message 1 requests portrait and 2 requests landscape; any other code does nothing.
	 */
	public class OrientationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
	        switch (msg.what){
	        case 1:	
	        	HyperJGX.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        		break;
	        case 2:	
	        	HyperJGX.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        		break;
	        }
		}
	};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is called at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        oPM=(PowerManager)getSystemService(POWER_SERVICE);
        // A screen-dim wake lock keeps the screen on, though dimmed, while the activity is in use.
        oWL=oPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HyperJGX");
        oWL.setReferenceCounted(false);
        oWL.acquire();
        oLocMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        oMe = this;
        oSensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
        oSensor = oSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // These Handlers are created on the thread running onCreate, which is the UI thread. This
        // is what lets static calls from other threads post work that touches views.
        oDialogHandler = new DialogHandler(); 
        oAdHandler = new AdHandler();
        mOrientationHandler = new OrientationHandler();
        HyperApp.oAppMain = this;
        startService(new Intent(this, RegisterService.class));

        mMainLayout = new RelativeLayout(this);
        mMainLayout.setLayoutParams(
        		new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT));
        mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        mGameFrame = new FrameLayout(this);
        mGameFrame.setLayoutParams(new RelativeLayout.LayoutParams(
       		LayoutParams.FILL_PARENT,
       		LayoutParams.FILL_PARENT));
        
		// The game view is not added here; onResume adds it to mGameFrame at index 0.
		mMainLayout.addView(mGameFrame);
		
	    try {
	        PackageManager pm = getPackageManager();
	        // The ad view is built only when the manifest meta-data holds ADMOB_PUBLISHER_ID.
	        // Without it, mAdMobView stays null and the ad calls have no effect.
	        ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	        if ((ai != null) && (ai.metaData != null)) {
	      	    String id = ai.metaData.getString("ADMOB_PUBLISHER_ID");
	      	    if(id!=null){
	      	    	// admob
	      	    	mAdMobView =new AdView(this,AdSize.BANNER,id);
	      			mAdMobView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
	      			// The ad starts hidden and disabled. loadAd starts fetching now so that a
	      			// later showAd has something to display.
	      			mAdMobView.setEnabled(false);
	      			mAdMobView.setVisibility(View.GONE);
	      			mGameFrame.addView(mAdMobView);
	      			mAdMobView.loadAd(new AdRequest());
	      	    }
	        }
	    } catch (Exception e) {
	        // A failed lookup is only logged, and the activity carries on without ads.
	        e.printStackTrace();
	    }
	    
	    // Line Input Layout & View
		mLineInputLayout = new LinearLayout(this);
		// The input bar is 400 px wide and anchored bottom-centre. It holds a 200 px edit field
		// and two 80 px buttons; all sizes are raw pixels.
		mLineInputLayout.setLayoutParams(new FrameLayout.LayoutParams(400, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
		
		mLineInputEditText = new EditText(this);
		mLineInputEditText.setLayoutParams(new FrameLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mLineInputLayout.addView(mLineInputEditText);
		
		mLineInputButton1 = new Button(this);
		mLineInputButton1.setLayoutParams(new FrameLayout.LayoutParams(80, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT));
		mLineInputLayout.addView(mLineInputButton1);
		// The first button hides the bar and the keyboard, then reports code 1 with the typed text
		// through the view's queueEvent rather than inside the click.
		mLineInputButton1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mLineInputLayout.setVisibility(View.GONE);
				InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				}

				// When there is no game view, the bar still closes but the input is not reported.
				if(mGLView!=null){
					mGLView.queueEvent(new Runnable(){
						@Override
						public void run() {
							HyperApp.onLineInput(1, mLineInputEditText.getText().toString());
						}});
				}
			}});

		mLineInputButton2 = new Button(this);
		mLineInputButton2.setLayoutParams(new FrameLayout.LayoutParams(80, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT));
		mLineInputLayout.addView(mLineInputButton2);
		// The second button does the same as the first but reports code 0.
		mLineInputButton2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mLineInputLayout.setVisibility(View.GONE);
				InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				}

				if(mGLView!=null){
					mGLView.queueEvent(new Runnable(){
						@Override
						public void run() {
							HyperApp.onLineInput(0, mLineInputEditText.getText().toString());
						}});
				}
			}});

		// The bar starts INVISIBLE, while the hide paths later use GONE.
		mLineInputLayout.setVisibility(View.INVISIBLE);
		mGameFrame.addView(mLineInputLayout);

	    setContentView(mMainLayout);		
    }
    
  	/**
  	 * If a blocking dialog is still open, it is treated as cancelled: the result becomes 0, the
  	 * waiting caller is woken and the dialog is dismissed. After that a fresh game view replaces
  	 * the old one.
  	 */
  	protected void onResume() {
    	if(bShowDialog==true && iDialogID>=DIALOG_FIRST && iDialogID<=DIALOG_LAST){
			iDialogCode = 0;
			bShowDialog = false;
			synchronized (oDialogLocker) {
				oDialogLocker.notify();
			}
			try{
				// dismissDialog throws if the id was never shown by showDialog, so the exception
				// is caught and logged.
				dismissDialog(iDialogID);
			}catch(Exception e){
				e.printStackTrace();
			}
    	}
  		
    	// The old view is removed first so that the frame only ever holds one game view.
    	if(mGLView!=null) mGameFrame.removeView(mGLView);

  		mGLView = new HyperView(this);
  		mGLView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
  		// Index 0 puts the game view at the bottom of the stack, beneath the ad and the input bar.
  		mGameFrame.addView(mGLView,0);
  		// This re-takes the lock released in onPause. Because of non-reference counting, the
  		// double acquire at startup still needs only one release.
  		oWL.acquire();
  		
        super.onResume();
        mGLView.onResume();
    }
    /**
     * Cancels any open blocking dialog in the same way as onResume, then pauses the view and
     * releases the wake lock.
     */
    protected void onPause() {
    	if(bShowDialog==true && iDialogID>=DIALOG_FIRST && iDialogID<=DIALOG_LAST){
			iDialogCode = 0;
			bShowDialog = false;
			synchronized (oDialogLocker) {
				oDialogLocker.notify();
			}
			try{
				dismissDialog(iDialogID);
			}catch(Exception e){
				e.printStackTrace();
			}
    	}

        super.onPause();
        mGLView.onPause();
        oWL.release();
    }

    /**
     * JNIAudio is resumed when the window gains focus and paused when it loses focus. Focus is
     * also lost while a dialog is in front.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if (hasFocus) {
    		JNIAudio.onResume();
    	} else {
    		JNIAudio.onPause();
    	}
    }
    
    /**
     * Wakes a waiting dialog caller without changing iDialogCode, then releases the wake lock and
     * destroys the ad view if it exists.
     */
    protected void onDestroy(){
    	super.onDestroy();
    	if(bShowDialog==true){
			synchronized (oDialogLocker) {
				oDialogLocker.notify();
			}
		}
    	
        if(oWL!=null)
        	try{
        		oWL.release();
        	}catch(Exception e){
        		e.printStackTrace();
        	}

        if(mAdMobView!=null) mAdMobView.destroy();
    }

    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Only requestCode is passed on; resultCode and data are not.
        PayPalPurchase.onActivityResult(requestCode);
    }
        
    /**
     * Returns false for every key, so the event is never reported as consumed; onKeyUp, by
     * contrast, returns true for mapped keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	int keyAction = 0;
    	
		// Keys are ignored when there is no game view or while a blocking dialog is active.
		if(mGLView==null || bShowDialog==true) return false;

        switch(keyCode){
        case KeyEvent.KEYCODE_DPAD_UP:	keyAction = VK_UP; break;	
        case KeyEvent.KEYCODE_DPAD_DOWN: keyAction = VK_DOWN; break; 
        case KeyEvent.KEYCODE_DPAD_LEFT: keyAction = VK_LEFT; break; 
        case KeyEvent.KEYCODE_DPAD_RIGHT: keyAction = VK_RIGHT; break; 
        case KeyEvent.KEYCODE_DPAD_CENTER: 
        // Both the D-pad centre and the space key map to VK_ENTER.
        case KeyEvent.KEYCODE_SPACE: keyAction = VK_ENTER; break;
        case KeyEvent.KEYCODE_BACK: keyAction = VK_BACK; break; 
        default: return false;
		}
        mGLView.AddKeyEvent(HyperView.KeyStub.KEYDOWN, keyAction);		
		return false;
	}
	
	/**
	 * Same mapping as onKeyDown, but queued as KEYUP and reported as consumed.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	int keyAction = 0;
		
    	if(mGLView==null || bShowDialog==true) return false;

        switch(keyCode){
        case KeyEvent.KEYCODE_DPAD_UP:	keyAction = VK_UP; break;	
        case KeyEvent.KEYCODE_DPAD_DOWN: keyAction = VK_DOWN; break; 
        case KeyEvent.KEYCODE_DPAD_LEFT: keyAction = VK_LEFT; break; 
        case KeyEvent.KEYCODE_DPAD_RIGHT: keyAction = VK_RIGHT; break; 
        case KeyEvent.KEYCODE_DPAD_CENTER: 
        case KeyEvent.KEYCODE_SPACE: keyAction = VK_ENTER; break;
        case KeyEvent.KEYCODE_BACK: keyAction = VK_BACK; break; 
        default: return false;
		}
        mGLView.AddKeyEvent(HyperView.KeyStub.KEYUP, keyAction);		
        return true;
	}
	
	/**
	 * Same mapping, queued as KEYREPEAT; the method returns false like onKeyDown.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	int keyAction = 0;

    	if(mGLView==null || bShowDialog==true) return false;

        switch(keyCode){
        case KeyEvent.KEYCODE_DPAD_UP:	keyAction = VK_UP; break;	
        case KeyEvent.KEYCODE_DPAD_DOWN: keyAction = VK_DOWN; break; 
        case KeyEvent.KEYCODE_DPAD_LEFT: keyAction = VK_LEFT; break; 
        case KeyEvent.KEYCODE_DPAD_RIGHT: keyAction = VK_RIGHT; break; 
        case KeyEvent.KEYCODE_DPAD_CENTER: 
        case KeyEvent.KEYCODE_SPACE: keyAction = VK_ENTER; break;
        case KeyEvent.KEYCODE_BACK: keyAction = VK_BACK; break; 
        default: return false;
		}
        mGLView.AddKeyEvent(HyperView.KeyStub.KEYREPEAT, keyAction);		
        return false;
	}
	
    /**
     * Activity calls this once per id, on the first showDialog, and then reuses the cached dialog.
     * Texts set here are refreshed from the shared fields in onPrepareDialog before each show.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg;
    	
    	iDialogCode = 0;
        switch (id) {
        case DIALOG_ALERT: {
	    	LayoutInflater factory = LayoutInflater.from(this);
	        // The alert uses the alert_dialog layout; onPrepareDialog fills its input_title view
	        // with the message.
	        final View textEntryView = factory.inflate(R.layout.alert_dialog, null);
	    	dlg = new AlertDialog.Builder(this)
		    	.setTitle(sTitle)
		    	.setView(textEntryView)
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			// OK sets the result before notifying. The dismiss listener notifies again
		    			// when the dialog closes, including when it is closed without a button,
		    			// which leaves the result at 0.
		    			iDialogCode = 1;
						synchronized (oDialogLocker) {
							oDialogLocker.notify();
						}		    			
		    		}
		    	})
		    	.create();
	    	dlg.setOnDismissListener(new OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					synchronized (oDialogLocker) {
						oDialogLocker.notify();
					}
				}    		
	    	});
	    	break; 
            }
        // Same layout as the alert, with a Cancel button added; prompt gets 1 for OK and 0 for
        // Cancel or any other dismissal.
        case DIALOG_PROMPT: {
	    	LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.alert_dialog, null); 
	        dlg = new AlertDialog.Builder(this)
		    	.setTitle(sTitle)
		    	.setView(textEntryView)
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			iDialogCode = 1;
						synchronized (oDialogLocker) {
							oDialogLocker.notify();
						}   				
		    		}
		    	})
		    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			iDialogCode = 0;
						synchronized (oDialogLocker) {
							oDialogLocker.notify();
						}   				
		    		}
		    	})	    	
		    	.create();
	    	dlg.setOnDismissListener(new OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					synchronized (oDialogLocker) {
						oDialogLocker.notify();
					}    				
				}    		
	    	});
	    	break; 
            }
        case DIALOG_TEXT: {
	    	LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.input_dialog, null); 
	        // The edit field is preloaded with sText, and the title goes both into input_title and
	        // onto the dialog's own title.
	        final EditText et = (EditText)textEntryView.findViewById(R.id.input_edit);
	        et.setText(sText);
	        final TextView tt = (TextView)textEntryView.findViewById(R.id.input_title);
	        tt.setText(sTitle);
	        dlg = new AlertDialog.Builder(this)
		    	.setTitle(sTitle)
		    	.setView(textEntryView)
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    	        // The typed text is copied into sText before the notify, so getText can
		    	        // read it as soon as it wakes.
		    	        EditText et = (EditText)((Dialog)dialog).findViewById(R.id.input_edit);
		    			iDialogCode = 1;
		    			sText = et.getText().toString();
						synchronized (oDialogLocker) {
							oDialogLocker.notify();
						}   				
		    		}
		    	})
		    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			iDialogCode = 0;
						synchronized (oDialogLocker) {
							oDialogLocker.notify();
						}   				
		    		}
		    	})	    	
		    	.create();
	    	dlg.setOnDismissListener(new OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					synchronized (oDialogLocker) {
						oDialogLocker.notify();
					}    				
				}    		
	    	});
	    	break; 
            }
        case DIALOG_PASSWORD: {
	    	LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.passwd_dialog, null); 
	        final EditText et = (EditText)textEntryView.findViewById(R.id.input_edit);
	        // The password field starts empty each time, and the text is copied out only on OK.
	        et.setText("");
	        final TextView tt = (TextView)textEntryView.findViewById(R.id.input_title);
	        tt.setText(sTitle);
	        dlg = new AlertDialog.Builder(this)
		    	.setTitle(sTitle)
		    	.setView(textEntryView)
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    	        EditText et = (EditText)((Dialog)dialog).findViewById(R.id.input_edit);
		    			iDialogCode = 1;
		    			sText = et.getText().toString();
						synchronized (oDialogLocker) {
							oDialogLocker.notify();
						}   				
		    		}
		    	})
		    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			iDialogCode = 0;
						synchronized (oDialogLocker) {
							oDialogLocker.notify();
						}   				
		    		}
		    	})	    	
		    	.create();
	    	dlg.setOnDismissListener(new OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					synchronized (oDialogLocker) {
						oDialogLocker.notify();
					}    				
				}    		
	    	});
	    	break; 
            }
        // A new ProgressDialog is built for each call. It cannot be cancelled and has no dismiss
        // listener, because showProgressDialog does not wait.
        case DIALOG_PROGRESS:{
	    	progressDialog = new ProgressDialog(this);
	    	progressDialog.setMessage(sText);
	    	// For example, a max of 100 gives a horizontal bar from 0 to 100, and a max of 0 gives
	    	// a spinner.
	    	if(iMaxValue>0){
	    		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    		progressDialog.setMax(iMaxValue);
	    	} else {
	    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	}
	    	progressDialog.setCancelable(false);
	    	dlg = progressDialog;
	    	break; 
          }
        case DIALOG_CAMERA:{
        	// The frame is 320x220 px: a 320x180 camera view at the top and a 40 px button strip
        	// below, with Capture on the left and Cancel on the right, each 150 px wide.
        	FrameLayout layout = new FrameLayout(this);
        	layout.setLayoutParams(new ViewGroup.LayoutParams(320,220));
        	
        	final CameraView cameraview = new CameraView(this);
        	cameraview.setLayoutParams(new FrameLayout.LayoutParams(320,180,Gravity.TOP) );
            layout.addView(cameraview);

        	FrameLayout btnlayout = new FrameLayout(this);
        	btnlayout.setLayoutParams(new FrameLayout.LayoutParams(320,40,Gravity.BOTTOM) );

        	Button btnCapture = new Button(this);
        	btnCapture.setText("Capture");
    	    btnCapture.setLayoutParams(new FrameLayout.LayoutParams(150,40,Gravity.LEFT));
        	btnlayout.addView(btnCapture);

        	Button btnCancel = new Button(this);
        	btnCancel.setText("Cancel");
    	    btnCancel.setLayoutParams(new FrameLayout.LayoutParams(150,40,Gravity.RIGHT));
        	btnlayout.addView(btnCancel);
        	
        	layout.addView(btnlayout);
        	
        	FrameLayout mainlayout = new FrameLayout(this);
        	mainlayout.addView(layout);
        	
        	dlg = new AlertDialog.Builder(this)
        	.setView(mainlayout)
        	.create();

	    	// Any way the dialog closes calls SaveDone and then wakes takePhoto.
	    	dlg.setOnDismissListener(new OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
    				cameraview.SaveDone();
					synchronized (oDialogLocker) {
						oDialogLocker.notify();
					}    				
				}    		
	    	});
	    	
	    	final Dialog photoDialog = dlg;
	    	
	    	btnCapture.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	cameraview.takePhoto(new PictureCallback() {
	            		public void onPictureTaken(byte[] _data, Camera _camera) {
	            		    BitmapFactory.Options options=new BitmapFactory.Options();
	            		    options.inSampleSize = 1;
	            		    // The first decode only reads the image bounds into outWidth and
	            		    // outHeight without allocating pixels; -1 means the data could not be
	            		    // decoded.
	            		    options.inJustDecodeBounds=true;
	            		    BitmapFactory.decodeByteArray(_data, 0, _data.length,options);
	            		    if(!options.mCancel && options.outWidth!=-1 && options.outHeight!=-1){
	            			    // Only images with a side over 1024 px get a sample size from
	            			    // computeSampleSize with 640 and 480000. For example, 1024x768 is
	            			    // kept at full size, while 2048x1536 is sampled.
	            			    if(options.outWidth>1024 || options.outHeight>1024){
	            			    	options.inSampleSize = JNIGraph2D.computeSampleSize(options, 640, 480*1000);
	            			    }
	            		    }  	            		    
	            		    options.inJustDecodeBounds=false;
	            		    options.inDither=false;

	            			// The second decode allocates the bitmap at the chosen sample size.
	            			Bitmap bitmap = BitmapFactory.decodeByteArray(_data, 0, _data.length, options);
	            		    
	            			File file = new File(sSavePath);
	            			BufferedOutputStream os = null;
	            			try{
	                		    os = new BufferedOutputStream(new FileOutputStream(file));
	                		    // The image is written as JPEG at quality 80 to sSavePath. The
	                		    // result becomes 1 only after the file is flushed and closed; a
	                		    // failure leaves it at 0.
	                		    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
	                		    os.flush();
	                		    os.close();	                		    
	            			    iDialogCode = 1;
	            			}catch(Exception e){
	            			    e.printStackTrace();
	            			    if(os!=null){
	            			    	try{
	            			    		os.close();
	            			    	}catch(Exception e2){
	            			    	}
	            			    }
	            			}

	            			bitmap.recycle();
	            			
    	        			// The dismiss triggers the listener, which calls SaveDone again and
    	        			// wakes takePhoto.
    	        			cameraview.SaveDone();
    	        			photoDialog.dismiss();
	            		}
	            	});
	            }
	        });
	    	
	    	// Cancel dismisses the dialog, and the dismiss listener wakes takePhoto with a result
	    	// of 0.
	    	btnCancel.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
    	        	cameraview.SaveDone();
    	        	photoDialog.dismiss();
    	        	iDialogCode = 0;
	            }
	        });

        	break; 
        }
        // Shows an ImageListView grid. Picking a picture stores its file name in sSavePath, sets
        // the result to 1 and dismisses the dialog; Cancel leaves the empty path that openFile
        // set.
        case DIALOG_OPENFILE:{
        	RelativeLayout layout = new RelativeLayout(this);
        	layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
        	ImageListView grid = new ImageListView(this);
        	grid.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
            layout.addView(grid);
            dlg = new AlertDialog.Builder(this)
        	.setView(layout)
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			iDialogCode = 0;
					synchronized (oDialogLocker) {
						oDialogLocker.notify();
					}	    			
	    		}
	    	})
        	.create();
        	
        	final Dialog pickerDialog = dlg;
        	grid.setOnPictureClickListener(new ImageListView.PictureClickListener(){
				public void onPictureClick(String filename) {
					sSavePath = filename;
					iDialogCode = 1;
					pickerDialog.dismiss();
				}});
            
	    	dlg.setOnDismissListener(new OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					synchronized (oDialogLocker) {
						oDialogLocker.notify();
					}    				
				}    		
	    	});
	    	break;
	    }
        default:
        	// Ids without a case, including the progress id's neighbours outside the switch,
        	// produce no dialog.
        	dlg=null;
        }
    	return dlg;
    }

    /**
     * Runs before every show, including the first, and resets the result to 0. The alert and
     * prompt put sText into input_title and sTitle on the dialog title. The text dialog reloads
     * both its field and its title, and the password dialog clears its field.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	iDialogCode = 0;
    	switch (id) {
        case HyperJGX.DIALOG_ALERT:	
        case HyperJGX.DIALOG_PROMPT: {
    		TextView tt = (TextView)dialog.findViewById(R.id.input_title);
            tt.setText(sText);
    		dialog.setTitle(sTitle);
    		break;
            }
        case HyperJGX.DIALOG_TEXT: {
            EditText et = (EditText)dialog.findViewById(R.id.input_edit);
            et.setText(sText);
    		TextView tt = (TextView)dialog.findViewById(R.id.input_title);
            tt.setText(sTitle);
    		dialog.setTitle(sTitle);
    		break;
            }
        case HyperJGX.DIALOG_PASSWORD: {
            EditText et = (EditText)dialog.findViewById(R.id.input_edit);
            et.setText("");
    		dialog.setTitle(sTitle);
    		break;
            }
    	}
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false means the options menu is never shown.
        return false;
    }      

  	public static void exitApp(){
		HyperApp.exitApp();
  	}
  	
  	/**
  	 * Opens the URL with ACTION_VIEW and does nothing before onCreate has set oMe. startActivity
  	 * throws if no app can handle the URL.
  	 */
  	public static void shellExec(String url){
		if(oMe!=null){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
			oMe.startActivity(intent);
		}
  	}
  	
  	public static void setUpdateSpeed(int time){
		if(oMe!=null){
			if(oMe.mGLView!=null) oMe.mGLView.setUpdateSpeed(time);
		}
  	}

  	/**
  	 * Does nothing when the requested orientation already matches. Otherwise it posts the mode and
  	 * calls onOrientationChanged right away, before the handler runs. For example, mode 2 while
  	 * portrait requests landscape; a mode other than 1 or 2 is ignored by the handler but still
  	 * calls onOrientationChanged.
  	 */
  	public static void setOrientation(int mode){
		if(1 == mode && oMe.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 
		|| 2 == mode && oMe.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
	    } else {
	    	mOrientationHandler.sendEmptyMessage(mode);
	    	oMe.mGLView.onOrientationChanged();
	    }
  	}
  	
  	public static void startAcc(){
  		// Sensor events arrive at onSensorChanged at SENSOR_DELAY_GAME rate; stopAcc unregisters
  		// this listener from every sensor.
  		oSensorMgr.registerListener(oMe, oSensor, SensorManager.SENSOR_DELAY_GAME);
  	}
  	public static void stopAcc(){
  		oSensorMgr.unregisterListener(oMe);
  	}
  	public void onAccuracyChanged(Sensor sensor, int accuracy){
  	}
	public void onSensorChanged(SensorEvent event){
  		// The x, y and z values go straight to the game view, so mGLView has to exist while the
  		// accelerometer is on.
  		mGLView.OnAccEvent(event.values[0],event.values[1],event.values[2]);
  	}
  	
	/**
	 * Blocks until the alert closes. The caller must not be the UI thread, since the dialog is
	 * shown by a message on that thread while this thread waits.
	 */
	public static void alert(String text){
		bShowDialog = true;
		sText = text;
		sTitle = "";
		oDialogHandler.sendEmptyMessage(DIALOG_ALERT);
		synchronized (oDialogLocker) {
			try {
				oDialogLocker.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The flag is cleared after the wait ends, whichever path sent the notify.
		bShowDialog = false;
	}
  	/**
  	 * Returns 1 for OK and 0 for Cancel, dismissal or a cancel by the lifecycle methods.
  	 */
  	public static int prompt(String text){
		bShowDialog=true;
		sText = text;
		sTitle = "";
		oDialogHandler.sendEmptyMessage(DIALOG_PROMPT);
		synchronized (oDialogLocker) {
			try {
				oDialogLocker.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bShowDialog=false;
		return iDialogCode;
  	}
  	/**
  	 * Returns the edited text on OK and the original argument otherwise. For example, with text
  	 * "abc", typing "xyz" and pressing OK returns "xyz", while Cancel returns "abc".
  	 */
  	public static String getText(String title,int maxcnt,int flag,String text){
		bShowDialog=true;
		sTitle = title;
		sText = text;
        oDialogHandler.sendEmptyMessage(DIALOG_TEXT);
		synchronized (oDialogLocker) {
			try {
				oDialogLocker.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bShowDialog=false;
		return (iDialogCode==1)?sText:text;
  	}
  	/**
  	 * Returns the typed password on OK and null otherwise.
  	 */
  	public static String getPassword(String title,int maxcnt){
		bShowDialog=true;
		sTitle = title;
		oDialogHandler.sendEmptyMessage(DIALOG_PASSWORD);
		synchronized (oDialogLocker) {
			try {
				oDialogLocker.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bShowDialog=false;
		return (iDialogCode==1)?sText:null;
  	}
  	public static void sendSMS(String to,String msg){
  		// Sends through the default SmsManager with no sent or delivery intents, so the caller
  		// gets no status back.
  		SmsManager smsManager = SmsManager.getDefault();
  		smsManager.sendTextMessage(to, null, msg, null, null);
  	}
  	/**
  	 * Returns 1 only when the photo was decoded and written to savepath.
  	 */
  	public static int takePhoto(String savepath){
		bShowDialog=true;
		sSavePath = savepath;
        oDialogHandler.sendEmptyMessage(DIALOG_CAMERA);
        synchronized (oDialogLocker) {
			try {
				oDialogLocker.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bShowDialog=false;
		return iDialogCode;
  	}
  	/**
  	 * Returns the picked file name, or the empty string when the picker is closed without a pick.
  	 */
  	public static String openFile(String title){
		bShowDialog=true;
		sSavePath = "";
        oDialogHandler.sendEmptyMessage(DIALOG_OPENFILE);
        synchronized (oDialogLocker) {
			try {
				oDialogLocker.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bShowDialog=false;
		return sSavePath;
  	}
  	
	/**
	 * Type 1 or 2 shows the bar, which both handle alike, and 0 hides it. The texts are stored
	 * before posting so the handler reads the new values. The call returns at once, and the answer
	 * arrives through HyperApp.onLineInput when a button is pressed.
	 */
	public static void startLineInput(int type, String text, String btn1text, String btn2text){
		mLineInputText = text;
		mLineInputButton1Text = btn1text;
		mLineInputButton2Text = btn2text;
		oMe.mLineInputHandler.sendEmptyMessage(type);
	}
	
	public static void stopLineInput(){
		oMe.mLineInputHandler.sendEmptyMessage(0);
	}
  	  	
	/**
	 * Does not block, and calls showDialog directly on the calling thread rather than through
	 * DialogHandler.
	 */
	public static void showProgressDialog(String text,int max){
		bShowDialog = true;
		sText = text;
		iMaxValue = max;
		// Cleared here and set again in onCreateDialog. Since the dismiss path removes the dialog,
		// each call builds a new one with the current text and max.
		progressDialog = null;
		oMe.showDialog(DIALOG_PROGRESS);
	}
	public static void setProgressValue(int value){
		// Values sent before the dialog exists are dropped.
		if(progressDialog!=null) progressDialog.setProgress(value);
	}
	public static void dimissProgressDialog(){
		try{
			// removeDialog dismisses the dialog and discards the cached instance; any exception is
			// only logged.
			oMe.removeDialog(DIALOG_PROGRESS);
		}catch(Exception e){
			e.printStackTrace();
		}
		bShowDialog = false;
		progressDialog = null;
	}

   	public static void requestPositionInfo() {
        // Uses the first provider in the list and asks for updates with no minimum time or
        // distance, delivered on the main looper. The last known fix is copied at once if there is
        // one; an empty provider list does nothing.
        List<String> ps = oLocMan.getAllProviders();
        if(!ps.isEmpty()) {
        	oLocMan.requestLocationUpdates(ps.get(0), 0, 0, oMe, oMe.getMainLooper());
        	Location location = oLocMan.getLastKnownLocation(ps.get(0));
        	if (location != null) {
        		fAccuracy = location.getAccuracy();
        		lfAltitude = location.getAltitude();
        		lfLatitude = location.getLatitude();
        		lfLongitude = location.getLongitude();
        		lLocationTime = location.getTime();
        	}
        }
	}
  	
  	@Override
	public void onLocationChanged(Location location) {
  		// Each fix overwrites all five shared fields.
  		fAccuracy = location.getAccuracy();
  		lfAltitude = location.getAltitude();
  		lfLatitude = location.getLatitude();
  		lfLongitude = location.getLongitude();
  		lLocationTime = location.getTime();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider){
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){
	}
	
	/**
	 * Built when the activity is constructed, so it is bound to the UI thread. Code 0 hides the
	 * bar and the keyboard; 1 or 2 lifts the bar above the other children, fills in the texts and
	 * shows the keyboard.
	 */
	public Handler mLineInputHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			InputMethodManager imm=(InputMethodManager) oMe.getSystemService(Context.INPUT_METHOD_SERVICE);
			switch(msg.what){
			case 0:
				mLineInputLayout.setVisibility(View.GONE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
				}
				break;
			case 1:
			case 2:
				// The bar is brought to the front so it sits above the game view and the ad.
				mGameFrame.bringChildToFront(mLineInputLayout);
				mLineInputLayout.setVisibility(View.VISIBLE);
				mGameFrame.bringChildToFront(mLineInputLayout);
				mLineInputEditText.setText(mLineInputText);
				mLineInputButton1.setText(mLineInputButton1Text);
				mLineInputButton2.setText(mLineInputButton2Text);
				if (imm != null){
					imm.showSoftInput(mLineInputEditText,0);
				}
				break;					
			}
		}
	};
}
