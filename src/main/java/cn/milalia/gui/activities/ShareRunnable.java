/*
 * Passed to VideoInfo.share from the platform click; when run it starts the upload with false,
 * then builds and sends the share for the chosen target and the captured caption.
 */
package cn.milalia.gui.activities;

import cn.milalia.biz.AppKeyHolder;

class ShareRunnable implements Runnable {
	final LocalVideoActivity page;
	final AppKeyHolder.ShareTarget shareTarget;
	final String shareText;
	
	ShareRunnable(LocalVideoActivity page,
			AppKeyHolder.ShareTarget shareTarget, String shareText) {
		this.page = page;
		this.shareTarget = shareTarget;
		this.shareText = shareText;
	}

	@Override
	public void run() {
		page.videoInfo.upload(false); 
		page.shareVideo(shareTarget, shareText);
	}
	
}
