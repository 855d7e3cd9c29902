/*
 * Runnable that shows a short toast with the muxing string resource when run. It reaches the
 * context through the owning listener's recorder.
 */
package cn.milalia.recorder;

import android.widget.Toast;

import com.mob.tools.utils.R;

class Cocos2DMuxingToastTask implements Runnable {
	final Cocos2DStateListener owner;

	Cocos2DMuxingToastTask(Cocos2DStateListener owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		int resId = R.getStringRes(owner.cocos2dRecorder.getContext(), "srec_muxing");
		Toast.makeText(owner.cocos2dRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
	}
}
