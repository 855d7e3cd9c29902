/*
 * Records two kinds of GL game under Robolectric: a SrecGLSurfaceView subclass with the test's own
 * renderer, and a Cocos2dx activity whose view comes from Cocos2DRecorder. Robolectric runs no GL
 * thread, so glThread reads the renderer the view holds from its mRenderer field and drives it on
 * a thread of its own every 40 ms. run advances the main looper and real time together in 20 ms
 * steps. device sets up a GL driver, a YUV420 planar codec and a microphone before each test; each
 * test then starts a GL thread, waits for its first frame, records past 4 s and checks the states
 * reported and the video written.
 */
package cn.milalia.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.DisplayMetrics;

import cn.milalia.TestDevice;
import cn.milalia.biz.VideoInfo;
import cn.milalia.gui.dialogs.ShareDialogs;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GLGameRecorderTest {
	/**
	 * Frames glThread has driven through the view's renderer.
	 */
	private final AtomicInteger frames = new AtomicInteger();
	/**
	 * Frames that reached the app's own renderer; the view's renderer calls through to it.
	 */
	private final AtomicInteger drawn = new AtomicInteger();

	public static class GameView extends SrecGLSurfaceView {
		public GameView(Context context) {
			super(context);
		}

		@Override
		protected String getMilaLiaAppkey() {
			return "gl-game-key";
		}
	}

	public static class Game extends Cocos2dxActivity {
		Cocos2dxGLSurfaceView view;

		@Override
		public Cocos2dxGLSurfaceView onCreateView() {
			// The view is kept so the test can drive its renderer and read its size.
			return view = Cocos2DRecorder.getCocos2dxGLSurfaceView("cocos-game-key");
		}
	}

	/** The app's renderer: counts its frames. */
	private final GLSurfaceView.Renderer app = new GLSurfaceView.Renderer() {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
		}

		public void onDrawFrame(GL10 gl) {
			drawn.incrementAndGet();
		}
	};

	@Before
	public void device() {
		TestDevice.gl("Adreno (TM) 530", "OpenGL ES 3.2");
		TestDevice.addCodecs(CodecCapabilities.COLOR_FormatYUV420Planar);
		TestDevice.microphone(44100);
	}

	/** The GL thread, as the view runs it: the view's renderer on a surface of w x h, a frame every 40 ms. */
	private Thread glThread(GLSurfaceView view, final int w, final int h) {
		// The renderer the view holds; for GameView it is the one that calls through to app.
		final GLSurfaceView.Renderer r = ReflectionHelpers.getField(view, "mRenderer");
		Thread t = new Thread(() -> {
			// Created, then sized, then a draw loop every 40 ms, the same order a GL thread uses;
			// an interrupt ends the loop.
			r.onSurfaceCreated(null, null);
			r.onSurfaceChanged(null, w, h);
			try {
				while (true) {
					r.onDrawFrame(null);
					frames.incrementAndGet();
					Thread.sleep(40);
				}
			} catch (InterruptedException e) {
				// the surface is gone
			}
		});
		t.start();
		return t;
	}

	/** The device runs for ms: its clock (the encoders tick on it), main thread and the GL thread. */
	private static void run(long ms) throws InterruptedException {
		// The GL thread keeps drawing on its own in real time while the main looper catches up.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	private static void await(Recorder r, int state) throws InterruptedException {
		// Up to 500 steps of 20 ms, about 10 s, for the recorder to reach the state.
		for (int i = 0; i < 500 && r.getState() != state; i++) {
			run(20);
		}
		assertEquals(state, r.getState());
	}

	private void awaitFrames() throws InterruptedException {
		// No bound: the wait ends only once the GL thread has drawn at least one frame.
		while (frames.get() == 0) {
			run(20);
		}
	}

	private static void assertVideo(int width, int height) throws Exception {
		// The first track of the newest local video must be video, with more than 20 frames.
		Track v = MovieCreator.build(VideoInfo.latest().getPath()).getTracks().get(0);
		assertEquals("vide", v.getHandler());
		assertEquals(width, (int) v.getTrackMetaData().getWidth());
		assertEquals(height, (int) v.getTrackMetaData().getHeight());
		assertTrue(v.getSamples().size() > 20);
	}

	@Test
	public void recordsGLSurfaceViewGameAndShowsItsScreen() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameView view = new GameView(activity);
		view.setRenderer(app);
		GLRecorder recorder = view.getRecorder();
		List<Integer> states = new CopyOnWriteArrayList<Integer>();
		recorder.setOnRecorderStateListener((r, s) -> states.add(s));
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		Thread gl = glThread(view, screen.widthPixels, screen.heightPixels);
		awaitFrames();

		recorder.startRecorder();
		await(recorder, Recorder.STATE_STARTED);
		recorder.stopRecorder();
		run(20);
		// Stopping right after the start is refused with this notice.
		assertEquals(activity.getString(cn.milalia.R.string.srec_duration_of_video_must_longger_than_4_secends),
				ShadowToast.getTextOfLatestToast());
		run(4100);
		recorder.stopRecorder();
		// Waits for four states in all; repeats then collapse, keeping the order in which each
		// first appeared.
		for (int i = 0; i < 500 && states.size() < 4; i++) {
			run(20);
		}
		assertEquals(Arrays.asList(1, 2, 7, 0), new ArrayList<Integer>(new LinkedHashSet<Integer>(states)));
		// Over 4.1 s at one frame every 40 ms, the app draws about 100 frames, so more than 50
		// shows frames kept reaching it while recording.
		assertTrue(drawn.get() > 50);
		// 320 x 470: the width is a multiple of 32, the height rounds up to one of 16
		assertEquals(320, screen.widthPixels);
		assertVideo(320, 480);

		// the screen of the next frame becomes the background of the page shown
		recorder.showProfile();
		// 200 ms lets the GL thread draw the frame that is captured, before the thread is stopped.
		run(200);
		gl.interrupt();
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// Decorating a page sets the captured screen as its window background, at the screen's
		// full size.
		ShareDialogs.decorate(page);
		Bitmap shown = ((BitmapDrawable) shadowOf(page.getWindow()).getBackgroundDrawable()).getBitmap();
		assertEquals(screen.widthPixels, shown.getWidth());
		assertEquals(screen.heightPixels, shown.getHeight());
	}

	@Test
	public void recordsCocos2dxGameAndTellsItsNativeSideEachState() throws Exception {
		Game game = Robolectric.buildActivity(Game.class).setup().get();
		Cocos2DRecorder recorder = Cocos2DRecorder.getInstance(null);
		// a 640 x 960 design shown at half scale
		recorder.setWinSize(640, 960);
		recorder.setWinScale(0.5f, 0.5f);
		// 7 is the listener id that comes back in every callback to the game's native side.
		recorder.setOnRecorderStateListener(7);
		Thread gl = glThread(game.view, game.view.getWidth(), game.view.getHeight());
		awaitFrames();

		recorder.start();
		await(recorder, Recorder.STATE_STARTED);
		run(4100);
		recorder.pause();
		await(recorder, Recorder.STATE_PAUSED);
		recorder.stop();
		// each state reaches the game's C++ side on the view's GL thread, with the listener's id
		List<String> told = new ArrayList<String>();
		// Each poll rebuilds told from the log tag, until the callback for state 0 arrives or 500
		// polls pass.
		for (int i = 0; i < 500 && !told.contains("onStateChange callback=7 state=0"); i++) {
			run(20);
			told.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxGame")) {
				told.add(item.msg);
			}
		}
		assertEquals(Arrays.asList("onStateChange callback=7 state=1", "onStateChange callback=7 state=2",
				"onStateChange callback=7 state=3", "onStateChange callback=7 state=4",
				"onStateChange callback=7 state=7", "onStateChange callback=7 state=0"),
				new ArrayList<String>(new LinkedHashSet<String>(told)));
		assertVideo(320, 480);

		// the next recording's 4 s count from its own start
		recorder.start();
		await(recorder, Recorder.STATE_STARTED);
		recorder.stop();
		run(20);
		// The early stop leaves the recorder started, even though more than 4 s have passed since
		// the first recording began.
		assertEquals(Recorder.STATE_STARTED, recorder.getState());
		assertEquals(game.getString(cn.milalia.R.string.srec_duration_of_video_must_longger_than_4_secends),
				ShadowToast.getTextOfLatestToast());
		run(4100);
		recorder.stop();
		await(recorder, Recorder.STATE_STOPPED);
		// Ends the draw loop so the thread does not outlive the test.
		gl.interrupt();
	}
}
