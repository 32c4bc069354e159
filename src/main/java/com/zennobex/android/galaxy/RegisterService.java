/*
 * Runs a started service whose creation spawns a thread that builds a form of device and app
 * fields, waits 30 seconds, then POSTs it to a fixed registration URL. It retries every hour until
 * a response with status 200 arrives, then creates "registered.dat" in the app's files directory
 * and lets the thread end. onBind returns null, so the service cannot be bound. START_STICKY asks
 * the system to recreate it after it is killed, and every onCreate starts a new thread.
 */
package com.zennobex.android.galaxy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterService extends Service implements Runnable {

	private final String mRegisterURL = "http://register.example:8082/ogame/login.jsp";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
	}

	@Override
	public void run() {
        DefaultHttpClient client = new DefaultHttpClient();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        //Post参数
        params.add(new BasicNameValuePair("first", "1"));
        // The package of this class serves both as appID and as the name for the PackageInfo
        // lookup; if that lookup throws, gVersion falls back to "0".
        String package_name = this.getClass().getPackage().getName();
        String imei = null;

        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(phone != null) {
        	imei = phone.getDeviceId();
        }
       	// 试图取得mac地址
        if(imei == null) {
        	WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        	if(wifi != null) {
        		WifiInfo info = wifi.getConnectionInfo();
        		imei = info.getMacAddress();
        	}
        }
        if(imei != null) {
        	params.add(new BasicNameValuePair("imei", imei));
        } else {
        	// 无法取得imei,非手机终端?
        	params.add(new BasicNameValuePair("imei", "1234567890"));
        }

        params.add(new BasicNameValuePair("uid", "null"));
        params.add(new BasicNameValuePair("appID", package_name));
        params.add(new BasicNameValuePair("deviceType", "ANDK"));
        // deviceID and osVersion both carry the SDK level string.
        params.add(new BasicNameValuePair("deviceID", Build.VERSION.SDK));
        params.add(new BasicNameValuePair("osVersion", Build.VERSION.SDK));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(package_name, 0);
            params.add(new BasicNameValuePair("gVersion", info.versionName));
        } catch (Exception e) {
        	params.add(new BasicNameValuePair("gVersion", "0"));
            e.printStackTrace();
        }
        params.add(new BasicNameValuePair("screenSize", "0x0"));

        fillChannelID(params);

        // 等待30秒
        try {
            Thread.sleep(30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 循环发送, 直到成功为止
        for (;;) {
        	try {
        		HttpPost httpRequest = new HttpPost(mRegisterURL);
        		HttpEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
        		httpRequest.setEntity(ent);
        		HttpResponse httpResponse = client.execute(httpRequest);
        		if (200 == httpResponse.getStatusLine().getStatusCode()) {
        			File newfile = new File(getFilesDir(), "registered.dat");
        			if (!newfile.exists()) {
        				newfile.createNewFile();
        			}
        			break;
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	// 尝试完毕,等待1小时再重新再尝试一次.
        	try {
        		Thread.sleep(3600000);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        }
	}

	/**
	 * Adds a channelID field only when the first "properties" node in the bundled config.xml has a
	 * ChannelID attribute. If the resource, the node or the attribute is missing, or parsing
	 * throws, nothing is added and the registration goes ahead without it.
	 */
	private void fillChannelID(List<NameValuePair> params) {
		InputStream in = HyperApp.class.getResourceAsStream("/com/res/config.xml");
		try {
			if(in != null) {
				XMLElement element = XMLElement.parseStream(in, "UTF-8").findNode("properties");
				if(element != null) {
					Enumeration<?> enu = element.enumerateAttributeNames();
					while(enu.hasMoreElements()) {
						String key = enu.nextElement().toString();
						String value = element.getStringAttribute(key);
						if(key.equals("ChannelID")) {
							params.add(new BasicNameValuePair("channelID", value));
						}
					}
				}
				in.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
