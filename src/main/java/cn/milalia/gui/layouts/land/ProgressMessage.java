/*
 * Carries one upload-progress snapshot to the UI thread; handleMessage ignores the message and
 * uses the flag and percent fixed at construction to show or hide the progress text.
 */
package cn.milalia.gui.layouts.land;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/** 在界面线程上把上传进度显示在底栏：上传中（视频在缓存中）显示，否则隐藏 */
class ProgressMessage implements Handler.Callback {
	final SrecLocalVideoControllerLand controller;
	final boolean cached;
	final int progress;

	ProgressMessage(SrecLocalVideoControllerLand controller, boolean cached, int progress) {
		this.controller = controller;
		this.cached = cached;
		this.progress = progress;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (cached) {
			// For example, progress 42 shows uploadingText followed by " 42%".
			controller.progressText.setText(controller.uploadingText + " " + progress + "%");
			controller.progressText.setVisibility(View.VISIBLE);
		} else {
			controller.progressText.setVisibility(View.INVISIBLE);
		}
		return false;
	}

}
