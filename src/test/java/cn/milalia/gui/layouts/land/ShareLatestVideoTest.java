/*
 * Covers the share flow under Robolectric, from a recording to a played, edited, shared and
 * uploaded video, against a local GameServer with one title, on a connected Wi-Fi network and a
 * 320 x 240 view built in setUp. openPlayer calls showShare and builds the titles page from the
 * started Intent. It then waits for the next started Intent and registers each given path with the
 * shadow media player and metadata retriever, after which it builds the player page and keeps its
 * root layout in player. The first test records about 4 s and then plays, seeks, edits the title,
 * shares to one platform and closes; the second covers the no-video notice and deleting a video.
 */
package cn.milalia.gui.layouts.land;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import cn.milalia.R;
import cn.milalia.TestDevice;
import cn.milalia.biz.VideoInfo;
import cn.milalia.recorder.Recorder;
import cn.milalia.recorder.ViewRecorder;
import cn.milalia.stubs.GameServer;
import cn.milalia.stubs.SocialPlatform;

import com.mob.tools.MobUIShell;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLatestVideoTest {
	private GameServer server;
	private Application app;
	private View view;
	/**
	 * Set by openPlayer, which must run before these two fields are read.
	 */
	private MobUIShell titlePage;
	private SrecLocalVideoPlayerLand player;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		server.addTitle("{kills} kills in one run", null);
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, so the pages see the device as online.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		view = new View(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		view.layout(0, 0, 320, 240);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Moves the main looper's clock ahead by ms and runs the tasks that fall due, with no real
	 * waiting.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		// Up to 1000 polls, each 10 ms on the looper clock and 10 ms of real time; the last result
		// is kept in ok rather than called again, which matters for the share check, whose
		// condition records a sample on every call.
		for (int i = 0; i < 1000 && !(ok = done.call()); i++) {
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(ok);
	}

	/** recorder.showShare(): the titles page opens in MobUIShell, then the player page; returns the player's shell. */
	private ActivityController<MobUIShell> openPlayer(ViewRecorder recorder, String... paths) throws Exception {
		recorder.showShare();
		titlePage = Robolectric.buildActivity(MobUIShell.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// A one-element array lets the lambda store what it polls; getNextStartedActivity removes
		// the Intent it returns, so it must be kept the moment it is non-null.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		for (String path : paths) {
			// the device's decoders: 5 s of media, a frame at 30% for the thumbnail
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
			// 1 500 000 µs is 1.5 s, 30% of the 5000 ms duration.
			ShadowMediaMetadataRetriever.addFrame(path, 1500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		}
		ActivityController<MobUIShell> shell = Robolectric.buildActivity(MobUIShell.class, next[0]).setup();
		// idle(0) runs the tasks already due, so the player page's views are in place before they
		// are read.
		idle(0);
		player = (SrecLocalVideoPlayerLand) ((ViewGroup) shell.get().findViewById(android.R.id.content)).getChildAt(0);
		return shell;
	}

	/**
	 * Touches a fraction of the bar's track: half the height, r, is taken off each end, so ratio 0
	 * lands at x = r and 1 at width - r, at mid-height; for a 200 x 20 bar, ratio 0.8 gives x = 10
	 * + 0.8 * 180 = 154.
	 */
	private void touch(View v, int action, float ratio) {
		float r = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, r + ratio * (v.getWidth() - 2 * r), r, 0));
	}

	@Test
	public void latestVideoPlaysAndIsSharedToPlatform() throws Exception {
		server.addUser("u1", "Ann", null);
		TestDevice.addCodecs(CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		TestDevice.microphone(44100);
		ViewRecorder recorder = new ViewRecorder(view, "game-key");
		// The attribute fills the {kills} slot of the server's title, giving the "7 kills in one
		// run" checked below.
		recorder.addCustomAttr("kills", "7");
		await(recorder::isAvailable);
		// a recording of 4 s, moved to a local video when the recorder stops
		recorder.startRecorder();
		recorder.startAuotRefreshRate(25);
		await(() -> recorder.getState() == Recorder.STATE_STARTED);
		// 4.1 s of real time, just past the 4 s a recording needs; an earlier stop is answered
		// with a notice instead, as GLGameRecorderTest shows.
		long end = System.currentTimeMillis() + 4100;
		await(() -> System.currentTimeMillis() > end);
		recorder.stopRecorder();
		await(() -> recorder.getState() == Recorder.STATE_STOPPED && VideoInfo.latest() != null);
		recorder.stopAuotRefresh();
		String path = VideoInfo.latest().getPath();
		byte[] mp4 = Files.readAllBytes(new File(path).toPath());
		// the upload moves the file to uploadings/<videoId>; the stand-in's first video is v1
		ActivityController<MobUIShell> shell = openPlayer(recorder, path,
				com.mob.tools.utils.R.getCachePath(app, "uploadings") + "v1.mp4");
		SrecLocalVideoControllerLand c = player.controller;

		// a random title with the video's attributes, the user, and the video playing
		assertEquals("7 kills in one run", c.titleEdit.getText().toString());
		assertEquals("By Ann", c.editHintView.getText().toString());
		// 5000 ms of media shows as 00:05.
		assertEquals("00:05", c.durationView.getText().toString());
		assertTrue(player.videoView.isPlaying());
		idle(2100);
		// 2.1 s in, the time shows whole seconds: 00:02.
		assertEquals("00:02", c.currentTimeView.getText().toString());
		touch(c.seekBar, MotionEvent.ACTION_DOWN, 0.8f);
		touch(c.seekBar, MotionEvent.ACTION_UP, 0.8f);
		idle(600);
		// The touch at 0.8 seeks to 4000 ms; 600 ms later the time is 4.6 s, shown as 00:04.
		assertEquals("00:04", c.currentTimeView.getText().toString());
		c.playButton.performClick();
		assertFalse(player.videoView.isPlaying());
		// controls hide 3 s after the last touch and come back on a touch
		idle(3000);
		assertEquals(View.INVISIBLE, c.getVisibility());
		player.coverView.performClick();
		assertEquals(View.VISIBLE, c.getVisibility());

		c.editShareLayout.performClick();
		// Tapping the edit row makes the title editable (a non-zero input type); DONE sets it back
		// to 0.
		assertNotEquals(0, c.titleEdit.getInputType());
		c.titleEdit.setText("my best run");
		c.titleEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0, c.titleEdit.getInputType());

		c.shareButton.performClick();
		assertEquals(3, c.platformButtons.length);
		for (View b : c.platformButtons) {
			// Each platform button carries its share target as its tag; only the Wechat one is
			// clicked.
			if ("Wechat".equals(((cn.milalia.biz.AppKeyHolder.ShareTarget) b.getTag()).getName())) {
				b.performClick();
			}
		}
		List<CharSequence> bar = new CopyOnWriteArrayList<CharSequence>();
		// The progress text is sampled on every poll, since the upload can pass 100% between
		// polls; add always returns true, so the wait ends once one share log has reached the
		// server and the progress text is hidden again.
		await(() -> bar.add(c.progressText.getText()) && server.getReports("sharelog").size() == 1
				&& c.progressText.getVisibility() == View.INVISIBLE);
		// On failure, the message lists every progress text seen.
		assertTrue(bar.toString(), bar.contains("Uploading 100%"));
		assertEquals(app.getString(R.string.srec_share_success), ShadowToast.getTextOfLatestToast());
		HashMap<String, Object> share = SocialPlatform.shares.get(SocialPlatform.shares.size() - 1);
		assertEquals("Wechat", share.get("platform"));
		// The shared text is the edited title followed by the video's page on the server.
		assertEquals("my best run " + server.getUrl() + "/v/v1", share.get("text"));
		assertEquals("Wechat", server.getReports("sharelog").get(0).get("platform"));
		// The server received exactly the bytes of the recorded file.
		assertArrayEquals(mp4, server.getUpload("v1"));

		// a click outside the panel closes it; back closes the player and the uploaded video leaves the device
		c.overlayView.performClick();
		assertNull(c.sharePanel);
		c.titleBar.performClick();
		assertTrue(shell.get().isFinishing() && titlePage.isFinishing());
		assertTrue(VideoInfo.loadAll().isEmpty());
	}

	@Test
	public void noVideoGivesNoticeAndDeleteRemovesVideo() throws Exception {
		ViewRecorder recorder = new ViewRecorder(view, "game-key");
		recorder.showShare();
		assertEquals(app.getString(R.string.srec_there_is_no_local_video), ShadowToast.getTextOfLatestToast());
		// The notice is all that happens: no page is started.
		assertNull(shadowOf(app).getNextStartedActivity());

		VideoInfo video = VideoInfo.create();
		// 1000 zero bytes suffice, because openPlayer registers this path with the shadow
		// decoders.
		Files.write(new File(video.getPath()).toPath(), new byte[1000]);
		ActivityController<MobUIShell> shell = openPlayer(recorder, video.getPath());
		// the text is being edited when the player closes: nothing of the page stays scheduled
		player.controller.editShareLayout.performClick();
		player.controller.moreButton.performClick();
		// The first item of the more menu deletes the video, as the asserts below show.
		player.controller.moreItems[0].performClick();
		shell.pause().stop().destroy();
		idle(3000);
		// Duration.ZERO as the next task time means the main looper has nothing left queued once
		// the page is destroyed and 3 s have passed.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		assertTrue(titlePage.isFinishing());
		assertFalse(new File(video.getPath()).exists());
		assertTrue(VideoInfo.loadAll().isEmpty());
	}
}
