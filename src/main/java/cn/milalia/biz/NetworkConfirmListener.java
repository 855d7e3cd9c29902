/*
 * Click handler for the mobile-network confirmation. It closes the dialog; the positive button
 * then starts the upload with the stored forceUpload flag, and any other button evicts the video
 * and notifies.
 */
package cn.milalia.biz;

import android.content.DialogInterface;

/** 移动网络下是否继续上传的确认：是则上传，否则移出上传队列 */
class NetworkConfirmListener implements DialogInterface.OnClickListener {
	private final VideoInfo video;
	private final boolean forceUpload;
	
	NetworkConfirmListener(VideoInfo video, boolean forceUpload) {
		this.video = video;
		this.forceUpload = forceUpload;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			video.startUpload(forceUpload);
		} else {
			video.evictAndNotify();
		}
	}
	
}
