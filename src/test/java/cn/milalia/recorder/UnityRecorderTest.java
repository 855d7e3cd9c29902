package cn.milalia.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.os.Bundle;
import android.os.Looper;

import cn.milalia.TestDevice;
import cn.milalia.biz.VideoInfo;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityRecorderTest {
	/** A Unity game's activity: it holds the player, as the engine's own activity does. */
	public static class GameActivity extends Activity {
		private UnityPlayer player;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			player = new UnityPlayer(this);
			setContentView(player);
		}
	}

	private UnityRecorder recorder;

	/**
	 * The game's frames (render texture, then the recorder's part) and 40 ms of its 24 kHz stereo
	 * sound each, in 20 ms parts: the AAC stand-in passes each part on as one packet.
	 */
	private void frames(long ms) throws InterruptedException {
		byte[] pcm = new byte[24000 * 2 * 2 * 40 / 1000];
		for (long t = 0; t < ms; t += 40) {
			recorder.onPreRender();
			recorder.onPostRender(0);
			for (int off = 0; off < pcm.length; off += pcm.length / 2) {
				recorder.offerSample(pcm, off, pcm.length / 2);
			}
			shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.MILLISECONDS);
			Thread.sleep(40);
		}
	}

	/** Until Unity is told of the state. */
	private void await(int state) throws InterruptedException {
		String told = "Recorder.onState(" + state + ")";
		List<String> received = UnityPlayer.received;
		for (int i = 0; i < 500 && !received.get(received.size() - 1).equals(told); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertEquals(told, received.get(received.size() - 1));
		assertEquals(state, recorder.getState());
	}

	@Test
	public void recordsUnityGameIntoLocalVideoAndTellsUnity() throws Exception {
		TestDevice.gl("Adreno (TM) 530", "OpenGL ES 3.2");
		TestDevice.addCodecs(CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// the game's surface
		activity.player.layout(0, 0, 320, 180);
		UnityPlayer.currentActivity = activity;

		recorder = UnityRecorder.getInstance("appkey", "Recorder");
		recorder.setOnRecorderStateListener("Recorder", "onState");
		// the codec profile is looked up off the game's thread
		for (int i = 0; i < 500 && !recorder.isAvailable(); i++) {
			Thread.sleep(10);
		}
		recorder.start();
		await(Recorder.STATE_STARTED);
		frames(400);
		// within 4 s of the start a stop only shows the notice
		recorder.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(cn.milalia.R.string.srec_duration_of_video_must_longger_than_4_secends),
				ShadowToast.getTextOfLatestToast());
		assertEquals(Recorder.STATE_STARTED, recorder.getState());
		frames(4000);
		recorder.stop();
		await(Recorder.STATE_STOPPED);
		assertEquals(activity.getString(cn.milalia.R.string.srec_muxing), ShadowToast.getTextOfLatestToast());

		// Unity got the render texture's FBO id, then each state
		List<String> received = UnityPlayer.received;
		assertTrue(received.get(0), received.get(0).matches("Recorder\\.setUnityRenderEvent\\(-?\\d+\\)"));
		assertEquals(Arrays.asList("Recorder.onState(1)", "Recorder.onState(2)", "Recorder.onState(7)",
				"Recorder.onState(0)"), new ArrayList<String>(new LinkedHashSet<String>(received.subList(1, received.size()))));

		VideoInfo video = VideoInfo.latest();
		List<Track> tracks = MovieCreator.build(video.getPath()).getTracks();
		Track v = tracks.get(0);
		Track a = tracks.get(1);
		assertEquals("vide", v.getHandler());
		// 320x180 rounded to the encoder's 32x16 blocks
		assertEquals(320, (int) v.getTrackMetaData().getWidth());
		assertEquals(192, (int) v.getTrackMetaData().getHeight());
		assertTrue(v.getSamples().size() > 0);
		assertEquals("soun", a.getHandler());
		assertTrue(a.getSamples().size() > 0);
		// the game's 24 kHz stereo is declared as mono at 48 kHz
		AudioSampleEntry sound = (AudioSampleEntry) a.getSampleDescriptionBox().getSampleEntry();
		assertEquals(48000, sound.getSampleRate());
		assertEquals(1, sound.getChannelCount());
	}
}
