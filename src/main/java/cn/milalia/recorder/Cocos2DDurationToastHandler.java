/*
 * Shows a short toast, using the string resource named for the minimum video duration, each time
 * its handler delivers a message. The message content is ignored.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mob.tools.utils.R;

class Cocos2DDurationToastHandler implements Handler.Callback {
	final Cocos2DRecorder cocos2dRecorder;

	Cocos2DDurationToastHandler(Cocos2DRecorder cocos2dRecorder) {
		this.cocos2dRecorder = cocos2dRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int resId = R.getStringRes(cocos2dRecorder.getContext(), "srec_duration_of_video_must_longger_than_4_secends");
		Toast.makeText(cocos2dRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		return false;
	}

}
