/*
 * Robolectric tests of uploading a VideoInfo to the stub game server. setUp writes 100 KiB of
 * seeded random bytes as a new video and records getProgress on each update while isCached is
 * true. The tests cover a shared upload on mobile data after a confirmation dialog, an upload
 * resumed after the server dropped its partial bytes, and a missing network. Each check compares
 * the server's stored bytes with data.
 */
package cn.milalia.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.milalia.MilaLia;
import cn.milalia.stubs.GameServer;

import com.mob.tools.utils.R;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {
	private GameServer server;
	private Context app;
	private VideoInfo video;
	/**
	 * 100 KiB, more than the 64 KiB that the resume test waits to see on the server, so an upload
	 * can be stopped partway.
	 */
	private byte[] data = new byte[100 * 1024];
	private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
	private volatile boolean stopOnProgress;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, "game-key", "view");
		video = VideoInfo.create();
		// The fixed seed gives the same content on every run.
		new Random(1).nextBytes(data);
		FileOutputStream out = new FileOutputStream(video.getPath());
		out.write(data);
		out.close();
		video.setListener(new VideoInfo.OnUpdateListener() {
			public void onUpdate(VideoInfo vi) {
				if (vi.isCached()) {
					progress.add(vi.getProgress());
					// Stops the upload once, at the first nonzero progress, then clears the flag
					// so that later updates pass through.
					if (stopOnProgress && vi.getProgress() > 0) {
						stopOnProgress = false;
						vi.stop();
					}
				}
			}

			public void onRemove(VideoInfo vi) {
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Runs the main looper between checks, up to 1000 × 10 ms, about 10 s, so that work posted
		// there can make done true.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	private String videoId() {
		// The id is the share URL's last path segment, e.g. ".../v/abc" gives "abc".
		return video.getShareUrl().substring(video.getShareUrl().lastIndexOf('/') + 1);
	}

	@Test
	public void sharedVideoUploadsOnMobileDataAfterConfirmation() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		video.share(activity, "my best run", new Runnable() {
			public void run() {
				video.upload(false);
			}
		});
		// mobile data is not allowed (the default): the user confirms
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Accepting the dialog is what lets the upload go ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> video.isFinished());

		assertEquals(100, video.getProgress());
		assertEquals(100, (int) progress.get(progress.size() - 1));
		// At least four updates were seen while isCached was true, the last of them 100.
		assertTrue(progress.size() >= 4);
		// After the upload finishes, isCached is false.
		assertFalse(video.isCached());
		assertArrayEquals(data, server.getUpload(videoId()));
		// what the server gave is saved with the video
		assertEquals(video.getShareUrl(), VideoInfo.latest().getShareUrl());
		assertEquals("my best run", VideoInfo.latest().getText());
	}

	@Test
	public void uploadStartsAgainWhenServerLostItsOffset() throws Exception {
		HashMap<String, Object> settings = SettingsStore.getInstance(app).getSettings();
		// With mobileData saved as true, the share goes ahead without a confirmation dialog.
		settings.put("mobileData", true);
		SettingsStore.getInstance(app).saveSettings(settings);
		stopOnProgress = true;
		video.share(app, "text", new Runnable() {
			public void run() {
				video.upload(false);
			}
		});
		// The listener stops the upload at its first progress; this waits until the server holds
		// exactly 64 KiB for this id.
		await(() -> video.getShareUrl() != null && server.getUpload(videoId()) != null
				&& server.getUpload(videoId()).length == 64 * 1024);
		// Gives the stop time to take effect before the state is checked.
		Thread.sleep(200);
		assertFalse(video.isCached());
		assertTrue(video.getProgress() > 0);

		// The server forgets the partial bytes, so the next upload has to start again from offset
		// 0 and still deliver the full data.
		server.dropUpload(videoId());
		video.upload(false);
		await(() -> video.isFinished());
		assertArrayEquals(data, server.getUpload(videoId()));
	}

	@Test
	public void noNetworkGivesNoticeAndLeavesQueue() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		video.upload(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.getStringRes(app, "srec_network_disconnected")),
				ShadowToast.getTextOfLatestToast());
		// The failed attempt leaves isCached false.
		assertFalse(video.isCached());
	}
}
