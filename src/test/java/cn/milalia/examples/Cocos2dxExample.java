package cn.milalia.examples;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import cn.milalia.TestDevice;
import cn.milalia.biz.VideoInfo;
import cn.milalia.recorder.Cocos2DRecorder;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A Cocos2d-x game records itself: its activity gives the SDK's GL view to the engine, the engine
 * draws about 5 s of frames, the game starts and stops recording and its C++ side (the stand-in
 * logs under "Cocos2dxGame") is told each state; then the local video is printed. Run with
 * {@code mvn test -Dtest=Cocos2dxExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxExample {

	public static class GameActivity extends Cocos2dxActivity {
		@Override
		public Cocos2dxGLSurfaceView onCreateView() {
			return Cocos2DRecorder.getCocos2dxGLSurfaceView("example-app-key");
		}

		GLSurfaceView view() {
			return mGLSurfaceView;
		}
	}

	/** The device runs: its clock (which the encoders tick on) and the main thread, for ms. */
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 40) {
			shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.MILLISECONDS);
			Thread.sleep(40);
		}
	}

	@Test
	public void recordCocos2dxGame() throws Exception {
		// the device: its GPU, codecs and microphone; the log is shown
		TestDevice.gl("Mali-T880", "OpenGL ES 3.2");
		TestDevice.addCodecs(CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		TestDevice.microphone(44100);
		ShadowLog.stream = System.out;

		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		Cocos2DRecorder recorder = Cocos2DRecorder.getInstance(null);
		recorder.setWinSize(960, 640);
		recorder.setWinScale(0.5f, 0.5f);
		recorder.setOnRecorderStateListener(42);

		// the engine's GL thread: a frame every 40 ms on a surface the size of the view
		final GLSurfaceView view = game.view();
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		final int w = view.getWidth();
		final int h = view.getHeight();
		Thread gl = new Thread(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, w, h);
			while (!Thread.interrupted()) {
				renderer.onDrawFrame(null);
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "GLThread");
		gl.start();
		run(200);

		recorder.start();
		// a stop comes at least 4 s after the start
		run(4500);
		recorder.stop();
		while (recorder.getState() != Cocos2DRecorder.STATE_STOPPED) {
			run(40);
		}
		run(200);
		gl.interrupt();

		VideoInfo video = VideoInfo.latest();
		System.out.println("local video: " + video.getPath());
		for (Track t : MovieCreator.build(video.getPath()).getTracks()) {
			System.out.printf("track %s %s: %d frames, %.2f s%n", t.getHandler(),
					t.getSampleDescriptionBox().getSampleEntry().getType(), t.getSamples().size(),
					t.getDuration() / (double) t.getTrackMetaData().getTimescale());
		}
	}
}
