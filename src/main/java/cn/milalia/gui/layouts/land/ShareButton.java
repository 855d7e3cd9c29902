/*
 * A clickable row whose click runs its listener, reloads the share targets, has the controller
 * show them and shows the overlay that closes the panel.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.milalia.biz.AppKeyHolder;

/** 分享按钮：点击时打开分享平台面板 */
class ShareButton extends LinearLayout {
	final SrecLocalVideoControllerLand controller;

	ShareButton(SrecLocalVideoControllerLand controller, Context context) {
		super(context);
		this.controller = controller;
		setClickable(true);
	}

	/** 先通知页面设置的点击监听，再打开面板；遮罩随之显示，点击面板外即关闭 */
	@Override
	public boolean performClick() {
		super.performClick();
		// Targets are read again on every click and kept on the controller for the panel.
		controller.platforms = new AppKeyHolder(getContext()).getShareTargets();
		controller.showPlatforms(getContext(), controller.platforms);
		controller.overlayView.setVisibility(View.VISIBLE);
		return true;
	}

}
