/*
 * Robolectric test of SDK setup against a stub game server. initSDK with a padded key keeps the
 * application context, a file made in the videoes cache is removed by clearCache, and the ShareSDK
 * key is stored trimmed. isAvailable follows the GL renderer string that TestDevice reports, and a
 * package-added report reaches the server carrying the trimmed app key.
 */
package cn.milalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.milalia.biz.AppKeyHolder;
import cn.milalia.biz.BizHelper;
import cn.milalia.stubs.GameServer;

import com.mob.tools.utils.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MilaLiaTest {

	@Test
	public void initSdkSetsUpContextKeysAndCache() throws Exception {
		GameServer server = GameServer.start();
		Context app = RuntimeEnvironment.getApplication();
		// The key is given with spaces around it so that the server report checked at the end
		// shows it was trimmed.
		MilaLia.initSDK(app, " game-key ", "view");
		assertSame(app, BizHelper.getContext());
		File video = new File(R.getCachePath(app, "videoes"), "1.mp4");
		assertTrue(video.createNewFile());
		assertTrue(video.getPath().contains("/MilaLia/videoes/"));
		MilaLia.clearCache();
		assertFalse(video.exists());
		MilaLia.setShareSDKAppkey(" share-key ");
		assertEquals("share-key", AppKeyHolder.appKey);
		TestDevice.gl("Mali-G72", "OpenGL ES 3.2");
		assertTrue(MilaLia.isAvailable());
		// on a device with a GPU that the SDK doesn't know
		ReflectionHelpers.setStaticField(MilaLia.class, "glSupportState", 0);
		TestDevice.gl("Vivante GC7000", "OpenGL ES 3.2");
		assertFalse(MilaLia.isAvailable());

		// the server is told the trimmed app key
		BizHelper.onPackageAdded("com.example.game", "1.0", null);
		// The report arrives asynchronously, so this polls up to 500 times at 10 ms, about 5 s; if
		// none came, get(0) below fails.
		for (int i = 0; i < 500 && server.getReports("added").isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals("game-key", server.getReports("added").get(0).get("appkey"));
		server.stop();
	}
}
