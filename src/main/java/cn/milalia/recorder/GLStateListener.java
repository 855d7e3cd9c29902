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
		// STARTED stamps the start time, STOPING shows the muxing notice and STOPPED moves the
		// finished file to a new video path. The wrapped listener is called afterwards.
		if (newState == Recorder.STATE_STARTED) {
			glRecorder.startTime = System.currentTimeMillis();
		} else if (newState == Recorder.STATE_STOPING) {
			UIHandler.sendEmptyMessage(1, new GLMuxingToastHandler(this));
		} else if (newState == Recorder.STATE_STOPPED) {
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
