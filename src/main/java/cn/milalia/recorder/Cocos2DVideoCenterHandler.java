/*
 * Opens the video center with a bitmap the recorder builds from the message's arg1, arg2 and
 * ByteBuffer obj. obj must be a ByteBuffer, or the cast throws.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import java.nio.ByteBuffer;

class Cocos2DVideoCenterHandler implements Handler.Callback {
	final Cocos2DRecorder cocos2dRecorder;

	Cocos2DVideoCenterHandler(Cocos2DRecorder cocos2dRecorder) {
		this.cocos2dRecorder = cocos2dRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		MilaLia.showVideoCenter(cocos2dRecorder.toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj));
		return false;
	}
}
