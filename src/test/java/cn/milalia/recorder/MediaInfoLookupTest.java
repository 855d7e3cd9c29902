/*
 * Checks how MediaInfoCollector chooses encoders for a device, against a local GameServer. With no
 * profile on the server it guesses from the codec list and reports that list in the background. A
 * later lookup takes the server's answer and caches it in SettingsStore. load builds a collector
 * as ViewRecorder would, and ensureLoaded finishes the lookup before returning.
 */
package cn.milalia.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;

import cn.milalia.MilaLia;
import cn.milalia.TestDevice;
import cn.milalia.biz.SettingsStore;
import cn.milalia.stubs.GameServer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoLookupTest {

	private static MediaInfoCollector load(Context context) {
		// as ViewRecorder sets it up, but waiting for the lookup
		MediaInfoCollector collector = new MediaInfoCollector();
		collector.setRecorder(null, true);
		collector.disableGlPath();
		collector.ensureLoaded(context);
		return collector;
	}

	@Test
	public void unknownDeviceGuessesReportsThenGetsProfileFromServer() throws Exception {
		GameServer server = GameServer.start();
		Context app = RuntimeEnvironment.getApplication();
		MilaLia.initSDK(app, "game-key", "view");
		TestDevice.addCodecs(CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

		// the server knows nothing of this device: the codec list gives the guess, which is reported
		MediaInfoCollector first = load(app);
		assertEquals("test.aac.encoder", first.getAudioEncoder());
		assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, first.getPixelFormat());
		assertEquals(1, first.getColorFormat());
		// The guess is not cached, so the second lookup asks the server.
		assertNull(SettingsStore.getInstance(app).getCachedInfo());
		// The report is sent in the background: wait up to about 5 s for it.
		for (int i = 0; i < 500 && server.getReports("codecinfo").isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(((String) server.getReports("codecinfo").get(0).get("info")).contains("test.avc.encoder"));

		// the next lookup is answered by the server and cached
		MediaInfoCollector second = load(app);
		assertEquals(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, second.getPixelFormat());
		assertEquals("test.aac.encoder", second.getAudioEncoder());
		HashMap<String, Object> cached = SettingsStore.getInstance(app).getCachedInfo();
		assertEquals("test.avc.encoder", ((HashMap<?, ?>) cached.get("video")).get("encoder"));
		// Still a single report: the answered lookup sends none.
		assertEquals(1, server.getReports("codecinfo").size());
		server.stop();
	}
}
