/*
 * Page that builds a SrecLocalVideoLand layout and fills its view pager from a VideoListAdapter.
 * It wires two buttons: the title bar closes the page, and the pause-all button calls stop on
 * every loaded video whose isCached is true.
 */
package cn.milalia.gui.activities;

import android.view.View;

import cn.milalia.biz.VideoInfo;
import cn.milalia.gui.components.adapters.VideoListAdapter;
import cn.milalia.gui.layouts.land.SrecLocalVideoLand;
import cn.milalia.gui.pages.BasePage;

/** 视频中心活动页：分页显示服务器上的视频 */
public class VideoCenterActivity extends BasePage implements View.OnClickListener {
	private SrecLocalVideoLand layout;

	@Override
	public void loadData() {
		layout = new SrecLocalVideoLand(activity);
		activity.setContentView(layout);
		layout.titleBar.setOnClickListener(this);
		layout.pauseAllButton.setOnClickListener(this);

		VideoListAdapter adapter = new VideoListAdapter(activity);
		layout.viewPager.setAdapter(adapter);
		adapter.reload();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(layout.titleBar)) {
			finish();
		} else if (v.equals(layout.pauseAllButton)) {
			// 停止所有正在上传的视频
			for (VideoInfo video : VideoInfo.loadAll()) {
				if (video.isCached()) {
					video.stop();
				}
			}
		}
	}

}
