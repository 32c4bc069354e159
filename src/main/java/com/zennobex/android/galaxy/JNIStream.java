package com.zennobex.android.galaxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIStream {

	private int pos = 0;
	private byte[] data = null;

	private JNIStream(String pathstr) {
		if(pathstr.startsWith("res://")) {
			String s = "/com/" + pathstr.substring(6);
			InputStream in = HyperJGX.class.getResourceAsStream(s);
			if(in != null) {
				try {
					byte[] b = new byte[256];
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					int n;
					while(true) {
						n = in.read(b);
						if(n > 0) {
							buf.write(b, 0, n);
						}
						if(n < 0) break;
					}
					this.data = buf.toByteArray();
					buf.close();
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			File file = new File(pathstr);
			if(file.exists() && file.canRead()) {
				int flen = (int) file.length();
				data = new byte[flen];
				try {
					final FileInputStream in = new FileInputStream(file);
					// Uses a single read call sized to the file length taken from File.length.
					in.read(data);
					in.close();
				} catch (Exception e) {
					data = null;
					e.printStackTrace();
				}
			}
		}
	}

	public static Object open(String pathstr, int mode) {
		return new JNIStream(pathstr);
	}

	public void close() {
		data = null;
	}

	public byte[] read(int count) {
		byte[] ret = null;
		if(data == null) {
			ret = null;
		} else {
			int len = data.length - pos;
			// Clamps the copy to the bytes that remain; at the end it returns an empty array.
			if(count < len) len = count;
			ret = new byte[len];
			System.arraycopy(data, pos, ret, 0, len);
			pos += len;
		}
		return ret;
	}

	public int write(byte[] buffer) {
		return 0;
	}

	public int seek(int offset, int whence) {
		// An unknown whence leaves pos unchanged, and every call returns 0.
		switch(whence) {
		case 0: 	// SEEK_SET
			pos = offset;
			break;
		case 1:		// SEEK_CUR
			pos += offset;
			break;
		case 2:		// SEEK_END
			pos = (data == null) ? 0 : data.length + offset;
			break;
		}
		return 0;
	}

	public int tell() {
		return pos;
	}

}
