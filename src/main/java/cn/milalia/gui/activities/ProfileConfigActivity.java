/*
 * Shows the profile settings layout and closes the host page when its back button is tapped;
 * setupView must run before any click, since onClick reads layout.
 */
package cn.milalia.gui.activities;

import android.view.View;

import cn.milalia.gui.layouts.land.SrecProfileConfigLand;
import cn.milalia.gui.pages.ConfigPage;

public class ProfileConfigActivity extends ConfigPage implements View.OnClickListener {
	private SrecProfileConfigLand layout;
	
	@Override
	public void setupView() {
		layout = new SrecProfileConfigLand(activity);
		activity.setContentView(layout);
		layout.backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(layout.backButton)) {
			hostPage.finish();
		}
	}
	
}
