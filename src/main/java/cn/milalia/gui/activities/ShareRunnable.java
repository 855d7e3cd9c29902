package cn.milalia.gui.activities;

import cn.milalia.biz.AppKeyHolder;

class ShareRunnable implements Runnable {
	final LocalVideoActivity outer;
	final AppKeyHolder.ShareTarget shareTarget;
	final String shareText;
	
	ShareRunnable(LocalVideoActivity outer,
			AppKeyHolder.ShareTarget shareTarget, String shareText) {
		this.outer = outer;
		this.shareTarget = shareTarget;
		this.shareText = shareText;
	}

	@Override
	public void run() {
		// upload(false) runs before shareVideo, so the share url is read only after the upload
		// call.
		outer.videoInfo.upload(false); 
		outer.shareVideo(shareTarget, shareText);
	}
	
}
