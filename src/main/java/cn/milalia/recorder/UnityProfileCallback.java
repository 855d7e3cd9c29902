package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

class UnityProfileCallback implements Handler.Callback {
	final UnityRecorder unityRecorder;

	UnityProfileCallback(UnityRecorder unityRecorder) {
		this.unityRecorder = unityRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// arg1 = width, arg2 = height and the RGBA ByteBuffer in obj go to flipToBitmap unchanged.
		MilaLia.showProfile(unityRecorder.flipToBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj));
		return false;
	}
}
