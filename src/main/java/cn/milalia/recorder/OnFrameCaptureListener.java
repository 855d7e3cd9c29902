package cn.milalia.recorder;

import android.os.Handler;

/** 抓取一帧屏幕画面的请求接口 */
public interface OnFrameCaptureListener {

	/**
	 * Asks for the screen of the next frame. The callback gets it on the UI thread as arg1 =
	 * width, arg2 = height and obj = the RGBA pixels (rows bottom-up, as GL reads them).
	 */
	public void onFrameCapture(Handler.Callback callback);
}
