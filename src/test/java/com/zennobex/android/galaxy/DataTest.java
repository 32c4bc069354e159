/*
 * Checks data handling inside a running app under the AppRunner rule: cookies per domain and their
 * persistence, stream reads with seek and tell, audio output while focused and paused, the binary
 * wire format's round trip, and JNIGraph2D's sample-size rule.
 */
package com.zennobex.android.galaxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@Rule
	public final AppRunner app = new AppRunner();

	@Test
	public void cookiesAreKeptPerDomain() {
		JNIDomain a = (JNIDomain) JNIDomain.createDomain("a.example");
		a.setCookie("k", "a b;é", 0, false);
		a.setCookie("local", "x", 0, true);
		a.setCookie("old", "y", -1000, false);
		a.setCookie("later", "z", 60000, false);
		assertNull(a.getCookie("old"));
		// With later=z and separators removed only k may remain, so the expired and local cookies
		// are left out; values are percent-encoded per UTF-8 byte, 'é' as %c3%a9.
		assertEquals("k=a%20b%3b%c3%a9", a.getCookieURI(";").replace("later=z", "").replace(";", ""));
		JNIDomain again = (JNIDomain) JNIDomain.createDomain("a.example");
		assertEquals("a b;é", again.getCookie("k"));
		assertEquals("x", again.getCookie("local"));
		assertEquals("z", again.getCookie("later"));
		assertNull(((JNIDomain) JNIDomain.createDomain("b.example")).getCookie("k"));
		again.clearCookies();
		assertNull(again.getCookie("k"));
		// After clearCookies a new JNIDomain still finds k; only releaseDomain plus deleteDomains
		// removes it.
		assertEquals("a b;é", new JNIDomain("a.example").getCookie("k"));
		JNIDomain.releaseDomain(again);
		JNIDomain.deleteDomains();
		assertNull(new JNIDomain("a.example").getCookie("k"));
	}

	@Test
	public void streamsReadSeekAndTell() throws Exception {
		byte[] config = HyperApp.class.getResourceAsStream("/com/res/config.xml").readAllBytes();
		JNIStream s = (JNIStream) JNIStream.open("res://res/config.xml", 0);
		assertEquals("<?xml", new String(s.read(5)));
		assertEquals(5, s.tell());
		s.seek(2, 1);
		// Origin 1 counts from the current position: 5 read plus 2 gives offset 7.
		assertEquals(config[7], s.read(1)[0]);
		s.seek(0, 2);
		assertEquals(config.length, s.tell());
		// At the end a read gives an empty array; a closed stream or a missing file gives null
		// instead.
		assertEquals(0, s.read(10).length);
		s.seek(-2, 2);
		assertEquals(config.length - 2, s.tell());
		assertArrayEquals(Arrays.copyOfRange(config, config.length - 2, config.length), s.read(10));
		s.seek(1, 0);
		assertEquals("?xml", new String(s.read(4)));
		s.close();
		assertNull(s.read(1));
		File f = new File(JNIFileLoader.tempDir, "s.bin");
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((JNIStream) JNIStream.open(f.getPath(), 0)).read(10));
		assertNull(((JNIStream) JNIStream.open(f.getPath() + ".none", 0)).read(1));
	}

	@Test
	public void audioStreamsTheEngineAndSilenceWhilePaused() throws Exception {
		final AtomicReference<byte[]> last = new AtomicReference<byte[]>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				last.set(data.clone());
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			JNIAudio.reset(8000, 100, 0);
			app.act.onWindowFocusChanged(true);
			JNIAudio.startDevice();
			// The first buffer written once focused and started must carry sound and be 200 bytes
			// long.
			assertEquals(200, waitForData(last, true).length);
			// Losing focus must keep the track fed with all-zero buffers, and onResume must bring
			// sound back.
			app.act.onWindowFocusChanged(false);
			waitForData(last, false);
			JNIAudio.onResume();
			waitForData(last, true);
		} finally {
			JNIAudio.stopDevice();
			JNIAudio.reset(8000, 200, 1);
			Thread.sleep(100);
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	/**
	 * Clears last and waits 20 ms, so only a buffer written meanwhile counts; returns it once its
	 * all-zero state matches sound, failing after 5 seconds.
	 */
	static byte[] waitForData(AtomicReference<byte[]> last, boolean sound) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			last.set(null);
			Thread.sleep(20);
			byte[] data = last.get();
			boolean heard = false;
			for (int i = 0; data != null && i < data.length; i++) heard |= data[i] != 0;
			if (data != null && heard == sound) return data;
		}
		fail(sound ? "no tone" : "no silence");
		return null;
	}

	@Test
	public void wireFormatReadsBackAsWritten() throws Exception {
		JMGSOutputBuf out = new JMGSOutputBuf();
		out.WriteInt(1);
		// Integers go out little-endian: 1 becomes 01 00 00 00.
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, out.ToByteArray());
		out.WriteInt(-2);
		out.WriteUInt32(1);
		out.WriteUInt32(0xFFFFFFFEL);
		out.WriteShort(-3);
		out.WriteChar('é');
		out.WriteStr("abc");
		out.WriteStr("");
		out.WriteUTF8("héllo");
		out.WriteUTF8(null);
		out.WriteUTF8("");
		out.WriteLong(Long.MIN_VALUE + 5);
		out.Write(new byte[] { 9, 8, 7 });
		out.WriteInt(1000);
		JMGSInputBuf in = new JMGSInputBuf();
		in.SetBuf(out.ToByteArray());
		assertEquals(1, in.ReadInt());
		assertEquals(-2, in.ReadInt());
		assertEquals(1, in.ReadUInt32());
		assertEquals(0xFFFFFFFEL, in.ReadUInt32());
		assertEquals(-3, in.ReadShort());
		assertEquals('é', in.ReadChar());
		assertEquals("abc", in.ReadStr());
		assertEquals("", in.ReadStr());
		assertEquals("héllo", in.ReadUTF8());
		// A null string round-trips as null, apart from the empty one.
		assertNull(in.ReadUTF8());
		assertEquals("", in.ReadUTF8());
		assertEquals(Long.MIN_VALUE + 5, in.ReadLong());
		byte[] raw = new byte[3];
		in.ReadData(raw);
		assertArrayEquals(new byte[] { 9, 8, 7 }, raw);
		in.Reset();
		assertEquals(1, in.ReadInt());
		// The prefix claims 9 but fewer bytes follow, so reading must throw EOFException rather
		// than return a short string.
		in.SetBuf(new byte[] { 9, 0, 0, 0, 'a', 0 });
		try {
			in.ReadStr();
			fail();
		} catch (EOFException e) {
		}
		in.SetBuf(new byte[] { 9, 0, 0, 0, 'a' });
		try {
			in.ReadUTF8();
			fail();
		} catch (EOFException e) {
		}
	}

	@Test
	public void sampleSizeKeepsBothBoundsInPowersOfTwoThenEights() {
		assertEquals(1, sample(100, 100, 100, 10000));
		// lower = ceil(sqrt(3000000 / 480000)) = 3 beats upper = min(2, 1) = 1, and 3 rounds up to
		// the power of two 4.
		assertEquals(4, sample(2000, 1500, 800, 480 * 1000));
		assertEquals(8, sample(6400, 4800, 640, -1));
		// upper = 900 / 100 = 9 wins over lower = 1; above 8 it rounds to the next multiple of 8,
		// (9 + 7) / 8 * 8 = 16.
		assertEquals(16, sample(900, 900, 100, -1));
		assertEquals(1, sample(900, 900, -1, -1));
		// With no side bound lower = ceil(sqrt(23040000 / 40000)) = 24 is used, already a multiple
		// of 8.
		assertEquals(3 * 8, sample(4800, 4800, -1, 40000));
	}

	static int sample(int w, int h, int minSide, int maxPixels) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = w;
		o.outHeight = h;
		return JNIGraph2D.computeSampleSize(o, minSide, maxPixels);
	}
}
