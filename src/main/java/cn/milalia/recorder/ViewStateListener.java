package cn.milalia.recorder;

import cn.milalia.biz.VideoInfo;

import com.mob.tools.utils.UIHandler;

import java.io.File;

class ViewStateListener implements OnRecorderStateListener {
	final ViewRecorder viewRecorder;
	final OnRecorderStateListener listener;

	ViewStateListener(ViewRecorder viewRecorder, OnRecorderStateListener listener) {
		this.viewRecorder = viewRecorder;
		this.listener = listener;
	}

	@Override
	public void onStateChange(Recorder recorder, int newState) {
		// STARTED stamps the start time, STOPING shows the muxing notice and STOPPED moves the
		// finished file to a new video path. The wrapped listener is called after this handling.
		if (newState == Recorder.STATE_STARTED) {
			viewRecorder.lastStartTime = System.currentTimeMillis();
		} else if (newState == Recorder.STATE_STOPING) {
			UIHandler.sendEmptyMessage(1, new MuxingToastHandler(this));
		} else if (newState == Recorder.STATE_STOPPED) {
			File srcFile = new File(viewRecorder.getPath());
			VideoInfo video = VideoInfo.create();
			if (!srcFile.renameTo(new File(video.getPath()))) {
				video.delete();
			}
		}

		if (listener != null) {
			listener.onStateChange(recorder, newState);
		}
	}
}
