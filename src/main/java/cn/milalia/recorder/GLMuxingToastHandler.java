/*
 * Shows a short toast with the muxing string resource each time its handler delivers a message.
 * The context comes from the owning listener's GL recorder.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mob.tools.utils.R;

class GLMuxingToastHandler implements Handler.Callback {
	final GLStateListener owner;

	GLMuxingToastHandler(GLStateListener owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int resId = R.getStringRes(owner.glRecorder.getContext(), "srec_muxing");
		Toast.makeText(owner.glRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		return false;
	}

}
