/*
 * Stores the video given through setVideo in a protected field for subclasses.
 */
package cn.milalia.gui.pages;

import cn.milalia.biz.VideoInfo;

/** 为一个本地视频准备分享的页面 */
public class VideoListPage extends BasePage {
	/** 要分享的视频 */
	protected VideoInfo video;

	public void setVideo(VideoInfo video) {
		this.video = video;
	}

}
