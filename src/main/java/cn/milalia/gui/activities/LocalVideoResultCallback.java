/*
 * Forwards the result map from the local player page to VideoListActivity, which deletes the clip
 * if asked and closes its host page.
 */
package cn.milalia.gui.activities;

import com.mob.tools.FakeActivity;

import java.util.HashMap;

class LocalVideoResultCallback extends FakeActivity {
	final VideoListActivity page;
	
	LocalVideoResultCallback(VideoListActivity page) {
		this.page = page;
	}
	
	@Override
	public void onResult(HashMap<String, Object> result) {
		page.finishWithResult(result);
	}
	
}
