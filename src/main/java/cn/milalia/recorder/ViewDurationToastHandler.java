/*
 * Shows a short toast, using the string resource named for the minimum video duration, each time
 * its handler delivers a message. The message content is ignored.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mob.tools.utils.R;

class ViewDurationToastHandler implements Handler.Callback {
	final ViewRecorder viewRecorder;

	ViewDurationToastHandler(ViewRecorder viewRecorder) {
		this.viewRecorder = viewRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int resId = R.getStringRes(viewRecorder.getContext(), "srec_duration_of_video_must_longger_than_4_secends");
		Toast.makeText(viewRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		return false;
	}

}
