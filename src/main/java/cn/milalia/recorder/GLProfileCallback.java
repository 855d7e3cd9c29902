package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

class GLProfileCallback implements Handler.Callback {
	final GLRecorder glRecorder;

	GLProfileCallback(GLRecorder glRecorder) {
		this.glRecorder = glRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj must be the captured ByteBuffer; toBitmap sizes it from the capturer.
		MilaLia.showProfile(glRecorder.toBitmap((ByteBuffer) msg.obj));
		return false;
	}
}
