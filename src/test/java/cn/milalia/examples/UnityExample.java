package cn.milalia.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.os.Bundle;
import android.os.Looper;

import cn.milalia.TestDevice;
import cn.milalia.biz.VideoInfo;
import cn.milalia.recorder.UnityRecorder;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A Unity game records itself: its C# scripts make these calls on the Java class, once per frame
 * around the rendering and with the game's sound. Then what Unity received and the local video
 * are printed. Run with {@code mvn test -Dtest=UnityExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/** The game's activity, holding the engine's player as Unity's own activity does. */
	public static class GameActivity extends Activity {
		UnityPlayer player;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			player = new UnityPlayer(this);
			setContentView(player);
		}
	}

	private static long samples;

	/** ms of the game: a frame every 40 ms, and its 24 kHz stereo sound (a 440 Hz tone) in 20 ms parts, about an AAC frame each. */
	private static void play(UnityRecorder recorder, long ms) throws InterruptedException {
		byte[] pcm = new byte[480 * 4];
		for (long t = 0; t < ms; t += 40) {
			recorder.onPreRender();
			// ... the game draws its frame ...
			recorder.onPostRender(0);
			for (int part = 0; part < 2; part++) {
				for (int i = 0; i < pcm.length; i += 4, samples++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 24000));
					pcm[i] = pcm[i + 2] = (byte) s;
					pcm[i + 1] = pcm[i + 3] = (byte) (s >> 8);
				}
				recorder.offerSample(pcm, 0, pcm.length);
			}
			// the device runs: its clock (which the encoders tick on) and the main thread
			shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.MILLISECONDS);
			Thread.sleep(40);
		}
	}

	@Test
	public void recordUnityGame() throws Exception {
		// the device: its GPU and codecs
		TestDevice.gl("Adreno (TM) 530", "OpenGL ES 3.2");
		TestDevice.addCodecs(CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// the engine starts the game
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		activity.player.layout(0, 0, 320, 180);
		UnityPlayer.currentActivity = activity;

		// the scripts
		UnityRecorder recorder = UnityRecorder.getInstance("example-app-key", "RecorderObject");
		recorder.setOnRecorderStateListener("RecorderObject", "OnRecorderState");
		while (!recorder.isAvailable()) {
			Thread.sleep(10);
		}
		recorder.start();
		play(recorder, 4500);
		recorder.stop();
		// the game learns that the video is saved through its callback: state 0
		while (!UnityPlayer.received.get(UnityPlayer.received.size() - 1).endsWith("OnRecorderState(0)")) {
			play(recorder, 40);
		}

		for (String message : UnityPlayer.received) {
			System.out.println("Unity received " + message);
		}
		VideoInfo video = VideoInfo.latest();
		System.out.println("local video: " + video.getPath());
		for (Track t : MovieCreator.build(video.getPath()).getTracks()) {
			System.out.printf("track %s %s: %d frames, %.2f s%n", t.getHandler(),
					t.getSampleDescriptionBox().getSampleEntry().getType(), t.getSamples().size(),
					t.getDuration() / (double) t.getTrackMetaData().getTimescale());
		}
	}
}
