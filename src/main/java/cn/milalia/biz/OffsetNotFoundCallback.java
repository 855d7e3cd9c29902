/*
 * Handler callback that restarts an upload from zero: it resets the video's progress to 0, saves
 * it, then calls startUpload with the same forceUpload flag.
 */
package cn.milalia.biz;

import android.os.Handler;
import android.os.Message;

/** 服务器丢失续传位置时，清除进度并从头上传 */
class OffsetNotFoundCallback implements Handler.Callback {
	private final VideoInfo video;
	private final boolean forceUpload;
	
	OffsetNotFoundCallback(VideoInfo video, boolean forceUpload) {
		this.video = video;
		this.forceUpload = forceUpload;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		video.progress = 0;
		video.save();
		video.startUpload(forceUpload);
		return false;
	}
	
}
