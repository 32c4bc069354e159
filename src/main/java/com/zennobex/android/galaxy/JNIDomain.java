/*
 * Keeps each domain's cookies in memory and on disk. The cookies are loaded from a file in the
 * cache directory when the object is built, and setCookie rewrites that whole file after every
 * change. Expiry is an absolute time in milliseconds, with 0 meaning no expiry, and expired
 * cookies are skipped both on load and on read. getCookieURI joins the non-local live cookies into
 * one string and percent-encodes each value with the UTF-8 encoder at the end of the file.
 */
package com.zennobex.android.galaxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JNIDomain {
	private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";
	/**
	 * Holds every domain from createDomain until releaseDomain or initDomain drops it.
	 */
	private static Vector<JNIDomain> vDomains = new Vector<JNIDomain>();		
	private String sFileName = "";
	public class Cookie {
		public String sKey;
		public String sVal;
		public long iExpire;
		public boolean bLocal;	

		public Cookie() {
			iExpire = 0;
			bLocal = false;
		}

		/**
		 * An empty key is the marker written for a cookie lacking a key or value, and no further
		 * fields follow it.
		 */
		public void read(DataInputStream in) {
			try {
				sKey = in.readUTF();

				if (sKey.length() > 0) {
					sVal = in.readUTF();
					iExpire = in.readLong();
					bLocal = in.readBoolean();
				} else {
					sVal = null;
					iExpire = 0;
					bLocal = true;
				}
			} catch (IOException ie) {
				iExpire = 0;
			}
		}

		public void write(DataOutputStream out) {
			try {
				if (sVal == null || sKey == null) {
					out.writeUTF("");
				} else {
					out.writeUTF(sKey);
					out.writeUTF(sVal);
					out.writeLong(iExpire);
					out.writeBoolean(bLocal);
				}
			} catch (IOException ie) {
				iExpire = 0;
			}
		}
	}

	private Hashtable<String,Cookie> htCookies = new Hashtable<String,Cookie>();		
	
	public JNIDomain(String domain){
		DataInputStream data = null;
		FileInputStream file = null;	
		try {				
			File dmfile = null;					
			try{
				// The name is derived from the domain through SHACode, so each domain maps to its
				// own file.
				sFileName = "cookie_"+SHACode.getCode(domain)+".ck";
				dmfile = new File(JNIFileLoader.cacheDir, sFileName);
				if (!dmfile.canRead()){				
					dmfile = null;
				}
			}
			catch(Exception e){
				dmfile = null;
			}
			
			try{					
				if (dmfile != null){
					file = new FileInputStream(dmfile);
					data = new DataInputStream(file);	
				}
				else{
					data = null;
				}
			}catch (Exception e){												
				e.printStackTrace();
				data = null;
			}
			
			if (data != null){
				try
				{
					long curtime = System.currentTimeMillis();
					// The file holds an int count followed by that many cookies in Cookie.write
					// format; an empty file throws on this read, and no cookies are loaded.
					int n = data.readInt();

					for (int i = 0; i < n; i++)
					{
						Cookie ck = new Cookie();
						ck.read(data);

						if (ck.iExpire > curtime || ck.iExpire == 0)
						{
							htCookies.put(ck.sKey, ck);
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}			
		} finally {
			try {
				if (file != null) file.close();
				if (data != null) data.close();				
			} catch (Exception e) {				
			}
		}
	}
	
	public static void initDomain(){
		vDomains.clear();
	}
	
	public static void deleteDomains(){
		// Deletes only the files on disk; domains already in memory keep their cookies.
		File[] files = JNIFileLoader.cacheDir.listFiles();
		if (files != null){
			for (int i = 0; i < files.length; i++) {
				try{
					if (files[i].getName().startsWith("cookie_")){
						files[i].delete();
					}
				}
				catch(Exception e){
				}
			}
		}
	}
	
	public static Object createDomain(String domain){
		JNIDomain dm = new JNIDomain(domain);
		vDomains.addElement(dm);		
		return dm;
	}
	
	public static void releaseDomain(Object obj){
		vDomains.removeElement(obj);
	}
	
	public void saveCookie()
	{
		DataOutputStream data = null;			
		try {
			File dmfile = new File(JNIFileLoader.cacheDir, sFileName);	
			// Opening the stream truncates the file before anything is written.
			data = new DataOutputStream(new FileOutputStream(dmfile));
		}catch (Exception e) {
			return;
		}
		
		int n = 0;
		Enumeration<String> emu = htCookies.keys();

		while (emu.hasMoreElements())
		{
			emu.nextElement();
			n++;
		}

		// With no cookies nothing follows the truncation, so the file stays empty, and the next
		// load finds no count and loads nothing.
		if (n > 0 && data != null)
		{
			try
			{
				data.writeInt(n);

				emu = htCookies.keys();
				while (emu.hasMoreElements())
				{
					String key = emu.nextElement();
					Cookie ck = htCookies.get(key);
					ck.write(data);
				}
				data.close();
			}
			catch (Exception e)
			{
				try
				{					
					data.close();
				}
				catch (IOException e1)
				{				
				}
			}
		}
		else
		{
			try
			{
				data.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public String getCookie(String key)
	{
		Cookie ck = htCookies.get(key);
		if (ck != null && (ck.iExpire > System.currentTimeMillis() || ck.iExpire == 0))
		{
			return ck.sVal;
		}
		return null;
	}

	public void setCookie(String key, String val, long expire, boolean local)
	{
		Cookie ck = htCookies.get(key);

		if(ck != null)
		{
			ck.sVal = val;
			// expire is relative: 60000 stores the current time plus one minute, while 0 stores 0,
			// which never expires.
			ck.iExpire = (expire != 0) ? (System.currentTimeMillis() + expire) : 0;
			ck.bLocal = local;
			saveCookie();
		}
		else
		{
			ck = new Cookie();
			ck.sKey = key;
			ck.sVal = val;
			ck.iExpire = (expire != 0) ? (System.currentTimeMillis() + expire) : 0;
			ck.bLocal = local;

			htCookies.put(key, ck);

			saveCookie();
		}
	}

	public void clearCookies()
	{
		// Clears memory only; the file keeps the old cookies until the next saveCookie.
		htCookies.clear();
	}

	public String getCookieURI(String sep)
	{
		long cur = System.currentTimeMillis();
		Enumeration<Cookie> e = htCookies.elements();
		StringBuffer tmp = new StringBuffer();
		Cookie ck;

		while (e.hasMoreElements())
		{
			ck = e.nextElement();

			// Local, empty and expired cookies are left out.
			if (ck.sVal != null && 
					ck.sVal.length() > 0 && 
					(ck.iExpire > cur || ck.iExpire == 0) && 
					!ck.bLocal)
			{
				tmp.append(ck.sKey);
				tmp.append("=");
				tmp.append(encode(ck.sVal, false));
				tmp.append(sep);
			}
		}

		// Drops the trailing separator: with sep ";" and cookies a=1 and b=2, "a=1;b=2;" becomes
		// "a=1;b=2", in the table's enumeration order.
		if (tmp.length() > 1)
		{
			tmp.deleteCharAt(tmp.length() - 1);
		}

		return tmp.toString();
	}
	
	//Encode Utils
	private static String encode(String input, boolean fullUri)
    {
        // Returns input itself when nothing needs escaping; the buffer is created only at the
        // first char that must be escaped.
        byte[] utf8buf = null;
        StringBuffer sb = null;
        int length = input.length();

        for (int k = 0; k != length; ++k)
        {
            char ch = input.charAt(k);

            if (encodeUnescaped(ch, fullUri))
            {
                if (sb != null)
                {
                    sb.append(ch);
                }

                continue;
            }
            else
            {
                if (sb == null)
                {
                    sb = new StringBuffer(length + 3);
                    // Appending the whole input and cutting it to length k copies the prefix
                    // already scanned, all of which passed unescaped.
                    sb.append(input);
                    sb.setLength(k);
                    utf8buf = new byte[6];
                }
            }

            int ucs4;

            // Combine a surrogate pair into one code point
            if (ch >= 0xD800 && ch <= 0xDBFF)
            {
                // A high surrogate takes the next char as its low half and advances k past it.
                char high = ch;
                char low = input.charAt(++k);
                ucs4 = ((high - 0xD800) << 10) + (low - 0xDC00) + 0x10000;
            }
            else
            {
                ucs4 = ch;
            }

            // Example: é (U+00E9) becomes the bytes C3 A9 and is emitted as "%c3%a9", with
            // lowercase hex from toHexChar.
            int utf8Length = oneUcs4ToUtf8Char(utf8buf, ucs4);

            for (int j = 0; j < utf8Length; ++j)
            {
                int d = 0xff & utf8buf[j];
                sb.append('%');
                sb.append(toHexChar(d >>> 4));
                sb.append(toHexChar(d & 0xf));
            }
        }

        return (sb != null) ? sb.toString() : input;
    }

	/**
	 * Letters, digits and -_.!~*'() pass through, and with fullUri the reserved set does too;
	 * getCookieURI passes false, so reserved characters in values are escaped.
	 */
	private static boolean encodeUnescaped(char c, boolean fullUri)
    {
        if (('A' <= c && c <= 'Z')
            || ('a' <= c && c <= 'z')
            || ('0' <= c && c <= '9')
            || "-_.!~*'()".indexOf(c) >= 0)
        {
            return true;
        }

        if (fullUri)
        {
            return URI_DECODE_RESERVED.indexOf(c) >= 0;
        }

        return false;
    }

	/**
	 * Writes ucs4Char as UTF-8 into utf8Buffer and returns the byte count. Values below 0x800 take
	 * two bytes, and each further 5 bits of value add one byte; trailing bytes carry 6 bits each
	 * behind a 10 prefix. Tracing U+20AC: 0x20AC >>> 11 is 4, one shift clears it, so the length
	 * is 3 and the bytes are E2 82 AC.
	 */
	private static int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char)
    {
        int utf8Length = 1;

        if ((ucs4Char & ~0x7F) == 0)
        {
            utf8Buffer[0] = (byte)ucs4Char;
        }
        else
        {
            int i;
            int a = ucs4Char >>> 11;
            utf8Length = 2;

            while (a != 0)
            {
                a >>>= 5;
                ++utf8Length;
            }

            i = utf8Length;

            while (--i > 0)
            {
                utf8Buffer[i] = (byte)((ucs4Char & 0x3F) | 0x80);
                ucs4Char >>>= 6;
            }

            // 256 - (1 << (8 - n)) sets the top n bits, 0xC0 for two bytes and 0xE0 for three, and
            // the remaining high bits of the value are added below them.
            utf8Buffer[0] = (byte)(256 - (1 << (8 - utf8Length)) + ucs4Char);
        }

        return utf8Length;
    }

	private static char toHexChar(int i)
    {
        // Maps 0–15 to '0'–'9' and 'a'–'f'.
        if (i < 10)
        {
            return (char)(i + '0');
        }
        else
        {
            return (char)((i - 10) + 'a');
        }
    }
}
