package cn.milalia.recorder;

import cn.milalia.biz.VideoInfo;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

class Cocos2DStateListener implements OnRecorderStateListener {
	final Cocos2DRecorder cocos2dRecorder;
	final OnRecorderStateListener listener;
	private boolean paused;

	Cocos2DStateListener(Cocos2DRecorder cocos2dRecorder, OnRecorderStateListener listener) {
		this.cocos2dRecorder = cocos2dRecorder;
		this.listener = listener;
	}

	@Override
	public void onStateChange(Recorder recorder, int newState) {
		// Pausing sets the flag, so the return to STARTED after resume keeps the original startTime.
		// Stopping clears it, so a fresh start resets it. For STOPING, the context must be a
		// Cocos2dxActivity, or the cast fails.
		if (newState == Recorder.STATE_PAUSING) {
			paused = true;
		} else if (newState == Recorder.STATE_STARTED) {
			if (!paused) {
				cocos2dRecorder.startTime = System.currentTimeMillis();
			}
			paused = false;
		} else if (newState == Recorder.STATE_STOPING) {
			Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();
			context.runOnUiThread(new Cocos2DMuxingToastTask(this));
		} else if (newState == Recorder.STATE_STOPPED) {
			paused = false;
			File srcFile = new File(cocos2dRecorder.getPath());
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
