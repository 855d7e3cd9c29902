/*
 * Handler callback that shows a short toast from a string resource, found by name through the held
 * UnityRecorder's context; the message's contents are never read.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mob.tools.utils.R;

class UnityStopCallback implements Handler.Callback {
	final UnityRecorder unityRecorder;

	UnityStopCallback(UnityRecorder unityRecorder) {
		this.unityRecorder = unityRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Same too-short notice as the other recorders, looked up by resource name.
		int resId = R.getStringRes(unityRecorder.getContext(), "srec_duration_of_video_must_longger_than_4_secends");
		Toast.makeText(unityRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		// Returning false leaves the message to the Handler's own handleMessage as well.
		return false;
	}
}
