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
		// State 2 stamps the start time, 7 shows the muxing notice and 0 moves the finished file
		// to a new video path. The wrapped listener is called after this handling.
		if (newState == 2) {
			viewRecorder.lastStartTime = System.currentTimeMillis();
		} else if (newState == 7) {
			UIHandler.sendEmptyMessage(1, new MuxingToastHandler(this));
		} else if (newState == 0) {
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
