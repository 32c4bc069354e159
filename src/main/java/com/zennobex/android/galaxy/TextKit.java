package com.zennobex.android.galaxy;

public class TextKit {
	// "http://host/a/b.png?x=1#top" -> "png"
	public static String getFileExt(String url) {
		int i = url.indexOf('?');
		if (i >= 0) url = url.substring(0, i);
		i = url.indexOf('#');
		if (i >= 0) url = url.substring(0, i);
		url = url.substring(url.lastIndexOf('/') + 1);
		i = url.lastIndexOf('.');
		return (i >= 0) ? url.substring(i + 1) : "";
	}

	public static int getCacheSlotNum(String url) {
		return url.hashCode() & 0x1f;
	}

	// Each char maps on its own: letters, digits, '.', '-' and '*' stay, any other char
	// becomes '_' and two hex digits per UTF-8 byte, so a mask's parts around '*' stay
	// the start and end of the names it matches.
	public static String getURLCacheName(String url, String app) {
		StringBuffer sb = new StringBuffer();
		if (app != null) {
			sb.append(app);
			sb.append('#');
		}
		try {
			byte[] bytes = url.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int c = bytes[i] & 0xff;
				if (c < 0x80 && (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '*')) {
					sb.append((char) c);
				} else {
					sb.append(String.format("_%02x", c));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
