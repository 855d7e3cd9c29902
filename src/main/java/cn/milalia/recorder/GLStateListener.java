package cn.milalia.recorder;

import cn.milalia.biz.VideoInfo;

import com.mob.tools.utils.UIHandler;

import java.io.File;

class GLStateListener implements OnRecorderStateListener {
	final GLRecorder glRecorder;
	final OnRecorderStateListener listener;

	GLStateListener(GLRecorder glRecorder, OnRecorderStateListener listener) {
		this.glRecorder = glRecorder;
		this.listener = listener;
	}

	@Override
	public void onStateChange(Recorder recorder, int newState) {
		// State 2 stamps the start time, 7 shows the muxing notice and 0 moves the finished file
		// to a new video path. The wrapped listener is called afterwards.
		if (newState == 2) {
			glRecorder.startTime = System.currentTimeMillis();
		} else if (newState == 7) {
			UIHandler.sendEmptyMessage(1, new GLMuxingToastHandler(this));
		} else if (newState == 0) {
			File srcFile = new File(glRecorder.getPath());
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
