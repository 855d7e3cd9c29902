/*
 * Fetches title templates, fills a randomly chosen one with the video's title parameters, then
 * opens LocalVideoActivity for the video and waits for its result. loadData starts the request,
 * VideoListCallback calls applyTitle and then openLocalPlayer, and LocalVideoResultCallback brings
 * the player's result to finishWithResult, which deletes the video if asked and closes the host
 * page.
 */
package cn.milalia.gui.activities;

import android.app.Dialog;
import android.text.TextUtils;

import cn.milalia.biz.ApiCallback;
import cn.milalia.biz.BizHelper;
import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.gui.pages.VideoListPage;
import cn.milalia.recorder.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** 获取随机标题后打开近期视频播放页 */
public class VideoListActivity extends VideoListPage {
	
	/** 应用随机标题 */
	void applyTitle(HashMap<String, Object> res) {
		try {
			String title = null;
			ArrayList<HashMap<String, Object>> titles = 
					(ArrayList<HashMap<String, Object>>) res.get("titles");
			if (titles != null && titles.size() > 0) {
				// Seeded with the current time; each {key} placeholder is then replaced by its
				// value, so a template Played {game} with game set to Chess becomes Played Chess.
				Random random = new Random(System.currentTimeMillis());
				HashMap<String, Object> t = titles.get(random.nextInt(titles.size()));
				title = (String) t.get("title");
				if (video != null && video.getTitleParams() != null) {
					for (Map.Entry<String, String> entry : video.getTitleParams().entrySet()) {
						title = title.replace("{" + entry.getKey() + "}", entry.getValue());
					}
				} else {
					// Without title parameters the chosen template is dropped and the video keeps
					// its text.
					title = null;
				}
			}
			// An empty title leaves the video text unchanged; any exception is only logged, so
			// opening the player still goes ahead.
			if (!TextUtils.isEmpty(title)) {
				video.setText(title);
			}
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
	}
	
	final void finishWithResult(HashMap<String, Object> result) {
		// 播放页要求删除视频时，删除该视频
		if (result != null && result.containsKey("deleteOnFinish")) {
			video.delete();
		}
		hostPage.finish();
	}
	
	final void openLocalPlayer() {
		LocalVideoActivity lva = new LocalVideoActivity();
		lva.setVideoInfo(video);
		lva.showForResult(activity, null, new LocalVideoResultCallback(this));
	}
	
	@Override
	public void loadData() {
		// 显示进度提示框
		Dialog progressDialog = DialogFactory.createProgressDialog(activity);
		progressDialog.show();
		
		// 首先获取标题列表
		ApiCallback callback = new VideoListCallback(this, activity);
		callback.setProgressDialog(progressDialog);
		BizHelper.getTitles(null, callback);
	}
	
}
