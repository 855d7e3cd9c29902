/*
 * Robolectric test of InstallManager, with the test acting as download manager, package installer
 * and game server. download() starts a download, writes an empty APK at the request's destination,
 * registers package info for that path and broadcasts completion. The test then checks that the
 * installer is started and an installed report is sent, that a foreign package being added changes
 * nothing, and that adding this package deletes the APK, shows a toast and reports its version.
 * When a higher version is already installed, a second download starts no installer, deletes the
 * file and shows a notice.
 */
package cn.milalia.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.milalia.MilaLia;
import cn.milalia.stubs.GameServer;

import com.mob.tools.utils.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallManagerTest.ShadowArchiveFiles.class)
public class InstallManagerTest {
	/** A device's package manager reads an APK's info only while the file is there. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ShadowArchiveFiles extends ShadowApplicationPackageManager {
		@Implementation
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			// Info registered for a path is returned only while the file exists, so a deleted APK
			// yields null.
			return new File(path).exists() ? super.getPackageArchiveInfo(path, flags) : null;
		}
	}

	/**
	 * ShadowDownloadManager only records the request, so nothing is fetched from this URL; the
	 * test writes the file itself.
	 */
	private static final String URL = "http://127.0.0.1:1/game.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Sum of arg1 over every callback message: 1 after the first download, 2 after the second.
	 */
	private int answers;

	/** The download manager's part: the APK arrives, then the completion broadcast. */
	private File download(int versionCode) throws Exception {
		InstallManager.getInstance(app).download(URL, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				answers += msg.arg1;
				return false;
			}
		});
		ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		long id = dm.getRequestCount() - 1; // its ids count from 0
		DownloadManager.Request request = dm.getRequest(id);
		assertEquals(app.getString(R.getStringRes(app, "srec_downloading")), shadowOf(request).getDescription());
		File apk = new File(shadowOf(request).getDestination().getPath());
		// An empty file is enough, because the archive info comes from the registration below and
		// not from the file's contents.
		new FileOutputStream(apk).close();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game";
		info.versionName = "1." + versionCode;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Runs the main looper so that the completion receiver and anything it posts have run
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return apk;
	}

	/**
	 * Waits up to about 5 s (500 × 10 ms) for n reports of api, then checks that the nth names the
	 * package; too few reports fail at get.
	 */
	private void awaitReports(GameServer server, String api, int n) throws Exception {
		for (int i = 0; i < 500 && server.getReports(api).size() < n; i++) {
			Thread.sleep(10);
		}
		assertEquals("com.example.game", server.getReports(api).get(n - 1).get("package"));
	}

	@Test
	public void downloadsInstallsAndReports() throws Exception {
		GameServer server = GameServer.start();
		MilaLia.initSDK(app, "game-key", "view");

		File apk = download(2);
		// The callback's arg1 values add up to 1 for this first download.
		assertEquals(1, answers);
		// The installer is an ACTION_VIEW activity on the downloaded file's path.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		awaitReports(server, "installed", 1);

		// another app installed meanwhile is none of the SDK's
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		shadowOf(Looper.getMainLooper()).idle();
		// No toast at all: the unrelated package triggered no notice.
		assertNull(ShadowToast.getTextOfLatestToast());

		// the package installer's part: the package is added
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		shadowOf(Looper.getMainLooper()).idle();
		// The APK is deleted once its own package is reported as added.
		assertFalse(apk.exists());
		assertEquals(app.getString(R.getStringRes(app, "srec_app_installed")), ShadowToast.getTextOfLatestToast());
		awaitReports(server, "added", 1);
		assertEquals("1.2", server.getReports("added").get(0).get("version"));

		// a newer version is installed already: no installer, a notice, the file is gone
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game";
		installed.versionCode = 3;
		// Version code 3 is above the 2 downloaded next, which is the case in which no installer
		// is started.
		shadowOf(app.getPackageManager()).installPackage(installed);
		apk = download(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The second download added 1 more, giving 2.
		assertEquals(2, answers);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(apk.exists());
		assertEquals(app.getString(R.getStringRes(app, "srec_app_already_installed")),
				ShadowToast.getTextOfLatestToast());
		server.stop();
	}
}
