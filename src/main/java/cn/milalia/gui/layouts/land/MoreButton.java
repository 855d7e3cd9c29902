/*
 * A clickable row whose click runs its listener, then has the controller show the more panel and
 * shows the overlay that closes that panel.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** “更多”按钮：点击时打开含删除项的面板 */
class MoreButton extends LinearLayout {
	final SrecLocalVideoControllerLand controller;

	MoreButton(SrecLocalVideoControllerLand controller, Context context) {
		super(context);
		this.controller = controller;
		setClickable(true);
	}

	/** 先通知页面设置的点击监听，再打开面板；遮罩随之显示，点击面板外即关闭 */
	@Override
	public boolean performClick() {
		super.performClick();
		controller.showMorePanel(getContext());
		controller.overlayView.setVisibility(View.VISIBLE);
		return true;
	}

}
