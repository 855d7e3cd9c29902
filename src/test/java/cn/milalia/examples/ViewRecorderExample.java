package cn.milalia.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import cn.milalia.TestDevice;
import cn.milalia.biz.VideoInfo;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.ViewRecorder;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An app records its View: a new colour every frame, about 5 s with a pause in the middle, then
 * the local video is printed. Run with {@code mvn test -Dtest=ViewRecorderExample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewRecorderExample {

	public static class ColourActivity extends Activity {
		View view;
		int frame;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			view = new View(this) {
				@Override
				protected void onDraw(Canvas canvas) {
					canvas.drawColor(Color.HSVToColor(new float[] { frame++ * 9 % 360, 1, 1 }));
				}
			};
			setContentView(view);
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
	public void recordView() throws Exception {
		// the device: its codecs and microphone
		TestDevice.addCodecs(CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		TestDevice.microphone(44100);

		ColourActivity activity = Robolectric.buildActivity(ColourActivity.class).setup().get();
		ViewRecorder recorder = new ViewRecorder(activity.view, "example-app-key");
		CountDownLatch stopped = new CountDownLatch(1);
		recorder.setOnRecorderStateListener((r, state) -> {
			System.out.println("state " + state);
			if (state == Recorder.STATE_STOPPED) {
				stopped.countDown();
			}
		});
		while (!recorder.isAvailable()) {
			// the encoder profile comes from a lookup in the background
			Thread.sleep(10);
		}
		recorder.startRecorder();
		recorder.startAuotRefreshRate(25);
		run(1500);
		recorder.pauseRecorder();
		run(1000);
		recorder.resumeRecorder();
		// a stop comes at least 4 s after the (re)start
		run(4200);
		recorder.stopRecorder();
		// muxing ends in STOPPED, with the video moved to the local videos
		stopped.await(30, TimeUnit.SECONDS);
		recorder.stopAuotRefresh();

		VideoInfo video = VideoInfo.latest();
		System.out.println("local video: " + video.getPath());
		for (Track t : MovieCreator.build(video.getPath()).getTracks()) {
			System.out.printf("track %s %s %.0fx%.0f: %d frames, %.2f s%n", t.getHandler(),
					t.getSampleDescriptionBox().getSampleEntry().getType(), t.getTrackMetaData().getWidth(),
					t.getTrackMetaData().getHeight(), t.getSamples().size(),
					t.getDuration() / (double) t.getTrackMetaData().getTimescale());
		}
	}
}
