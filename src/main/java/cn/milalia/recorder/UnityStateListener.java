package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.biz.VideoInfo;

import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;

class UnityStateListener implements OnRecorderStateListener, Handler.Callback {
	final UnityRecorder unityRecorder;
	final OnRecorderStateListener listener;

	UnityStateListener(UnityRecorder unityRecorder, OnRecorderStateListener listener) {
		this.unityRecorder = unityRecorder;
		this.listener = listener;
	}

	@Override
	public void onStateChange(Recorder recorder, int newState) {
		// STARTED stamps the start time, STOPING shows the muxing notice and STOPPED moves the
		// finished file to a new video path. The wrapped listener is called afterwards.
		if (newState == Recorder.STATE_STARTED) {
			unityRecorder.lastStartTime = System.currentTimeMillis();
		} else if (newState == Recorder.STATE_STOPING) {
			UIHandler.sendEmptyMessage(1, this);
		} else if (newState == Recorder.STATE_STOPPED) {
			File srcFile = new File(unityRecorder.getPath());
			VideoInfo video = VideoInfo.create();
			if (!srcFile.renameTo(new File(video.getPath()))) {
				video.delete();
			}
		}

		if (listener != null) {
			listener.onStateChange(recorder, newState);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The muxing notice, on the UI thread; the string is looked up by resource name.
		int resId = R.getStringRes(unityRecorder.getContext(), "srec_muxing");
		Toast.makeText(unityRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		return false;
	}
}
