/*
 * Runs the codec-profile lookup on a separate thread using only device build data, with no GL
 * strings. A non-empty result is merged into the map it was given, and if the collector has a
 * recorder attached, that recorder is asked to re-apply its configuration.
 */
package cn.milalia.recorder;

import android.content.Context;

import java.util.HashMap;

class DeviceInfoThread extends Thread {
	final MediaInfoCollector owner;
	final Context context;
	final String manufacturer;
	final String hwModel;
	final int apiVersion;
	final HashMap result;

	DeviceInfoThread(MediaInfoCollector owner, Context context,
					 String manufacturer, String hwModel, int apiVersion,
					 HashMap result) {
		this.owner = owner;
		this.context = context;
		this.manufacturer = manufacturer;
		this.hwModel = hwModel;
		this.apiVersion = apiVersion;
		this.result = result;
	}

	@Override
	public void run() {
		HashMap<String, Object> glInfo = owner.fetchCodecInfo(context,
				null, null, null, null,
				manufacturer, hwModel, apiVersion);
		if (glInfo != null && glInfo.size() > 0) {
			result.putAll(glInfo);

			// applyConfig runs on this worker thread after the merge, so the recorder reads the
			// already filled map.
			if (owner.recorder != null) {
				owner.recorder.applyConfig(owner);
			}
		}
	}
}
