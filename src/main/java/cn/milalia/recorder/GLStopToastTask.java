package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mob.tools.utils.R;

class GLStopToastTask implements Handler.Callback {
	final GLRecorder glRecorder;

	GLStopToastTask(GLRecorder glRecorder) {
		this.glRecorder = glRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Same too-short notice as the other recorders, looked up by resource name.
		int resId = R.getStringRes(glRecorder.getContext(), "srec_duration_of_video_must_longger_than_4_secends");
		Toast.makeText(glRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		return false;
	}

}
