/*
 * Ends editing of the controller's title field when the keyboard's Done action fires: the soft
 * keyboard is hidden and the field becomes non-editable again.
 */
package cn.milalia.gui.layouts.land;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mob.tools.utils.DeviceHelper;

/** 键盘的“完成”结束分享文本的编辑 */
class EditorActionListener implements TextView.OnEditorActionListener {
	final SrecLocalVideoControllerLand controller;

	EditorActionListener(SrecLocalVideoControllerLand controller) {
		this.controller = controller;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId != EditorInfo.IME_ACTION_DONE) {
			return false;
		}
		// 收起键盘，文本框恢复为不可输入（TYPE_NULL），控制面板又可自动隐藏
		DeviceHelper.getInstance(v.getContext()).hideSoftInput(controller.titleEdit);
		controller.titleEdit.setInputType(InputType.TYPE_NULL);
		// Returning true marks Done as consumed; any other action returns false and gets the
		// TextView's default handling.
		return true;
	}

}
