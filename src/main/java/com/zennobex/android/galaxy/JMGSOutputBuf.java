/*
 * Builds a byte array in the little-endian format that JMGSInputBuf reads. Values are byte-swapped
 * before the big-endian DataOutputStream writes, and all output collects in an in-memory buffer
 * that ToByteArray returns. Reset empties that buffer so the same object can build another
 * message.
 */
package com.zennobex.android.galaxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class JMGSOutputBuf {
	private ByteArrayOutputStream	iOutByteBuf;
	private DataOutputStream		iOutBuf;

	public JMGSOutputBuf(){
		iOutByteBuf = new ByteArrayOutputStream();
		iOutBuf = new DataOutputStream(iOutByteBuf);
	}

	public int Size() {
		return iOutByteBuf.size();
	}

	public byte[] ToByteArray() {
		return iOutByteBuf.toByteArray();
	}

	public void Reset(){
		iOutByteBuf.reset();
	}

	public void Write(byte[] b) throws IOException{
		iOutBuf.write(b);
	}
	
	public void Write(byte b[], int off, int len) throws IOException{
		iOutBuf.write(b, off, len);
	}
	
	/**
	 * Written big-endian without a swap, matching JMGSInputBuf.ReadLong.
	 */
	public void WriteLong(long v) throws IOException{
		iOutBuf.writeLong(v);
	}
	
	// Data is little-endian; swap the bytes before the big-endian write
	public void WriteInt(int value) throws IOException{
		// Example: 1 becomes 0x01000000, so the bytes written are 01 00 00 00.
		int tmp = (value << 24) | ((value << 8) & 0x00FF0000) | 
				  ((value >> 8) & 0x0000FF00) | ((value >> 24) & 0x000000FF);
		iOutBuf.writeInt(tmp);
	}

	public void WriteUInt32(long value) throws IOException{
		int tmp = (int)((value << 24) | ((value << 8) & 0x00FF0000) | 
				  ((value >> 8) & 0x0000FF00) | ((value >> 24) & 0x000000FF));
		iOutBuf.writeInt(tmp);
	}	

	public void WriteShort(int value) throws IOException{
		// Only the low 16 bits of value are kept, and they are swapped into little-endian order.
		int tmp = ((value << 8) & 0xFF00) | ((value >> 8) & 0x00FF);
		iOutBuf.writeShort(tmp);
	}

	public void WriteChar(char value) throws IOException{
		int tmp = ((value << 8) & 0xFF00) | ((value >> 8) & 0x00FF);
		iOutBuf.writeShort(tmp);
	}

	public void WriteStr(String value) throws IOException{
		int len = value.length();
		int i;
		WriteInt(len);
		for (i=0; i < len; i++){
			WriteChar(value.charAt(i));
		}
		// An odd count gets one zero unit so the body stays a multiple of four bytes, as
		// JMGSInputBuf.ReadStr expects.
		if ((len & 0x0001)!=0) WriteChar('\0');
	}

	public void WriteUTF8(String value) throws IOException{
		// The length prefix counts UTF-8 bytes, not chars; null writes -1 and empty writes 0, and
		// the reader maps these back to null and an empty string.
		if (value != null && value.length() > 0)
        {
		byte[] buf = value.getBytes("UTF-8");
		WriteInt (buf.length );
		iOutBuf.write(buf);
        }
		else if (value != null)
        {
            WriteInt(0);
        }
        else
        {
            WriteInt(-1);
        }
	}

	public void close(){
		try{			
			iOutByteBuf.close();
			iOutBuf.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
}
