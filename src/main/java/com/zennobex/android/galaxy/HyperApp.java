/*
 * Bridges the Android activity to a native engine through static methods and shared flags. initApp
 * does a one-time setup: it starts the HTTP, font, domain, file-cache and purchase helpers, sends
 * device and config values to native code as named properties, unpacks the bundled cache zip, then
 * calls nativeInit. Once bInited is set, update, draw and the input forwarders reach native code.
 * exitApp only sets bQuit, and the next update frees the engine and finishes the activity.
 * Extraction progress reaches the dialog through a Handler.
 */
package com.zennobex.android.galaxy;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HyperApp {
	/**
	 * Its value names the marker file v<number>.dat in the cache dir. While that file exists, both
	 * extraction of the bundled zip and seeding of config cookies are skipped, so changing the
	 * number makes both run once more.
	 */
	public static final int iSVNVersion = 3430;

	public static HyperJGX oAppMain = null;
	public static int iMaxHttp = 0;
	public static boolean bInited = false;
	public static boolean bQuit = false;
	public static int Width = 0;
	public static int Height = 0;
	/**
	 * Drives the extraction dialog from messages. what 1 opens it with arg1 as the file total, 2
	 * sets arg1 as the count of files done, and 3 closes it.
	 */
	private static Handler extractfile = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				HyperJGX.showProgressDialog("Extracting files...", msg.arg1);
				break;
			case 2:
				HyperJGX.setProgressValue(msg.arg1);
				break;
			case 3:
				HyperJGX.dimissProgressDialog();
				break;
			default:
				break;
			}
		}
	};

	private static Handler mLineInputHandler = null;

	/**
	 * The first call does the full setup, and the step order matters: readConfig checks the marker
	 * file before extractCacheFile creates it, and both rely on JNIFileLoader.cacheDir, which
	 * initCache sets. Later calls, such as after a rotation, only pass the new size to native
	 * code.
	 */
	public static void initApp(int width, int height) {
		if (bInited) {
			nativeOnSizeChanged(width, height);
		} else {
			Width = width;
			Height = height;
			JNIHttpHub.InitThread(3);
			JNIGraph2D.initFontCache(64, 64);
			JNIDomain.initDomain();
			JNIFileLoader.initCache(oAppMain);
			PayPalPurchase.initPayPal(oAppMain);
			String did = null;
			TelephonyManager tel = (TelephonyManager) HyperApp.oAppMain.getSystemService(Context.TELEPHONY_SERVICE);
			// The IMEI property falls back from the telephony device ID to the Wi-Fi MAC address
			// and then to a fixed string, so every branch sets it.
			if (null != tel)
				did = tel.getDeviceId();
			if (did != null) {
				nativeAddProperty("IMEI", did);
			} else {
				WifiManager wm = (WifiManager) HyperApp.oAppMain.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					if (wm.getConnectionInfo().getMacAddress() != null) {
						nativeAddProperty("IMEI", wm.getConnectionInfo().getMacAddress());
					} else {
						nativeAddProperty("IMEI", "1234567890");
					}
				} else
					nativeAddProperty("IMEI", "1234567890");
			}
			// Build.VERSION.SDK is a string such as "8". Parsing and re-formatting it yields the
			// same digits, and a non-numeric value would throw here.
			nativeAddProperty("DeviceID", String.format("%d", Integer.parseInt(Build.VERSION.SDK)));
			String packagename = oAppMain.getClass().getPackage().getName();
			nativeAddProperty("Identifier", packagename);
			try {
				nativeAddProperty("AppVersion", oAppMain.getPackageManager().getPackageInfo(packagename, 0).versionName);
			} catch (Exception e) {
				nativeAddProperty("AppVersion", "0");
				e.printStackTrace();
			}
			nativeAddProperty("TempPath", JNIFileLoader.cacheDir.getAbsolutePath() + "/temp");
			nativeAddProperty("HasCamera", "yes");
			readConfig("/com/res/config.xml");
			extractCacheFile();

			// Native orientation code 1 means portrait and 2 means landscape. Any other requested
			// orientation skips nativeInit, though bInited is still set below.
			if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == oAppMain.getRequestedOrientation()) {
				nativeInit(Width, Height, 1);
			} else if (oAppMain.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				nativeInit(Width, Height, 2);
			}
			bInited = true;
		}
	}

	/**
	 * Clears both flags, so a later initApp runs the full setup again rather than only a resize.
	 */
	public static void freeApp() {
		nativeFree();
		JNIHttpHub.FreeThreads();
		PayPalPurchase.freePayPal();
		bQuit = false;
		bInited = false;
	}

	public static void exitApp() {
		bQuit = true;
	}

	/**
	 * The helpers tick in a fixed order before the native update. The quit check comes last, so an
	 * exitApp call made during nativeUpdate shuts down in the same frame. Nothing runs until
	 * initApp has finished.
	 */
	public static void update() {
		if (bInited) {
			PayPalPurchase.update();
			JNIHttpHub.Update();
			JNIFileLoader.update();
			nativeUpdate();
			if (bQuit) {
				HyperApp.freeApp();
				oAppMain.finish();
			}
		}
	}

	public static void draw() {
		if (bInited) {
			nativeDraw();
		}
	}

	public static void onKeyEvent(int t, int v) {
		if (bInited) {
			nativeKeyEvent(t, v);
		}
	}

	public static void onPenEvent(int id, int t, int x, int y, int s) {
		if (bInited) {
			nativePenEvent(id, t, x, y, s);
		}
	}

	public static void onAccEvent(double x, double y, double z) {
		if (bInited) {
			nativeAccEvent(x, y, z);
		}
	}

	/**
	 * Unlike the other forwarders, resume and pause are not gated on bInited.
	 */
	public static void onResume() {
		JNIAudio.onResume();
		nativeOnResume();
	}

	public static void onPause() {
		JNIAudio.onPause();
		nativeOnPause();
	}

	public static void onLineInput(int code, String text) {
		nativeOnLineInput(code, text);
	}

	private native static void nativeInit(int width, int height,
			int orientation);

	private native static void nativeAddProperty(String name, String content);

	private native static void nativeFree();

	private native static void nativeUpdate();

	private native static void nativeDraw();

	private native static void nativeKeyEvent(int type, int value);

	private native static void nativePenEvent(int id, int type, int x, int y, int size);

	private native static void nativeAccEvent(double x, double y, double z);

	public native static void nativeOnSizeChanged(int w, int h);

	public native static void nativeAppBack();
	
	public native static void nativeOnResume();
	public native static void nativeOnPause();

	public native static void nativeOnLineInput(int code, String text);

	/**
	 * Reads the whole resource in 256-byte chunks until read returns -1. A missing resource or a
	 * read error leaves data null, and then nothing is applied.
	 */
	private static void readConfig(String fname) {
		InputStream in = HyperApp.class.getResourceAsStream(fname);
		if (in != null) {
			byte[] data = null;
			try {
				int n;
				byte[] buf = new byte[256];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				do {
					n = in.read(buf);
					if (n > 0) baos.write(buf, 0, n);
				} while (n >= 0);
				data = baos.toByteArray();
				baos.close();
				baos = null;
				in.close();
				in = null;
			} catch (IOException e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			if (null != data) {
				try {
					String s = new String(data, "UTF-8");
					try {
						XMLElement xml = XMLElement.parseString(s);
						XMLElement node = null;
						Enumeration em;
						// Each attribute of the properties node becomes a native property, and
						// dktpath is also kept for the file loader.
						node = xml.findNode("properties");
						if (node != null) {
							em = node.enumerateAttributeNames();
							while (em.hasMoreElements()) {
								String key = (String) em.nextElement();
								String value = node.getStringAttribute(key);
								nativeAddProperty(key, value);
								if (key.compareTo("dktpath") == 0) {
									JNIFileLoader.dktPath = value;
								}
							}
						}
						node = xml.findNode("httpbatches");
						if (node != null) {
							em = node.enumerateChildren();
							while (em.hasMoreElements()) {
								XMLElement bnode = (XMLElement) em.nextElement();
								String mask = bnode.getStringAttribute("mask");
								String url = bnode.getStringAttribute("url");
								JNIFileLoader.setHttpBatch(mask, url);
							}
						}
						// Each child of hosts adds its url attribute mapped to its ip attribute in
						// the HTTP hub's host table.
						node = xml.findNode("hosts");
						if (node != null) {
							em = node.enumerateChildren();
							while (em.hasMoreElements()) {
								XMLElement bnode = (XMLElement) em.nextElement();
								String url = bnode.getStringAttribute("url");
								String ip = bnode.getStringAttribute("ip");
								JNIHttpHub.htHostTable.put(url, ip);
							}
						}
						// Cookies are seeded only while the marker file is missing. Because
						// extractCacheFile creates that file after this call, this means once per
						// iSVNVersion value on a fresh cache. Each child names a domain, and its
						// attributes are cookie name/value pairs.
						File vf = new File(JNIFileLoader.cacheDir, String.format("v%d.dat", iSVNVersion));
						if (!vf.exists()) {
							node = xml.findNode("cookies");
							if (node != null) {
								Enumeration em1 = node.enumerateChildren();
								while (em1.hasMoreElements()) {
									XMLElement bnode = (XMLElement) em1.nextElement();
									JNIDomain dom = (JNIDomain) JNIDomain.createDomain(bnode.getName());
									Enumeration emp = bnode.enumerateAttributeNames();
									while (emp.hasMoreElements()) {
										String key = (String) emp.nextElement();
										String value = bnode.getStringAttribute(key);
										dom.setCookie(key, value, 0, false);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void extractCacheFile(){
		boolean extractfailed = false;
		File vf = new File(JNIFileLoader.cacheDir, String.format("v%d.dat", iSVNVersion));
		if (!vf.exists()) {
			InputStream is = null;
			try {
				int n = 0;
				is = HyperApp.class.getResourceAsStream("/com/cache.zip");
				if (null != is) {
					ZipInputStream zis = new ZipInputStream(is);
					ZipEntry ze = null;
					while ((ze = zis.getNextEntry()) != null) {
						if (!ze.isDirectory())
							n++;
					}
					zis.close();
					is.close();
				}
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = n;
				extractfile.sendMessage(msg);
				is = HyperApp.class.getResourceAsStream("/com/cache.zip");
				n = 0;
				if (null != is) {
					ZipInputStream zis = new ZipInputStream(is);
					ZipEntry ze = null;
					while ((ze = zis.getNextEntry()) != null) {
						String entryName = ze.getName();
						// Entry names resolve relative to the cache dir, so folders in the zip
						// become subfolders there. An existing file is deleted and rewritten.
						File cacheFile = new File(JNIFileLoader.cacheDir, entryName);
						if (ze.isDirectory()) {
							if (!cacheFile.exists())
								cacheFile.mkdirs();
						} else {
							if (cacheFile.exists())
								cacheFile.delete();
							FileOutputStream fos = new FileOutputStream(cacheFile);
							byte[] readContent = new byte[1024];
							int readCount = zis.read(readContent, 0, 1024);
							while (readCount > -1) {
								fos.write(readContent, 0, readCount);
								readCount = zis.read(readContent, 0, 1024);
							}
							fos.close();
							Message msg1 = new Message();
							msg1.what = 2;
							msg1.arg1 = ++n;
							extractfile.sendMessage(msg1);
						}
					}
					zis.close();
					is.close();
				}
				// The marker is created only after every entry is written. An exception skips it,
				// so the next start extracts again.
				vf.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				extractfailed = true;
			}
			// The dialog is closed on both success and failure.
			extractfile.sendEmptyMessage(3);
		}
		// On failure the user is alerted and exitApp sets bQuit, so the next update frees the app
		// and finishes the activity.
		if (extractfailed) {
			HyperJGX.alert("Extracting failed, please release some storage space and try again.");
			HyperApp.exitApp();
		}
	}
}
