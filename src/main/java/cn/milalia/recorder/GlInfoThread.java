/*
 * Performs the same lookup as DeviceInfoThread, but also passes the GL renderer, vendor, version
 * and extension strings. These strings are read beforehand by the collector and stored in fields,
 * because a new thread has no current GL context in which to query them.
 */
package cn.milalia.recorder;

import android.content.Context;

import java.util.HashMap;

class GlInfoThread extends Thread {
	final MediaInfoCollector owner;
	final Context context;
	final String glRenderer;
	final String glVendor;
	final String glVersion;
	final String glExtensions;
	final String manufacturer;
	final String hwModel;
	final int apiVersion;
	final HashMap result;

	GlInfoThread(MediaInfoCollector owner, Context context,
			String glRenderer, String glVendor, String glVersion,
			String glExtensions, String manufacturer, String hwModel,
			int apiVersion, HashMap result) {
		this.owner = owner;
		this.context = context;
		this.glRenderer = glRenderer;
		this.glVendor = glVendor;
		this.glVersion = glVersion;
		this.glExtensions = glExtensions;
		this.manufacturer = manufacturer;
		this.hwModel = hwModel;
		this.apiVersion = apiVersion;
		this.result = result;
	}

	@Override
	public void run() {
		HashMap<String, Object> glInfo = owner.fetchCodecInfo(context,
				glRenderer, glVendor, glVersion, glExtensions,
				manufacturer, hwModel, apiVersion);
		// A null or empty lookup leaves the shared map untouched and skips applyConfig, so the
		// recorder keeps its current settings.
		if (glInfo != null && glInfo.size() > 0) {
			result.putAll(glInfo);

			if (owner.recorder != null) {
				owner.recorder.applyConfig(owner);
			}
		}
	}
}
