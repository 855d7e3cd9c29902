/*
 * Receives the video detail for OnlineVideoActivity and runs setup in order: store the map, build
 * the player that parsePlayUrls writes into, parse the URLs, bind the info, then check the network
 * and play.
 */
package cn.milalia.gui.activities;

import android.content.Context;

import cn.milalia.biz.ApiCallback;

import java.util.HashMap;

class OnlineVideoCallback extends ApiCallback {
	final OnlineVideoActivity page;
	
	OnlineVideoCallback(OnlineVideoActivity page, Context context) {
		super(context);
		this.page = page;
	}
	
	@Override
	public void onResult(Object res) {
		page.videoInfo = (HashMap<String, Object>) res;
		
		// 初始化播放器
		page.initPlayer();
		
		// 解析视频播放地址
		page.parsePlayUrls();
		
		// 绑定视频信息
		page.player.setVideoInfo(page.videoInfo);
		
		// 检查网络环境，并开始播放视频
		page.checkNetworkAndPlay();
	}
	
}
