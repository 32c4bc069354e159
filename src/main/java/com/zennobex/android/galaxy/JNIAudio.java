/*
 * Streams 16-bit PCM from native code to an AudioTrack on its own thread. The static settings and
 * the single live instance are shared: startDevice replaces any running instance, and reset stops
 * it and changes the settings, which the next startDevice's thread reads when it begins. The
 * thread asks native code to fill each buffer, and while paused it writes silence instead, so the
 * track keeps playing.
 */
package com.zennobex.android.galaxy;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JNIAudio implements Runnable {
	private static int iSampleRate = 8000;
	private static int iSamplePerBuffer = 200;
	private static int iIsStereo = 1;
	/**
	 * Bytes per buffer are samples times channels times two bytes per sample; the defaults give
	 * 200 × 2 × 2 = 800.
	 */
	private static int iBufSize = iSamplePerBuffer*(iIsStereo+1)*2;
	private static boolean bPaused = false;
	
	private static JNIAudio iAudioInstance = null;
	
	public static void onResume(){
		bPaused = false;
	}
	
	public static void onPause(){
		bPaused = true;
	}
	
	public static void startDevice(){
		stopDevice();
		iAudioInstance  = new JNIAudio();
		iAudioInstance.start();
	}
	
	public static void stopDevice(){
		if (iAudioInstance != null){
			iAudioInstance.stop();
			iAudioInstance = null;
		}
	}
	
	public static void reset(int samplerate,int sampleperbuffer,int isstereo){
		stopDevice();
		iSampleRate = samplerate;
		iSamplePerBuffer = sampleperbuffer;
		iIsStereo = isstereo;
		iBufSize = iSamplePerBuffer*(iIsStereo+1)*2;
	}
	
	private static native void nativeCopyBuffer(byte[] oBuf);
	
	private Thread iThread = null;
	private volatile boolean bRunning = false;
	private volatile boolean bStopped = false;
	private AudioTrack oAudioTrack = null;
	
	private void start(){		
		iThread = new Thread(this);
		iThread.start();		
	}
	
	/**
	 * Only flags the loop to end; the thread finishes its current write, then stops and releases
	 * the track itself.
	 */
	private void stop(){
		bStopped	= true;
		bRunning	= false;
		iThread		= null;
	}
	public void run(){
		// Covers a stop that lands before the thread has begun.
		if (bStopped){
			return;
		}
		int curbuffer = 0;
		// Native code fills these four arrays in turn, using the next one on each pass.
		byte[][] buffers = new byte[4][iBufSize];
		byte[] zerobuffer = new byte[iBufSize];
		int minsize = AudioTrack.getMinBufferSize(iSampleRate,
				(1==iIsStereo)?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		oAudioTrack 	= new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
				(1==iIsStereo)?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO, 
				AudioFormat.ENCODING_PCM_16BIT, minsize, AudioTrack.MODE_STREAM);
		
		try{
			oAudioTrack.play();
			oAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		}
		catch(Exception e){
			try{
				oAudioTrack.release();
			}
			catch(Exception e2){
				e2.printStackTrace();
			}
			oAudioTrack = null;
			e.printStackTrace();
			return;
		}
		
		bRunning	= true;
		while(bRunning && !bStopped){			
			byte[] buffer;
			if (bPaused){ 
				buffer = zerobuffer;
			}
			else{
				buffer = buffers[curbuffer];
				nativeCopyBuffer(buffer);			
				curbuffer = (curbuffer + 1)%4;
			}
			// In streaming mode this write blocks until the track accepts the data, which paces
			// the loop to the sample rate.
			oAudioTrack.write(buffer, 0, buffer.length);
		}
		
		try{
			oAudioTrack.stop();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		try{
			oAudioTrack.release();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		oAudioTrack = null;					
	}
}
