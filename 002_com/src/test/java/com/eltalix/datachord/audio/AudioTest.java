/*
 * Plays a vecmat vector with audio play and reads back what SoundStandIn's output line received.
 * play waits for the line to close, checks the channel count and the 16 kHz rate, and decodes the
 * bytes as 16-bit samples.
 */
package com.eltalix.datachord.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.junit.Test;

import com.eltalix.datachord.Main;

import stubs.sound.SoundStandIn;
import tcl.lang.Interp;

/** audio play through the stand-in sound device (stubs.sound.SoundStandIn), which keeps the bytes. */
public class AudioTest {

	static short[] play(Interp interp, String args, int nChannels, String result) throws Exception {
		SoundStandIn.last = null;
		interp.eval("audio play audiov " + args);
		assertEquals(result, interp.getResult().toString());
		// Polls up to 200 times 50 ms, 10 s in all, so the bytes are complete before they are
		// read.
		for (int i = 0; i < 200 && (SoundStandIn.last == null || !SoundStandIn.last.closed); i++) {
			Thread.sleep(50);
		}
		SoundStandIn.Out line = SoundStandIn.last;
		assertTrue(line.closed);
		assertEquals(nChannels, line.getFormat().getChannels());
		assertEquals(16000f, line.getFormat().getSampleRate(), 0);
		// ByteBuffer is big-endian by default; stereo samples come interleaved, left then right.
		ShortBuffer sb = ByteBuffer.wrap(line.bytes.toByteArray()).asShortBuffer();
		short[] s = new short[sb.remaining()];
		sb.get(s);
		return s;
	}

	@Test
	public void playsTheVectorInOneAndTwoChannelsAndTheSweep() throws Exception {
		Interp interp = Main.createInterp();
		// y = 2i at 1 ms dwell: the spline is the line 2000 t, so sample i of 16 kHz is i/8; 145 lie in range
		interp.eval("vecmat new 10 audiov; vecmat list2vec audiov {0 2 4 6 8 10 12 14 16 18}; vecmat dwell audiov 0.001");
		short[] mono = play(interp, "-nchannels 1", 1, "160 145");
		assertEquals(145, mono.length);
		for (int i = 0; i < 145; i++) {
			// Full scale 16000 belongs to the vector's largest value, 18, which is reached at i =
			// 144.
			assertEquals(16000.0 * (i / 8.0) / 18.0, mono[i], 1.0);
		}
		// two channels pan from left to right: the whole signal plays, right channel loudest at the end
		short[] stereo = play(interp, "", 2, "160 145");
		assertEquals(290, stereo.length);
		// The right channel peaks at the last sample, value 18 times pan 144/159. There right is
		// 16000 and left is 16000 x 15/144, about 1667.
		double max = 144 / 8.0 * 144 / 159.0;
		for (int i = 0; i < 145; i++) {
			double f = i / 159.0;
			assertEquals(16000.0 * i / 8.0 * (1 - f) / max, stereo[2 * i], 1.0);
			assertEquals(16000.0 * i / 8.0 * f / max, stereo[2 * i + 1], 1.0);
		}
		// the 10 s sweep fills exactly 160000 frames, sounding up to its end
		short[] sweep = play(interp, "-swmode", 2, "160 160000");
		assertEquals(320000, sweep.length);
		int loudEnd = 0;
		// The last 1000 shorts are the final 500 stereo frames.
		for (int i = 319000; i < 320000; i++) {
			loudEnd = Math.max(loudEnd, Math.abs(sweep[i]));
		}
		assertTrue(loudEnd > 10000);
		interp.eval("catch {audio play nosuchvec} m; set m");
		assertEquals("Vector nosuchvec doesn't exist", interp.getResult().toString());
	}

	@Test
	public void scalesByTheLargestMagnitude() throws Exception {
		Interp interp = Main.createInterp();
		interp.eval("vecmat new 6 audiov; vecmat list2vec audiov {-4 -3 -2 -1 0 1}; vecmat dwell audiov 0.001");
		short[] mono = play(interp, "-nchannels 1", 1, "96 81");
		// The largest magnitude, 4, maps to 16000, so -4 gives -16000, and sample 80, 5 ms in at
		// the value 1, gives 4000.
		assertEquals(-16000, mono[0]);
		assertEquals(4000, mono[80]);
	}
}
