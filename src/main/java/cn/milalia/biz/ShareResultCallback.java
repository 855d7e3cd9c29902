/*
 * ApiCallback for the share request. On success it copies videoId, uploadUrl, vid and shareUrl
 * from the reply, plus the caller's text, into the video. It then saves the video and runs the
 * optional Runnable. Failures show srec_share_failed.
 */
package cn.milalia.biz;

import android.content.Context;

import java.util.HashMap;

/** 分享接口的回调：保存服务器给出的视频编号和地址，再执行调用者的回调 */
class ShareResultCallback extends ApiCallback {
	private final VideoInfo video;
	private final String text;
	private final Runnable callback;
	
	ShareResultCallback(VideoInfo video, Context context, String text, Runnable callback) {
		super(context);
		this.video = video;
		this.text = text;
		this.callback = callback;
		setFailureMessage("srec_share_failed");
	}
	
	@Override
	public void onResult(Object res) {
		HashMap<String, Object> map = (HashMap<String, Object>) res;
		// A key missing from the reply leaves that field null.
		video.videoId = (String) map.get("videoId");
		video.uploadUrl = (String) map.get("uploadUrl");
		video.vid = (String) map.get("vid");
		video.shareUrl = (String) map.get("shareUrl");
		video.text = text;
		video.save();
		if (callback != null) {
			callback.run();
		}
	}
	
}
