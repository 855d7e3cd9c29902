/*
 * Sends the GL strings, build data and a JSON description of the device's encoders through
 * BizHelper.requestInfo on a background thread, and ignores whatever comes back.
 */
package cn.milalia.recorder;

import cn.milalia.biz.BizHelper;

class InfoReportThread extends Thread {
	final MediaInfoCollector owner;
	final String glRenderer;
	final String glVendor;
	final String glVersion;
	final String glExtensions;
	final String manufacturer;
	final String hwModel;
	final int apiVersion;
	final String infoJson;

	InfoReportThread(MediaInfoCollector owner, String glRenderer, String glVendor,
			String glVersion, String glExtensions,
			String manufacturer, String hwModel,
			int apiVersion, String infoJson) {
		this.owner = owner;
		this.glRenderer = glRenderer;
		this.glVendor = glVendor;
		this.glVersion = glVersion;
		this.glExtensions = glExtensions;
		this.manufacturer = manufacturer;
		this.hwModel = hwModel;
		this.apiVersion = apiVersion;
		this.infoJson = infoJson;
	}

	@Override
	public void run() {
		try {
			BizHelper.requestInfo(glRenderer, glVendor, glVersion, glExtensions,
					manufacturer, hwModel, apiVersion, infoJson);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
	}
}
