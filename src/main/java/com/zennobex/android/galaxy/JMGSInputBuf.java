/*
 * Reads a byte array in a little-endian wire format: SetBuf wraps the array in a DataInputStream,
 * and the stream's big-endian int, short and char reads are byte-swapped here. Strings arrive as a
 * 32-bit length followed either by UTF-16 units padded to an even count, or by UTF-8 bytes. SetBuf
 * must run before any read, Reset or close, since the constructor leaves both streams null.
 */
package com.zennobex.android.galaxy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class JMGSInputBuf {
	ByteArrayInputStream iByteBuf;
	DataInputStream iInBuf;	
	
	public JMGSInputBuf(){
		iByteBuf = null;
		iInBuf = null;
	}
	
	public void SetBuf(byte[] buf){
		iByteBuf	= new ByteArrayInputStream(buf);
		iInBuf		= new DataInputStream(iByteBuf);
	}
	
	/**
	 * Moves back to the stream's mark, which is the start of the array unless a mark was set.
	 */
	public void Reset() throws IOException{
		iInBuf.reset();
	}
	
	public int ReadByte() throws IOException{
		return iInBuf.read();
	}
	
	public void ReadData(byte[] data) throws IOException{
		iInBuf.read(data);
	}

	// Data is little-endian; swap the bytes of the big-endian read
	public int ReadInt() throws IOException {		
		int value = iInBuf.readInt();
		// Example: the bytes 01 00 00 00 read as 0x01000000 and swap to 1.
		int tmp = (value << 24) | ((value << 8) & 0x00FF0000) |
				  ((value >> 8) & 0x0000FF00) | ((value >> 24) & 0x000000FF);
		return tmp;
	}
	
	public long ReadUInt32() throws IOException {		
		long value = iInBuf.readInt();
		long tmp = (value << 24) | ((value << 8) & 0x00FF0000) |
				  ((value >> 8) & 0x0000FF00) | ((value >> 24) & 0x000000FF);
		return tmp & 0xFFFFFFFFL;		
	}	
	
	/**
	 * Read in the stream's big-endian order, without the swap the other number readers apply.
	 */
	public long ReadLong() throws IOException {		
		return iInBuf.readLong();
	}	
	
	public int ReadChar() throws IOException{
		int value = iInBuf.readChar();
		int tmp = ((value << 8) & 0xFF00) | ((value >> 8) & 0x00FF); 
		return tmp;
	}
	
	public short ReadShort() throws IOException {
		short value = iInBuf.readShort();
		short tmp = (short)(((value << 8) & 0xFF00) | ((value >> 8) & 0x00FF));
		return tmp;
	}
	public String ReadStr() throws IOException{
		int  len = ReadInt();
		// Each unit takes two bytes, so a negative length or one above half the remaining bytes is
		// rejected before the array is allocated.
		if (len < 0 || len > iInBuf.available() / 2) {
			throw new EOFException();
		}
		char[] txt = new char[len];
		for (int i=0; i < len; i++){
			txt[i] = (char)ReadChar();
		}
		// An odd length carries one padding unit, which keeps the body a multiple of four bytes: 3
		// units read 6 bytes plus 2 bytes of padding.
		if ((len & 0x0001)!=0) {
			ReadChar();
		}
		return new String(txt);
	}
	
	public String ReadUTF8() throws IOException{
		int  len = ReadInt();
    	String s = null;
		// A negative length yields null and zero yields an empty string, matching the -1 and 0
		// that JMGSOutputBuf.WriteUTF8 writes.
		if (len > 0)
    	{
    		if (len > iInBuf.available()) {
    			throw new EOFException();
    		}
    		byte[] buf = new byte[len];
    		iInBuf.read(buf);
    		s = new String(buf, "UTF-8");
    	}
    	else if (len == 0)
    	{
    		s = "";
    	}

    	return s;
	}
	
	public void close(){
		try {
			iInBuf.close();
			iByteBuf.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
}
