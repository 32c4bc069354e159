/*
 * Loads files for native callers from local paths, class-path resources, a disk cache or the
 * network, and reports each result to native code through nativeOnFileDone or nativeOnFileError
 * with the caller's handle. loadFile and loadFileWithPost only queue a FileStub. update drains the
 * queues: it answers local and fresh cached files at once, starts HTTP requests or adds stubs to
 * batches for the rest, then sends the batches. HTTP results come back through the FileStub and
 * BatchStub listener methods into onFileLoad, which falls back to the cached copy on failure or
 * 304 and writes new responses to the cache. The cache lives in 32 numbered folders under the app
 * files directory set up by initCache, and all queues and settings are shared static state.
 */
package com.zennobex.android.galaxy;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JNIFileLoader
{
	/**
	 * Flag bits for FileStub.iFlag. NO_CACHE is 3, the union of NO_CACHECHECK (skip cache lookup)
	 * and NO_CACHESAVE (do not store the response). NO_UPDATECHECK makes any cached copy count as
	 * fresh whatever its age.
	 */
	public static final int NO_CACHECHECK = 0x00000001;
	public static final int NO_CACHESAVE = 0x00000002;
	public static final int NO_CACHE = 0x00000003;
	public static final int NO_UPDATECHECK = 0x00000004;

	/**
	 * Request priorities passed to JNIHttpHub; a batch request uses PRIORITY_RES plus its entry
	 * count, so a batch of 5 files gets 205.
	 */
	public static final int PRIORITY_MAX = 1000;
	public static final int PRIORITY_PAGE = 800;
	public static final int PRIORITY_DWR = 500;
	public static final int PRIORITY_RES = 200;
	public static final int PRIORITY_MIN = 0;
	
	
	public static Object  oLock = new Object();
	public static String  dktPath = null;
	/**
	 * Set by setAppCache and passed with every URL to TextKit.getURLCacheName when naming cache
	 * files, except in clearSystemCache, which passes null.
	 */
	public static String  appCache = null;
	public static TimeZone  myTimeZone = null;
	public static Calendar  myCalendar = null;
	/**
	 * Stubs waiting for update; the public loadFile methods append to vSyncList.
	 */
	private static Vector<FileStub> vAsyncList = new Vector<FileStub>();
	private static Vector<FileStub> vSyncList = new Vector<FileStub>();
	/**
	 * HTTP requests in flight, kept so reset can cancel them; each listener removes its stub when
	 * the request finishes, fails or is cancelled.
	 */
	private static Vector<JNIHttpStub> vHttpList = new Vector<JNIHttpStub>();
	/**
	 * Batches filled during one update and emptied by sendBatches at its end.
	 */
	public static Vector<BatchStub> vBatchList = new Vector<BatchStub>();
	public static File  cacheDir = null;
	public static File  tempDir = null;
	
	/**
	 * Drops all queued stubs and batches and cancels every HTTP request still tracked in
	 * vHttpList.
	 */
	public static void reset(){
		vAsyncList.removeAllElements();
		vSyncList.removeAllElements();
		for (int i=0; i<vHttpList.size(); i++){
			JNIHttpStub stub = vHttpList.elementAt(i);
			stub.cancel();
		}
		vHttpList.removeAllElements();
		vBatchList.removeAllElements();
	}
	
	/**
	 * Must run before any cache access: getCacheFile returns null while cacheDir is null, and
	 * getDateString needs myCalendar.
	 */
	public static void initCache(Context o){
		cacheDir = o.getFilesDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		tempDir = new File(cacheDir, "temp");
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		
		myTimeZone = TimeZone.getDefault();
		myCalendar = Calendar.getInstance();
		// Creates slot folders 00 to 31; cache files are stored as slot/name, and clearSystemCache
		// picks a slot with hashCode & 0x1f, which always falls in this range.
		for (int i=0; i<32; i++){
			File  f = new File(cacheDir, String.format("%02d", i));
			if (!f.exists()){
				f.mkdirs();
			}
		}
	}
	
	/**
	 * Formats a time as three-letter weekday, three-letter month, two-digit day, HH:MM:SS and
	 * year, separated by spaces, using the shared calendar and its default time zone; BatchStub
	 * sends this text for each entry's cached time.
	 */
	public static String getDateString(Date time){
		String   ret = "";
		int      dm;
		myCalendar.setTime(time);
		switch (myCalendar.get(Calendar.DAY_OF_WEEK)){
			case Calendar.SUNDAY:
				ret += "Sun";
				break;
			case Calendar.MONDAY:
				ret += "Mon";
				break;
			case Calendar.TUESDAY:
				ret += "Tue";
				break;
			case Calendar.WEDNESDAY:
				ret += "Wed";
				break;
			case Calendar.THURSDAY:
				ret += "Thu";
				break;
			case Calendar.FRIDAY:
				ret += "Fri";
				break;
			case Calendar.SATURDAY:
				ret += "Sat";
				break;
		}
		ret += " ";
		switch (myCalendar.get(Calendar.MONTH)){
			case Calendar.JANUARY:
				ret += "Jan";
				break;
			case Calendar.FEBRUARY:
				ret += "Feb";
				break;
			case Calendar.MARCH:
				ret += "Mar";
				break;
			case Calendar.APRIL:
				ret += "Apr";
				break;
			case Calendar.MAY:
				ret += "May";
				break;
			case Calendar.JUNE:
				ret += "Jun";
				break;
			case Calendar.JULY:
				ret += "Jul";
				break;
			case Calendar.AUGUST:
				ret += "Aug";
				break;
			case Calendar.SEPTEMBER:
				ret += "Sep";
				break;
			case Calendar.OCTOBER:
				ret += "Oct";
				break;
			case Calendar.NOVEMBER:
				ret += "Nov";
				break;
			case Calendar.DECEMBER:
				ret += "Dec";
				break;
		}
		ret += " ";
		
		// Values below 10 get a leading zero, so 7 becomes 07.
		dm = myCalendar.get(Calendar.DATE);
		if (dm < 10) ret += "0";
		ret += dm;
		ret += " ";
		
		dm = myCalendar.get(Calendar.HOUR_OF_DAY);
		if (dm < 10) ret += "0";
		ret += dm;
		ret += ":";
		dm = myCalendar.get(Calendar.MINUTE);
		if (dm < 10) ret += "0";
		ret += dm;
		ret += ":";
		dm = myCalendar.get(Calendar.SECOND);
		if (dm < 10) ret += "0";
		ret += dm;
		ret += " ";
		ret += myCalendar.get(Calendar.YEAR);
		return ret;
	}
	
	/**
	 * Only builds and queues the stub; nothing is loaded until update runs. The returned stub is
	 * the handle cancel expects, and cobj is handed back to native code with the result.
	 */
	public static Object loadFile(String url, int flag, int version, boolean async, int priority, int cobj){
		FileStub  stub = new FileStub();
		
		stub.sURL = url;
		stub.iFlag = flag;
		stub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(url, appCache));
		stub.iVersion = version;
		stub.iCObject = cobj;
		stub.setPriority(priority);
		
		vSyncList.addElement(stub);
		return stub;
	}
	
	/**
	 * Same as loadFile but keeps postdata, which FileStub.OnHttpOpen turns into a POST body when
	 * it is non-empty.
	 */
	public static Object loadFileWithPost(String url, int flag, int version, boolean async, int priority, int cobj, byte[] postdata){
		FileStub  stub = new FileStub();
		
		stub.sURL = url;
		stub.iFlag = flag;
		stub.iSHACode = SHACode.getCode(TextKit.getURLCacheName(url, appCache));
		stub.iVersion = version;
		stub.iCObject = cobj;
		
		stub.aPostData = postdata;
		stub.setPriority(priority);
		
		vSyncList.addElement(stub);
		return stub;
	}
	
	/**
	 * Removes the stub from both queues and cancels its HTTP request if one was started.
	 */
	public static void cancel(Object stubobj){
		FileStub  stub = (FileStub)stubobj;
		vSyncList.removeElement(stub);
		vAsyncList.removeElement(stub);
		if (stub != null && stub.oHttpStub != null){
			stub.oHttpStub.cancel();
		}
	}
	
	/**
	 * Processes queued stubs, then sends the batches they filled.
	 */
	public static int update(){
		FileStub  stub;
		
		// only loads that finished locally count towards the limit here
		for (int i = 0; i < 8 && !vSyncList.isEmpty(); ){
			stub = vSyncList.elementAt(0);
			vSyncList.removeElementAt(0);
			if (2 == loadFile(stub)){
				i++;
			}
		}
		
		for (int i = 0; i < 8 && !vAsyncList.isEmpty(); i ++){
			stub = vAsyncList.elementAt(0);
			vAsyncList.removeElementAt(0);
			if (2 == loadFile(stub)){
				i++;
			}
		}
		// Must follow the loops, since loadFile adds stubs to batches there; sending clears
		// vBatchList for the next update.
		sendBatches();
		flushAllCache(1);
		return 0;
	}
	
	//return  2: handled locally
	//        0: request pending
	public static int loadFile(FileStub stub){
		// Returns 2 after reporting the result directly, and 0 once the result will come later
		// through an HTTP listener.
		int     i;
		Date    nowtime = new Date();
		String  url = stub.sURL;
		CacheStub  cstub;
		long    cachetime = 0;
 		
		if (stub.sURL.startsWith("dkt://")){
			if (dktPath != null){
				url = dktPath + url.substring(6);
			} else {
				url = "res://" + url.substring(6);
			}
		}
		
		//local/res file
		if (url.startsWith("file://")){
			url = url.substring(7);
			i = url.indexOf("?");
			if (i >= 0) url = url.substring(0, i);
			i = url.indexOf(";");
			if (i >= 0) url = url.substring(0, i);
			i = url.indexOf("#");
			if (i >= 0) url = url.substring(0, i);
			stub.sContentType = TextKit.getFileExt(url);
			File  file = new File(url);
			if (file.exists() && file.canRead()){
				int    len = (int)file.length();
				stub.aData = new byte[len];
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					fis.read(stub.aData);
					fis.close();
					// Local results pass a null content type to native code.
					nativeOnFileDone(stub.iCObject, stub.aData, null);
				} catch(Exception e) {
					e.printStackTrace();
					if (fis != null){
						try {
							fis.close();
						} catch (Exception e2){
						}
					}
					nativeOnFileError(stub.iCObject);
				}
			} else {
				nativeOnFileError(stub.iCObject);
			}
			return 2;
		} else if (url.startsWith("res://")){
			url = url.substring(6);
			i = url.indexOf("?");
			if (i >= 0) url = url.substring(0, i);
			i = url.indexOf(";");
			if (i >= 0) url = url.substring(0, i);
			i = url.indexOf("#");
			if (i >= 0) url = url.substring(0, i);
			stub.sContentType = TextKit.getFileExt(url);
			
			InputStream in = HyperJGX.class.getResourceAsStream("/com/res/" + url);
			if (in == null) {
				nativeOnFileError(stub.iCObject);
				return 2;
			}
			
			try {
				try {
					byte[] buf = new byte[256];
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					
					// Reads in 256-byte chunks until end of stream, since a resource's size is not
					// known in advance.
					do {
						int len = in.read(buf);
						if (len > 0){
							stream.write(buf, 0, len);
						}
						if (len < 0) break;
					} while(true);
					stub.aData = stream.toByteArray();
					stream.close();
					in.close();
					in = null;
					nativeOnFileDone(stub.iCObject, stub.aData, null);
	            } catch (IOException e) {
	            	nativeOnFileError(stub.iCObject);
	            }
			} finally {
		        // Only non-null if reading failed, because the success path closes the stream and
		        // clears in.
		        if (in != null) {
		            try {
		            	in.close();
		            } catch (IOException e) {
		            }
		        }
			}
			return 2;
		}
		
		//check from local cache.
		if ((stub.iFlag & NO_CACHECHECK) == 0) {
			cstub = getCacheFile(stub.sURL);
			if (cstub != null){
				// Widened to long before multiplying so large max-age values cannot overflow int;
				// for example 3,000,000 seconds is 3,000,000,000 ms.
				long   maxagems = ((long)cstub.iMaxAge) * 1000;
				// A copy is fresh when NO_UPDATECHECK is set, when its max-age is negative, or
				// when fetch time plus max-age is later than now; fetched at 1,000,000 ms with
				// max-age 60 it is fresh until 1,060,000 ms.
				if (((stub.iFlag & NO_UPDATECHECK) != 0) ||
					cstub.iMaxAge < 0 || cstub.iTime + maxagems > nowtime.getTime()) {
					if (cstub.sContentType != null && !"".equals(cstub.sContentType)){
						stub.sContentType = cstub.sContentType;
					} else {
						stub.sContentType = TextKit.getFileExt(stub.sURL);
					}
					nativeOnFileDone(stub.iCObject, cstub.fileData, stub.sContentType);
					return 2;
				} else {
					// A stale copy's fetch time goes with the request, and its data stays on disk
					// as the fallback used by onFileLoad.
					cachetime = cstub.iTime;
				}
			}
		}
		
		//buffered file, request from batch..
		stub.cacheTime = cachetime;
		stub.sLoadURL = url;
		// URLs matching a batch mask wait for sendBatches; others get their own request now,
		// tracked so reset can cancel it.
		if (!batchFile(stub, url)) {
			stub.oHttpStub = JNIHttpHub.request(url, stub, cachetime, true, stub.iPriority);
			vHttpList.addElement(stub.oHttpStub);
		}
		return 0;
	}
	
	/*
	 * >= 400 or 0: load error, falls back to the cached copy
	 * 304: cached copy still valid
	 */
	public static void onFileLoad(FileStub stub, byte[] data, long date, int httpcode, int maxage, String ctype){
		// Failure (null data, status 0 or 400 and above) and 304 both answer from the cached copy;
		// only 304 also renews its fetch time and max-age. The copy is rewritten either way to
		// record the new last-used time.
		if (data == null || httpcode == 304 || httpcode >= 400 || httpcode == 0){
			CacheStub  cstub = getCacheFile(stub.sURL);
			if (cstub != null) {
				cstub.iLastUsed = System.currentTimeMillis();
				if (httpcode == 304){
					cstub.iMaxAge = maxage;
					cstub.iTime = cstub.iLastUsed;
				}
				data = cstub.fileData;
				saveCacheFile(cstub);
				if (cstub != null && cstub.sContentType != null && !"".equals(cstub.sContentType)){
					stub.sContentType = cstub.sContentType;
				} else {
					stub.sContentType = TextKit.getFileExt(stub.sURL);
				}
				nativeOnFileDone(stub.iCObject, data, stub.sContentType);
			} else {
				// No cached copy to fall back on, so the caller gets an error.
				nativeOnFileError(stub.iCObject);
			}
		} else {
			// Native code gets the new data before the cache write, so a failed write never
			// affects the result.
			stub.sContentType = ctype;
			nativeOnFileDone(stub.iCObject, data, ctype);
			int flag = stub.iFlag;
			// ctype may be null from the response headers; making it empty keeps toLowerCase and
			// writeUTF from failing.
			if (ctype == null) ctype = "";
			
			// Not cached when caching is switched off by flag, when the response has no date, or
			// when the content type names JPEG images.
			if (((flag & NO_CACHESAVE) != 0) || ((flag & NO_CACHE) != 0) || date <= 0 || 
					ctype.toLowerCase().indexOf("jpg") >= 0 || ctype.toLowerCase().indexOf("jpeg") >= 0) {
				return;
			}
			
			CacheStub  cstub = new CacheStub();
			cstub.sURL = stub.sURL;
			cstub.iLastUsed = System.currentTimeMillis();
			// iTime is the local receive time, which the freshness check in loadFile compares with
			// the current time.
			cstub.iTime = System.currentTimeMillis();
			cstub.iMaxAge = maxage;
			cstub.sContentType = ctype;
			cstub.fileData = data;
			saveCacheFile(cstub);
		}
	}
	
	/**
	 * Returns null when the cache is not set up, the file is missing or unreadable, or reading
	 * fails.
	 */
	public static CacheStub getCacheFile(String url){
		if (cacheDir == null) return null;
		CacheStub  stub = null;
		DataInputStream  fin = null;
		try {
			String  filename = TextKit.getURLCacheName(url, appCache);
			// Cache files live at slot/name under cacheDir, the slot coming from
			// TextKit.getCacheSlotNum.
			filename = String.format("%02d/%s", TextKit.getCacheSlotNum(url), filename);
			
			File  newfile = new File(cacheDir, filename);
			if (newfile.canRead()){
				fin = new DataInputStream(new FileInputStream(newfile));
				
				stub = new CacheStub();
				stub.sURL = fin.readUTF();   //1   url
				stub.sContentType = fin.readUTF();   //2   contenttype
				stub.iLastUsed = fin.readLong();   //3   lasttime
				stub.iTime = fin.readLong();       //4   date
				stub.iMaxAge = fin.readInt();       //5   maxage
				
				// Everything after the header is the body, so the bytes still available after the
				// five header fields give its length; this matches saveCacheFile writing the body
				// last with no length.
				int     len = fin.available();
				stub.fileData = new byte[len];  //6   file data
				fin.read(stub.fileData);
				fin.close();
			}
		} catch(Exception e){
			e.printStackTrace();
			stub = null;
			if (fin != null){
				try {
					fin.close();
				} catch (Exception e2){
				}
			}
		}
		return stub;
	}
	
	/**
	 * Writes the same layout getCacheFile reads: URL, content type, last used time, fetch time,
	 * max-age, then the raw body. Overwrites any existing file for the URL.
	 */
	public static void saveCacheFile(CacheStub stub){
		DataOutputStream  data = null;
		File  cfile = null;
		try {
			String  fname = TextKit.getURLCacheName(stub.sURL, appCache);
			fname = String.format("%02d/%s", TextKit.getCacheSlotNum(stub.sURL), fname);
			
			cfile = new File(cacheDir, fname);
			// FileOutputStream fails if the slot folder is missing, which is why initCache creates
			// all 32.
			data = new DataOutputStream(new FileOutputStream(cfile));
			data.writeUTF(stub.sURL);    //write url
			data.writeUTF(stub.sContentType);    //write contenttype
			data.writeLong(stub.iLastUsed);   //write lasttime
			data.writeLong(stub.iTime);       //write file date
			data.writeInt(stub.iMaxAge);       //write maxage
			data.write(stub.fileData);        //write file data
			data.close();
		} catch (Exception e) {
			if (data != null){
				try {
					data.close();
				} catch (Exception e2){
				}
			}
			// a copy cut short is not kept
			if (cfile != null) cfile.delete();
		}
	}
	
	//keeps cookies.
	public static void clearCache() {
		// Deletes top-level files except those named cookie_..., and empties each folder with the
		// private clearCache, whose empty start and end match every name; the folders themselves
		// remain.
		File[] files = cacheDir.listFiles();
		if (files != null){
			for (int i = 0; i < files.length; i++) {
				try {
					if (files[i].isDirectory())
						clearCache(files[i].getName(), "", "");
					else if (!files[i].getName().startsWith("cookie_"))
						files[i].delete();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static void flushAllCache(int level){
	}
	
	public static void freeCache() throws Exception {
	}
	
	public static void setAppCache(String app){
		appCache = app;
	}
	public static void closeAppCache(){
		appCache = null;
	}
	
	/**
	 * Deletes files in one folder of cacheDir whose names start with start and end with end, an
	 * empty value matching anything; cookie_ files are always kept.
	 */
	private static void clearCache(String subfolder, String start, String end){
		File     sf = new File(cacheDir, subfolder);
		int      i;
		String   fn;
		
		File[] files = sf.listFiles();
		if (files != null) {
			for (i = 0; i < files.length; i++) {
				try {
					fn = files[i].getName();
					if (!fn.startsWith("cookie_") && (start.length() <= 0 || fn.startsWith(start)) && (end.length() <= 0 || fn.endsWith(end)))
						files[i].delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void clearSystemCache(String domain){
		int      pos;
		String   fn;
		
		//clear file cache
		if (dktPath != null && domain.startsWith("dkt_") && domain.length() > dktPath.length() + 4){
			domain = "dkt://" + domain.substring(dktPath.length() + 4);
		}
		fn = TextKit.getURLCacheName(domain, null);
		// With no *, only the single file in slot hashCode & 0x1f is removed; with one, the text
		// before and after it is matched against names in every slot.
		pos = fn.indexOf('*');
		if (-1 == pos){
			fn = String.format("%02d/%s", domain.hashCode()&0x1f, fn);
			File     file = new File(cacheDir, fn);
			if (file.exists()) file.delete();
		} else {
			String   start = fn.substring(0, pos);
			String   end = fn.substring(pos+1);
			
			for (int i=0; i<32; i++){
				clearCache(String.format("%02d", i), start, end);
			}
		}
	}
	
	/**
	 * Same as clearSystemCache, but cache names are built with the current appCache.
	 */
	public static void clearAppCache(String domain){
		int      pos;
		String   fn;
		
		if (dktPath != null && domain.startsWith("dkt_") && domain.length() > dktPath.length() + 4){
			domain = "dkt://" + domain.substring(dktPath.length() + 4);
		}
		
		fn = TextKit.getURLCacheName(domain, appCache);
		pos = fn.indexOf('*');
		
		if (-1 == pos){
			fn = String.format("%02d/%s", domain.hashCode()&0x1f, fn);
			File     file = new File(cacheDir, fn);
			if (file.exists()) file.delete();
		} else {
			String   start = fn.substring(0, pos);
			String   end = fn.substring(pos+1);
			
			for (int i=0; i<32; i++){
				clearCache(String.format("%02d", i), start, end);
			}
		}
	}
	
	/**
	 * Matches file names that start with prefix and whose remaining text ends with suffix; a null
	 * prefix or suffix matches anything.
	 */
	private static class StarFileFilter implements FilenameFilter {
		public  String    prefix = "";
		public  String    suffix = null;

		@Override
		public boolean accept(File dir, String url) {
			// The suffix must be shorter than what remains after the prefix: with prefix abc and
			// suffix .txt, abc1.txt is accepted, but abc.txt is not, since .txt alone leaves
			// urlend null.
			String     urlend = null;
			
			if (prefix != null){
				if (!url.startsWith(prefix)) return false;
				url = url.substring(prefix.length());
			}
			if (suffix != null) {
				int    len = url.length();
				if (len > suffix.length())
					urlend = url.substring(len - suffix.length(), len);
			}
			return (suffix != null && suffix.equals(urlend) || suffix == null);
		}
	}

	/**
	 * A single shared filter whose fields freeCache sets before each scan.
	 */
	private static final StarFileFilter myFilter = new StarFileFilter();
	
	//format:name*name2  ->  http://xxx/xx/ * .text
	public static void freeCache(String mask) throws Exception {
		// Deletes cached files in all 32 slots whose names match the mask's cache name split at *;
		// an empty side becomes null and matches anything, and without * every name starting with
		// the cache name is removed. cookie_ files are kept.
		int      pos;
		String   urlCacheName = TextKit.getURLCacheName(mask, appCache);
		String   prefix;
		String   suffix;
		
		pos = urlCacheName.indexOf("*");
		if (pos >= 0){
			prefix = urlCacheName.substring(0, pos);
			suffix = urlCacheName.substring(pos+1);
			
			if (suffix.length() <= 0){
				suffix = null;
			}
			if (prefix.length() <= 0){
				prefix = null;
			}
		} else {
			prefix = urlCacheName;
			suffix = null;
		}
		
		myFilter.prefix = prefix;
		myFilter.suffix = suffix;
		
		for (int j=0; j<32; j++){
		File[]  files = new File(cacheDir, String.format("%02d", j)).listFiles(myFilter);
		for (int i=0; i<files.length; i++){
			try {
				if (!files[i].getName().startsWith("cookie_"))
					files[i].delete();
			} catch (Exception e) {
			}
		}
		}
	}
	
	/**
	 * Cached entry as stored on disk; any negative iMaxAge makes loadFile treat it as fresh
	 * forever, and iTime and iLastUsed are milliseconds since the epoch.
	 */
	public static class CacheStub {
		public  String   sURL = null;
		public  String   sContentType = null;
		public  long     iLastUsed = 0;
		public  long     iTime = 0;
		public  int      iMaxAge = -1;
		public  byte[]   fileData = null;
	}
	
	/**
	 * One load request; it is its own HTTP listener, so results reach onFileLoad with this stub.
	 */
	public static class FileStub implements JNIHttpListener {
		public  String   sURL = null;
		public  long     iSHACode = 0;
		public  byte[]   aPostData = null;
		public  byte[]   aData = null;
		public  int      iFlag = 0;
		public  int      iVersion = 0;
		public  JNIHttpStub  oHttpStub = null;
		public  String   sContentType = "";  //from http
		public  int      iPriority = 0;
		/**
		 * Fetch time of a stale cached copy, or 0 when none; it is passed with the request and
		 * sent in batches.
		 */
		public  long     cacheTime = 0;
		/**
		 * Native-side handle passed back unchanged to nativeOnFileDone or nativeOnFileError.
		 */
		public  int      iCObject = 0;
		public  String   sLoadURL = null;  //sURL with dkt:// resolved
		
		public int getPriority(){
			return iPriority;
		}
		/**
		 * Also updates a request already started, so a change affects HTTP work in flight.
		 */
		public void setPriority(int priority) {
			iPriority = priority;
			if (oHttpStub != null){
				oHttpStub.setPriority(priority);
			}
		}

		@Override
		public int OnHttpOpen(JNIHttpStub stub) {
			// A non-empty body switches the request to POST; empty or null post data leaves the
			// method unchanged.
			if (aPostData != null && aPostData.length > 0){
				stub.setMethod("POST");
				stub.setRequestContent(aPostData);
			}
			return 0;
		}

		@Override
		public int OnHttpDone(JNIHttpStub stub) {
			// Reads max-age from Cache-Control, keeping -1 when none is given; max-age=0 or
			// no-cache sets NO_CACHE so onFileLoad skips saving. For public, max-age=600,
			// must-revalidate the text after max-age= is cut at the comma and parsed to 600.
			int    age = -1;
			String    cachectrl = stub.getRespondHeader("Cache-Control");
			String    ctype = stub.getRespondHeader("Content-Type");
			if (cachectrl != null){
				if (-1 != cachectrl.indexOf("max-age=0") || -1 != cachectrl.indexOf("no-cache")){
					iFlag |= NO_CACHE;
				} else {
					int pos = cachectrl.indexOf("max-age=");
					if (pos >= 0){
						String agetext = cachectrl.substring(pos + "max-age=".length()).trim();
						int end = agetext.indexOf(',');
						if (end >= 0) agetext = agetext.substring(0, end).trim();
						age = Integer.parseInt(agetext);
					}
				}
			}
			vHttpList.removeElement(stub);
			onFileLoad(this, stub.getRespondContent(), stub.getDate(), stub.getStatusCode(), age, ctype);
			return 0;
		}

		@Override
		public int OnHttpError(JNIHttpStub stub) {
			// Status 0 and no data send onFileLoad down its fallback path, answering from the
			// cache or reporting an error.
			vHttpList.removeElement(stub);
			JNIFileLoader.onFileLoad(this, null, 0, 0, 0, "");
			return 0;
		}

		@Override
		public int OnHttpCancel(JNIHttpStub stub) {
			// A cancelled request reports nothing to native code; it is only untracked.
			vHttpList.removeElement(stub);
			return 0;
		}
	}
	
	private static native void nativeOnFileDone(int cobj, byte[] data, String ctype);
	private static native void nativeOnFileError(int cobj);
	
	private static Vector<String>    vBatchURLMasks = new Vector<String>();
	private static Vector<String>    vBatchURLs = new Vector<String>();
	
	/**
	 * Groups FileStubs whose URLs share a registered mask into one POST to the batch URL; getBatch
	 * adds to a batch only while it holds 10 or fewer stubs, so one batch carries at most 11.
	 */
	public static class BatchStub implements JNIHttpListener {
		public  String   sURL = null;
		public  String   sURLMask = null;
		public  Vector<FileStub>  vStubList = new Vector<FileStub>();
		public  JNIHttpStub  oHttpStub = null;
		
		/**
		 * Called by sendBatches: an empty batch sends nothing, a single stub gets its own ordinary
		 * request, and two or more go out as one POST.
		 */
		public void endBatch(){
			int  n = vStubList.size();
			FileStub fstub;
			
			if (n == 0){
				sURL = null;
				sURLMask = null;
			} else if (n == 1) {
				fstub = vStubList.elementAt(0);
				fstub.oHttpStub = JNIHttpHub.request(fstub.sLoadURL, fstub, fstub.cacheTime, true, fstub.iPriority);
				vHttpList.addElement(fstub.oHttpStub);
				sURL = null;
				sURLMask = null;
			} else {
				oHttpStub = JNIHttpHub.request(sURL, this, 0L, true, n + PRIORITY_RES);
				oHttpStub.setMethod("POST");
				vHttpList.addElement(oHttpStub);
			}
		}

		@Override
		public int OnHttpOpen(JNIHttpStub stub) {
			// Request body: the entry count, then for each stub its original URL and the date text
			// of its cached copy's fetch time, or of time 0 when none is cached. The response must
			// list entries in the same order.
			JMGSOutputBuf   buf = new JMGSOutputBuf();
			int     n = vStubList.size();
			FileStub    fstub;
			String      datetxt;

			try {
				buf.WriteInt(n);
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			for (int i=0; i<n; i++){
				try {
					fstub = vStubList.elementAt(i);
					buf.WriteUTF8(fstub.sURL);
					
					Date date = new Date(fstub.cacheTime);
					datetxt = getDateString(date);
					buf.WriteUTF8(datetxt);
				} catch(Exception xe){
					xe.printStackTrace();
				}
			}
			stub.setRequestContent(buf.ToByteArray());
			buf.close();
			return 0;
		}

		@Override
		public int OnHttpDone(JNIHttpStub stub) {
			// On status 200 the body holds, per stub in list order, a status code, content type,
			// max-age, byte size and data; each is handed to onFileLoad with the current time as
			// its date so it can be cached. Any other status makes every stub fall back.
			int     code = stub.getStatusCode();
			FileStub  fstub;
			int     i,age,n;
			byte[]  data;
			long    date;
			String  ctype;
			
			n = vStubList.size();
			if (code == 200) {
				JMGSInputBuf    buf = new JMGSInputBuf();
				byte[]  content = stub.getRespondContent();
				int     contentLen = (content != null) ? content.length : 0;
				buf.SetBuf(content);
				
				for (i=0; i<n; i++){
					try {
						code = buf.ReadInt();
						ctype = buf.ReadUTF8();
						age = buf.ReadInt();
					
						fstub = vStubList.elementAt(i);
						date = System.currentTimeMillis();
						int   size = buf.ReadInt();
						// A size larger than the whole response cannot be valid, so it is treated
						// as a read failure before any array is allocated.
						if (size > contentLen){
							throw new IOException("entry size exceeds response length");
						}
						// A size of 0 gives null data, which onFileLoad treats as a failure and
						// answers from the cache.
						if (size > 0){
							data = new byte[size];
							buf.ReadData(data);
						} else {
							data = null;
						}
						
						onFileLoad(fstub, data, date, code, age, ctype);
					} catch (IOException e) {
						e.printStackTrace();
						// the entries from a broken one on can't be found: each falls back
						for (; i<n; i++){
							onFileLoad(vStubList.elementAt(i), null, 0, 0, 0, "");
						}
					}
				}
				buf.close();
			} else {
				for (i=0; i<n; i++){
					fstub = vStubList.elementAt(i);
					onFileLoad(fstub, null, 0, 0, 0, "");
				}
			}
			vHttpList.removeElement(stub);
			return 0;
		}

		@Override
		public int OnHttpError(JNIHttpStub stub) {
			// A failed batch request answers each stub from its cached copy or with an error.
			int  i,n = vStubList.size();
			FileStub  fstub;
			
			for (i=0; i<n; i++){
				fstub = vStubList.elementAt(i);
				onFileLoad(fstub, null, 0, 0, 0, "");
			}
			vHttpList.removeElement(stub);
			return 0;
		}

		@Override
		public int OnHttpCancel(JNIHttpStub stub) {
			// Cancelling drops the request without telling the stubs.
			vHttpList.removeElement(stub);
			return 0;
		}
	}
	
	/**
	 * Returns an open batch for the mask or creates one. Masks are compared by reference, which
	 * matches because batchFile passes the string object stored in vBatchURLMasks.
	 */
	public static BatchStub getBatch(String mask, String url){
		int  n = vBatchList.size();
		BatchStub batch;
		
		for (int i=0; i<n; i++){
			batch = vBatchList.elementAt(i);
			if (batch.sURLMask == mask && batch.vStubList.size() <= 10){
				return batch;
			}
		}
		batch = new BatchStub();
		batch.sURLMask = mask;
		batch.sURL = url;
		vBatchList.addElement(batch);
		return batch;
	}    
	
	/**
	 * Adds the stub to a batch for the first registered mask that prefixes the resolved URL and
	 * returns true; returns false when no mask matches, so loadFile requests the file directly.
	 */
	public static boolean batchFile(FileStub stub, String url){
		int  n = vBatchURLMasks.size();
		String   mask;
		BatchStub bstub;
		
		for (int i=0; i<n; i++){
			mask = vBatchURLMasks.elementAt(i);
			if (url.startsWith(mask)){
				bstub = getBatch(mask, vBatchURLs.elementAt(i));
				if (bstub != null){
					bstub.vStubList.addElement(stub);
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Starts every batch and empties the list, so loads in the next update start new batches.
	 */
	public static void sendBatches(){
		int  n = vBatchList.size();
		BatchStub   stub;
		
		for (int i=0; i<n; i++){
			stub = vBatchList.elementAt(i);
			stub.endBatch();
		}
		vBatchList.removeAllElements();
	}
	
	/**
	 * Registers or updates a mask to batch URL mapping kept in two parallel vectors at the same
	 * index; a null or empty url removes the mask. Masks are matched by equals here but by prefix
	 * in batchFile.
	 */
	public static void setHttpBatch(String mask, String url){
		int  n = vBatchURLMasks.size();
		String  bmask;
		
		for (int i=0; i<n; i++){
			bmask = vBatchURLMasks.elementAt(i);
			if (bmask.equals(mask)){
				if (url != null && url.length() > 0){
					vBatchURLs.setElementAt(url, i);
				} else {
					vBatchURLMasks.removeElementAt(i);
					vBatchURLs.removeElementAt(i);
				}
				return;
			}
		}
		vBatchURLMasks.addElement(mask);
		vBatchURLs.addElement(url);
	}
	
	/**
	 * Copies the entries of /com/cache.zip from the class path into cacheDir under their entry
	 * names, replacing existing files and creating folders; any error is printed and ends the
	 * extraction.
	 */
	public static void extractCacheFile(){
		try { 
			int    n = 0;
			InputStream  is = HyperApp.class.getResourceAsStream("/com/cache.zip");
			ZipInputStream  zis;
			ZipEntry ze;
			
			if (is != null){
				zis = new ZipInputStream(is);
				ze=zis.getNextEntry();
				while (ze != null)  {   // count entries
					n++;
					zis.closeEntry();
					ze=zis.getNextEntry();
				}
				zis.close();
				is.close();
			}
			
			is = HyperApp.class.getResourceAsStream("/com/cache.zip");
			if (is != null) {
				int i = 0;
		        
		        zis = new ZipInputStream(is);
				ze=zis.getNextEntry();
				while (ze != null)  {   // extract each entry into the cache folder
					i++;
					
					Thread.sleep(5);
					
					String entryName=ze.getName();
					File   cacheFile = new File(cacheDir, entryName);
					if (!ze.isDirectory()) {
						// An existing file is deleted first, then the entry is copied in 1 KB
						// chunks until read returns -1.
						if (cacheFile.exists()) cacheFile.delete();
						FileOutputStream   fos = new FileOutputStream(cacheFile);
			            byte[] readContent = new byte[1024];  
			            int readCount = zis.read(readContent, 0, 1024);  
			            while (readCount > -1) {  
			                fos.write(readContent, 0, readCount);  
			                readCount = zis.read(readContent, 0, 1024);  
				        }  
				        fos.close();
					} else if (!cacheFile.exists()){
						cacheFile.mkdirs();
					}
					zis.closeEntry();
					ze=zis.getNextEntry();
				}
				zis.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
