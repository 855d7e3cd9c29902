/*
 * Runs two Robolectric tests. The first records an Android View through start, pause, resume, a
 * stop that is refused for being too early, and a real stop. It then checks the states reported to
 * the listener, the toasts, how many videos were saved, and the saved mp4's tracks, frame rate and
 * first-frame colour. The second test feeds a small RGB565 frame through the native colour
 * converter and compares its YUV output byte by byte, in planar and semi-planar layouts, with and
 * without a flip. The listener fills states, which await polls.
 */
package cn.milalia.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.os.Looper;
import android.view.View;

import cn.milalia.TestDevice;
import cn.milalia.biz.VideoInfo;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes the View draw real pixels, which the first-frame colour check depends
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewRecorderTest {
	/**
	 * The listener writes to this list from the recorder's own threads while await reads it on the
	 * test thread, so it is a copy-on-write list.
	 */
	private final List<Integer> states = new CopyOnWriteArrayList<Integer>();
	private ViewRecorder recorder;
	private View view;
	/**
	 * Counts frames across every frames() call, so the red/blue alternation carries on from one
	 * call to the next.
	 */
	private int frame;

	/** Draws a new colour every 40 ms, on Robolectric's clock (which the encoder ticks on) and the real one. */
	private void frames(long ms) throws InterruptedException {
		// Draws one frame per 40 ms step, so 1000 ms gives 25 frames (t = 0 to 960) and 400 ms
		// gives 10.
		for (long t = 0; t < ms; t += 40) {
			view.setBackgroundColor(frame++ % 2 == 0 ? Color.RED : Color.BLUE);
			recorder.onTheEndOfTheFrame();
			shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.MILLISECONDS);
			Thread.sleep(40);
		}
	}

	private void await(int state) throws InterruptedException {
		// Waits at most 500 rounds of 10 ms, about 5 s, for the newest state to be the wanted one.
		// Comparing the Integer with an int unboxes it, so this compares values.
		for (int i = 0; i < 500 && (states.isEmpty() || states.get(states.size() - 1) != state); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertEquals(state, (int) states.get(states.size() - 1));
	}

	@Test
	public void recordsViewIntoLocalVideo() throws Exception {
		TestDevice.addCodecs(CodecCapabilities.COLOR_FormatYUV420Planar);
		TestDevice.microphone(44100);
		view = new View(Robolectric.buildActivity(Activity.class).setup().get());
		// The video track is expected at exactly this size, 320x240.
		view.layout(0, 0, 320, 240);
		recorder = new ViewRecorder(view, "appkey");
		// the audio and video threads may both report the same state
		recorder.setOnRecorderStateListener((r, s) -> {
			// Only a repeat of the newest state is dropped, so a state reached again later is
			// kept, such as the second 2 in the expected list.
			if (states.isEmpty() || states.get(states.size() - 1) != s) {
				states.add(s);
			}
		});
		// the encoder profile is guessed from the codec list on a background thread
		for (int i = 0; i < 500 && !recorder.isAvailable(); i++) {
			Thread.sleep(10);
		}

		recorder.startRecorder();
		await(Recorder.STATE_STARTED);
		frames(1000);
		recorder.pauseRecorder();
		await(Recorder.STATE_PAUSED);
		frames(400);
		recorder.resumeRecorder();
		await(Recorder.STATE_RESUMED);
		// within 4 s of the (re)start a stop only shows the notice
		recorder.stopRecorder();
		// Runs the posted work so that ShadowToast can see the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(view.getContext().getString(cn.milalia.R.string.srec_duration_of_video_must_longger_than_4_secends),
				ShadowToast.getTextOfLatestToast());
		// The refused stop leaves the recorder started rather than paused or resumed. This is
		// where the second 2 in the expected state list comes from.
		assertEquals(Recorder.STATE_STARTED, recorder.getState());
		// 4200 ms after the resume is past the 4 s minimum, so the next stop is accepted.
		frames(4200);
		recorder.stopRecorder();
		await(Recorder.STATE_STOPPED);
		assertEquals(view.getContext().getString(cn.milalia.R.string.srec_muxing), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 2, 7, 0), states);

		VideoInfo video = VideoInfo.latest();
		// Exactly one video must exist, which shows the refused early stop saved nothing.
		assertEquals(1, VideoInfo.loadAll().size());
		Movie movie = MovieCreator.build(video.getPath());
		Track v = movie.getTracks().get(0);
		Track a = movie.getTracks().get(1);
		assertEquals("vide", v.getHandler());
		assertEquals(320, (int) v.getTrackMetaData().getWidth());
		assertEquals(240, (int) v.getTrackMetaData().getHeight());
		// frames at 25 fps, the first one showing the View (red or blue)
		int n = v.getSamples().size();
		assertTrue("frames " + n, n > 50);
		// Each frame lasts 1000 ticks of a 25000-per-second timescale, which is 40 ms per frame,
		// or 25 fps.
		assertEquals(n * 1000L, v.getDuration());
		assertEquals(25000, v.getTrackMetaData().getTimescale());
		Picture first = FrameGrab.getFrameFromFile(new File(video.getPath()), 0);
		// Adding 128 brings the stored chroma value back onto the 0–255 scale of the expected
		// numbers. Only the first U and the first V sample are checked.
		int u = first.getPlaneData(1)[0] + 128;
		int w = first.getPlaneData(2)[0] + 128;
		// U near 90 with V near 240 is red, as in the conversion test, and U near 240 with V near
		// 110 is BT.601 video-range blue. A summed distance under 8 allows for encoding loss.
		assertTrue(u + "," + w, Math.abs(u - 90) + Math.abs(w - 240) < 8 || Math.abs(u - 240) + Math.abs(w - 110) < 8);
		assertEquals("soun", a.getHandler());
		// Dividing the duration by the timescale gives the audio length in seconds, which must be
		// over 4.5 s.
		assertTrue(a.getDuration() / (double) a.getTrackMetaData().getTimescale() > 4.5);
	}

	/**
	 * Packs the pixels as 16-bit values in the platform's native byte order. It then converts a
	 * frame 2 pixels wide and length/2 rows high, and returns the YUV420 bytes. Eight pixels give
	 * 8 Y bytes plus 4 chroma bytes, 12 in all.
	 */
	private static byte[] convert(int format, boolean flip, short... rgb565) {
		ByteBuffer src = ByteBuffer.allocateDirect(rgb565.length * 2).order(java.nio.ByteOrder.nativeOrder());
		src.asShortBuffer().put(rgb565);
		ByteBuffer dst = ByteBuffer.allocateDirect(rgb565.length * 3 / 2);
		MilaLiaNative.createColorConverter(format, 2, rgb565.length / 2, flip);
		MilaLiaNative.convertColor(src, dst, null);
		byte[] out = new byte[dst.capacity()];
		dst.get(out);
		return out;
	}

	/** A 2x4 frame, red over green: red is Y 82 U 90 V 240, green Y 144 U 54 V 34 (BT.601, video range). */
	@Test
	public void convertsRgb565ToPlanarAndSemiPlanarYuv() {
		// 0xF800 sets only the five red bits of RGB565 and 0x07E0 only the six green bits. The
		// first two 2-pixel rows are red and the last two are green.
		short r = (short) 0xF800;
		short g = 0x07E0;
		short[] frame = { r, r, r, r, g, g, g, g };
		byte[] y = bytes(82, 82, 82, 82, 144, 144, 144, 144);
		byte[] flippedY = bytes(144, 144, 144, 144, 82, 82, 82, 82);
		// Format 3 gives both U bytes and then both V bytes (planar), while format 1 interleaves
		// U,V pairs (semi-planar). With flip the rows come out bottom-up, so green's Y and chroma
		// come first.
		assertArrayEquals(concat(y, bytes(90, 54, 240, 34)), convert(3, false, frame));
		assertArrayEquals(concat(y, bytes(90, 240, 54, 34)), convert(1, false, frame));
		assertArrayEquals(concat(flippedY, bytes(54, 90, 34, 240)), convert(3, true, frame));
		assertArrayEquals(concat(flippedY, bytes(54, 34, 90, 240)), convert(1, true, frame));
	}

	/**
	 * Appends b after a, here the Y plane followed by the chroma bytes.
	 */
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Casts 0–255 values to signed bytes so they match the raw output; for example 240 becomes
	 * -16.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}
}
