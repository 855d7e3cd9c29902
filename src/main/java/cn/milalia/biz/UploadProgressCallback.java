/*
 * Tracks one video's upload. The upload loop polls onProgress, onResult marks the video finished
 * and evicts it, and onFailure hands the error to the video.
 */
package cn.milalia.biz;

import android.content.Context;

import java.util.HashMap;

/**
 * 上传的回调：记录进度（百分比）并告知监听者，完成时标记视频已完成。
 * 没有进度的视频从头上传，有进度的从服务器记录的位置续传。
 */
class UploadProgressCallback extends ApiCallback {
	private final VideoInfo video;
	private final boolean forceUpload;
	
	UploadProgressCallback(VideoInfo video, Context context, boolean forceUpload,
			HashMap<String, Object> formData) {
		super(context);
		this.video = video;
		this.forceUpload = forceUpload;
		// 新的上传取消之前的stop
		video.stopped = false;
		// With no saved progress, an explicit offset of 0 makes uploadVideo skip asking the server
		// for a resume point.
		if (video.progress <= 0) {
			formData.put("offset", 0);
		}
	}
	
	/** 在上传线程中，每段发送后调用；返回false时停止上传 */
	boolean onProgress(long sent, long total) {
		if (video.stopped) {
			return false;
		}
		// Example: 32768 of 100000 bytes gives 32; a total of 0 counts as 100.
		video.progress = total > 0 ? (int) (sent * 100 / total) : 100;
		video.save();
		if (video.listener != null) {
			video.listener.onUpdate(video);
		}
		return true;
	}
	
	@Override
	public void onResult(Object res) {
		video.progress = 100;
		video.finished = true;
		video.save();
		video.evictAndNotify();
	}
	
	@Override
	public void onFailure(Throwable t) {
		video.onUploadFailed(t, forceUpload);
	}
	
}
