/*
 * Drives the SDK's online pages under Robolectric against a local GameServer that setUp seeds with
 * 20 videos: the paged video centre and its player, the player with no network, and the user
 * profile. Each test opens a page through the recorder or a page object, takes the Intent the
 * application was asked to start, and builds it into a MobUIShell. It then polls with await, which
 * idles the main looper between checks, until the page's loads have reached its views. setUp gives
 * each test a fresh server, an initialised SDK and a ViewRecorder on a 320 x 240 view; tearDown
 * stops the server.
 */
package cn.milalia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.milalia.MilaLia;
import cn.milalia.biz.BizHelper;
import cn.milalia.biz.SettingsStore;
import cn.milalia.gui.activities.OnlineVideoActivity;
import cn.milalia.gui.components.adapters.VideoListAdapter;
import cn.milalia.gui.layouts.land.SrecLocalVideoLand;
import cn.milalia.gui.layouts.land.SrecMyProfileLand;
import cn.milalia.gui.layouts.land.SrecOnlineVideoPlayerLand;
import cn.milalia.gui.layouts.land.SrecVideoListItemLand;
import cn.milalia.recorder.ViewRecorder;
import cn.milalia.stubs.GameServer;

import com.mob.tools.MobUIShell;
import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.gui.MobViewPager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // posters and avatars decode for real, as on a device
public class OnlinePagesTest {
	private GameServer server;
	private Context app;
	private ViewRecorder recorder;
	/**
	 * The maps setUp handed to the server, in index order; the tests edit entries after setUp
	 * (playurls, poster) and read the views count back from the same maps.
	 */
	private final ArrayList<HashMap<String, Object>> videos = new ArrayList<HashMap<String, Object>>();

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, "appkey", "view");
		View view = new View(Robolectric.buildActivity(Activity.class).setup().get());
		// The view is never attached to a window, so its bounds are set by hand; without this
		// layout it would have zero width and height.
		view.layout(0, 0, 320, 240);
		recorder = new ViewRecorder(view, "appkey");
		// Twenty videos: indices 0 and 1 belong to u1 and the other 18 to u2; comments equals the
		// index and every length is 65 s, so cell 0 shows 1:05 and cell 1 shows a comment count of
		// 1.
		for (int i = 0; i < 20; i++) {
			HashMap<String, Object> v = new HashMap<String, Object>();
			v.put("userid", i < 2 ? "u1" : "u2");
			v.put("title", "clip " + i);
			v.put("poster", "");
			v.put("views", 0);
			v.put("comments", i);
			v.put("likes", 0);
			v.put("length", 65);
			v.put("mp4", "http://cdn.test/clip" + i + "_2.mp4");
			server.addVideo(v);
			videos.add(v);
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls up to 500 times, running due main-looper tasks and sleeping 10 ms between calls, so
	 * work posted back to the main thread gets done; the condition is called once more after the
	 * loop so a timeout fails the test.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	private static Activity open(Intent intent) {
		return Robolectric.buildActivity(MobUIShell.class, intent).setup().get();
	}

	private static View content(Activity activity) {
		// The first child of the content frame is the root view the activity set as its content.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static SrecVideoListItemLand[] cells(MobViewPager pager) {
		// A page's cells are read from the tag of the pager's first child; the profile list is
		// read the same way.
		return (SrecVideoListItemLand[]) pager.getChildAt(0).getTag();
	}

	/** A small PNG image file, width x 5 pixels, as a poster or an avatar. */
	private static String image(int width) throws Exception {
		File file = File.createTempFile("image", ".png");
		// The pixels are left black; only the width matters, because awaitImage tells a loaded
		// image from the placeholder by width alone.
		ImageIO.write(new BufferedImage(width, 5, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	/** Waits until the view shows the loaded image file (its width), not its placeholder. */
	private static void awaitImage(AsyncImageView view, int width) throws Exception {
		await(() -> {
			// Anything but a BitmapDrawable, or a bitmap of another width, keeps the wait going.
			Drawable d = view.getDrawable();
			Bitmap bitmap = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
			return bitmap != null && bitmap.getWidth() == width;
		});
	}

	@Test
	public void videoCenterPagesVideosAndPlaysTheChosenOne() throws Exception {
		// the chosen video's low url is not ready yet: its next playable url is played
		HashMap<String, Object> low = new HashMap<String, Object>();
		low.put("format", "mp4");
		low.put("type", 1);
		low.put("url", "http://cdn.test/low.mp4");
		low.put("status", 0);
		// mid starts as a copy of low, so it shares format mp4, and then differs in type, url and
		// status (1 against low's 0).
		HashMap<String, Object> mid = new HashMap<String, Object>(low);
		mid.put("type", 2);
		mid.put("url", "http://cdn.test/mid.mp4");
		mid.put("status", 1);
		videos.get(1).put("playurls", new ArrayList<Object>(Arrays.asList(low, mid)));
		ArrayList<DataSource> played = new ArrayList<DataSource>();
		// Every data source given to the media player is recorded and reported as 5000 ms long, so
		// the test can check which urls were opened.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(5000, 0); });
		// Only video 0 gets a poster, 7 pixels wide, which awaitImage on cell 0 tells apart from
		// the placeholder.
		videos.get(0).put("poster", image(7));

		recorder.showVideoCenter();
		// Robolectric does not launch started activities, so the Intent is taken from the
		// application and built into a MobUIShell here.
		Activity center = open(shadowOf((android.app.Application) app).getNextStartedActivity());
		MobViewPager pager = ((SrecLocalVideoLand) content(center)).viewPager;
		// 18 videos fill two pages of 3 x 3; the last page fetches the other 2
		await(() -> pager.getAdapter().getCount() == 2);
		assertEquals("1:05", cells(pager)[0].lengthText.getText().toString());
		assertEquals("1", cells(pager)[1].commentsText.getText().toString());
		awaitImage(cells(pager)[0].posterView, 7);
		pager.setCurrentScreen(1);
		await(() -> pager.getAdapter().getCount() == 3);
		// Page 2 holds only videos 18 and 19: cell 1 is shown and cell 2, with no video, is hidden
		// but keeps its space (INVISIBLE, not GONE).
		pager.setCurrentScreen(2);
		assertEquals(View.VISIBLE, cells(pager)[1].getVisibility());
		assertEquals(View.INVISIBLE, cells(pager)[2].getVisibility());

		pager.setCurrentScreen(0);
		// On page 0, cell 1 is clip 1, the video that was given playurls above.
		cells(pager)[1].performClick();
		Activity player = open(shadowOf(center).getNextStartedActivity());
		// on mobile data the user is asked first
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Confirming the dialog lets playback go ahead; without this click the wait below times
		// out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SrecOnlineVideoPlayerLand layout = (SrecOnlineVideoPlayerLand) content(player);
		// The wait covers both the player running and the server counting one view for clip 1.
		await(() -> layout.isPlaying() && (Integer) videos.get(1).get("views") == 1);
		// The list holds mid.mp4 alone: low was never opened and no url was opened twice.
		assertEquals(Arrays.asList(DataSource.toDataSource("http://cdn.test/mid.mp4")), played);
		assertEquals("clip 1", layout.titleView.getText().toString());

		// a new search that finds nothing leaves no pages
		VideoListAdapter adapter = (VideoListAdapter) pager.getAdapter();
		adapter.setKeyword("no such clip");
		// reload fetches again with the new keyword.
		adapter.reload();
		await(() -> adapter.getCount() == 0);
	}

	@Test
	public void playerWithoutNetworkOnlyNotifies() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		OnlineVideoActivity page = new OnlineVideoActivity();
		page.setVideoId((String) videos.get(0).get("id"));
		page.show(app, null);
		Activity player = open(shadowOf((android.app.Application) app).getNextStartedActivity());
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(cn.milalia.R.string.srec_network_disconnected), ShadowToast.getTextOfLatestToast());
		assertFalse(((SrecOnlineVideoPlayerLand) content(player)).isPlaying());
		// No view was counted, since nothing played.
		assertEquals(0, (int) (Integer) videos.get(0).get("views"));
	}

	@Test
	public void profileShowsUserAndTheirVideos() throws Exception {
		// u1 owns videos 0 and 1, hence "Videos: 2" below; the avatar is 9 pixels wide so
		// awaitImage can spot it.
		server.addUser("u1", "Mia", image(9));
		BizHelper.init((android.os.Handler.Callback) null);
		// The profile must not open before the settings store holds u1 as the user, so the wait
		// comes first.
		await(() -> "u1".equals(SettingsStore.getInstance(app).getUserInfo().get("id")));

		recorder.showProfile();
		Activity shell = open(shadowOf((android.app.Application) app).getNextStartedActivity());
		SrecMyProfileLand layout = (SrecMyProfileLand) content(shell);
		// Both of u1's videos fit on one page of cells, so the adapter count is 1.
		await(() -> layout.listView.getAdapter() != null && layout.listView.getAdapter().getCount() == 1);
		assertEquals("Mia", layout.nicknameView.getText().toString());
		awaitImage(layout.avatarView, 9);
		assertEquals("Videos: 2", layout.videoCountView.getText().toString());
		assertEquals("Back", layout.backText.getText().toString());
		assertEquals(View.GONE, layout.actionLayout.getVisibility());
		// With two videos, cell 1 is shown and cell 2 is hidden.
		assertEquals(View.VISIBLE, cells(layout.listView)[1].getVisibility());
		assertEquals(View.INVISIBLE, cells(layout.listView)[2].getVisibility());

		// the info row opens the settings page
		layout.infoLayout.performClick();
		// Only the shell class is checked, not which page the started Intent carries.
		assertEquals(MobUIShell.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
		layout.backButton.performClick();
		assertTrue(shell.isFinishing());
	}
}
