/*
 * Drives the view recorder's frame loop. Each message ends a frame only while the state is
 * started, then re-posts itself on refreshHandler after 1000 / fps ms, for example 40 ms at 25
 * fps. The loop therefore keeps ticking in other states.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

class ViewFrameHandler implements Handler.Callback {
	final ViewRecorder viewRecorder;
	final int fps;

	ViewFrameHandler(ViewRecorder viewRecorder, int fps) {
		this.viewRecorder = viewRecorder;
		this.fps = fps;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (viewRecorder.getState() == Recorder.STATE_STARTED) {
			viewRecorder.onTheEndOfTheFrame();
		}
		viewRecorder.refreshHandler.sendEmptyMessageDelayed(1, 1000 / fps);
		return false;
	}
}
