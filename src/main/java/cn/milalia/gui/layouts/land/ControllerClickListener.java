/*
 * Closes the controller's share and more panels when the overlay is clicked, clears their fields
 * and hides the overlay again.
 */
package cn.milalia.gui.layouts.land;

import android.view.View;

/** 点击打开的面板以外的地方（遮罩）时，关闭面板 */
class ControllerClickListener implements View.OnClickListener {
	final SrecLocalVideoControllerLand controller;

	ControllerClickListener(SrecLocalVideoControllerLand controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		// Each panel is checked on its own, so both, one or neither may be open; null marks a
		// closed panel.
		if (controller.sharePanel != null) {
			controller.removeView(controller.sharePanel);
			controller.sharePanel = null;
		}
		if (controller.morePanel != null) {
			controller.removeView(controller.morePanel);
			controller.morePanel = null;
		}
		controller.overlayView.setVisibility(View.INVISIBLE);
	}

}
