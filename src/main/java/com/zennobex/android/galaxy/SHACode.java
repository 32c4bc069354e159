package com.zennobex.android.galaxy;

import java.security.MessageDigest;

public class SHACode {
	// the first eight bytes of the SHA-1 digest of the string's UTF-8 bytes
	public static long getCode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			long code = 0;
			for (int i = 0; i < 8; i++) {
				code = (code << 8) | (digest[i] & 0xff);
			}
			return code;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
