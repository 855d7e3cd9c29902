/*
 * Receives the title list for VideoListActivity, applies a random title and then opens the local
 * player, so the player starts with the new text.
 */
package cn.milalia.gui.activities;

import android.content.Context;

import cn.milalia.biz.ApiCallback;

import java.util.HashMap;

class VideoListCallback extends ApiCallback {
	final VideoListActivity page;
	
	VideoListCallback(VideoListActivity page, Context context) {
		super(context);
		this.page = page;
	}
	
	@Override
	public void onResult(Object res) {
		// 应用随机标题
		page.applyTitle((HashMap<String, Object>) res);
		// 打开播放器页面
		page.openLocalPlayer();
	}
	
}
