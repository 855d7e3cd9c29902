/*
 * Handles the server reply for one batch of videos requested by VideoListAdapter, writing straight
 * into the adapter's fields. A non-empty reply is accepted only if its page index matches the page
 * the adapter expects. It then advances the page, records the total, updates the shown video count
 * and appends the entries before recomputing the page count and redrawing.
 */
package cn.milalia.gui.components.adapters;

import android.content.Context;

import cn.milalia.biz.ApiCallback;
import cn.milalia.biz.SettingsStore;
import cn.milalia.recorder.Logger;

import com.mob.tools.utils.R;

import java.util.ArrayList;
import java.util.HashMap;

class VideoPageCallback extends ApiCallback {
	final VideoListAdapter adapter;
	
	VideoPageCallback(VideoListAdapter adapter, Context context) {
		super(context);
		this.adapter = adapter;
	}
	
	@Override
	public void onResult(Object res) {
		HashMap<String, Object> map = (HashMap<String, Object>) res;
		
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
		if (list == null) {
			list = new ArrayList<HashMap<String,Object>>();
		}
		
		// 只有加载到了数据才会修改页码
		if (list.size() > 0) {
			int pageIndex = (Integer) map.get("pageindex");
			// A reply for any other page is stale and is dropped, so its entries are not appended
			// out of order or twice.
			if (pageIndex != adapter.page) {
				return;
			}
			
			// Page 0 is the reply to reload, so the old list is cleared only once replacement data
			// has arrived.
			if (pageIndex == 0) {
				adapter.items.clear();
			}
			adapter.page = (pageIndex + 1);
			adapter.total = ((Integer) map.get("total")).intValue();
		   
			// 更新视频总数到字段中
		   try {
			   // Without a keyword the total is the full count. It is saved to settings and shown
			   // only when it differs from the stored value.
			   if (adapter.keyword == null) {
				   HashMap<String, Object> settings = SettingsStore.getInstance(adapter.context).getSettings();
				   int videos = (Integer) settings.get("videos");
				   if (videos != adapter.total) {
					   settings.put("videos", adapter.total);
					   SettingsStore.getInstance(adapter.context).saveSettings(settings);
					   int id = R.getStringRes(adapter.context, "srec_video_sum");
					   String text = adapter.context.getString(id, String.valueOf(settings.get("videos")));
					   adapter.countView.setText(text);
				   }
			   } else {
				   int id = R.getStringRes(adapter.context, "srec_video_sum");
				   String text = adapter.context.getString(id, adapter.total);
				   adapter.countView.setText(text);
			   }
		   } catch(Throwable t) {
			   // Failures while updating the count are only logged, so the entries below are still
			   // added.
			   Logger.getInstance().warn(t);
		   }
		   
		   adapter.items.addAll(list);
		   
		   adapter.updatePageCount();
		   adapter.invalidate();
	   } else {
		   // An empty reply caps the total at what is held, which stops further fetches. One for
		   // page 0 (a reload) leaves nothing held.
		   if (adapter.page == 0) {
			   adapter.items.clear();
		   }
		   adapter.total = adapter.items.size();
		   adapter.updatePageCount();
		   adapter.invalidate();
	   }
	}
}
