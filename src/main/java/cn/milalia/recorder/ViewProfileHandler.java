/*
 * Opens the profile screen with the Bitmap carried in the message's obj. obj must be a Bitmap, or
 * the cast throws.
 */
package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

class ViewProfileHandler implements Handler.Callback {
	final ViewRecorder viewRecorder;

	ViewProfileHandler(ViewRecorder viewRecorder) {
		this.viewRecorder = viewRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		MilaLia.showProfile((Bitmap) msg.obj);
		return false;
	}
}
