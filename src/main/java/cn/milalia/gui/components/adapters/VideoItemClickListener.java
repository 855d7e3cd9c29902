package cn.milalia.gui.components.adapters;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.milalia.gui.activities.OnlineVideoActivity;

import java.util.HashMap;

/** A click on a video cell opens the online player for the video that the cell's tag holds. */
class VideoItemClickListener implements View.OnClickListener {
	final VideoListAdapter adapter;

	VideoItemClickListener(VideoListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		HashMap<String, Object> map = (HashMap<String, Object>) v.getTag();
		OnlineVideoActivity page = new OnlineVideoActivity();
		page.setVideoId((String) map.get("id"));
		// the player gets the background of the page that shows the list
		Drawable background = ((Activity) adapter.context).getWindow().getDecorView().getBackground();
		if (background instanceof BitmapDrawable) {
			page.setBackground((BitmapDrawable) background);
		}
		page.show(adapter.context, null);
	}
}
