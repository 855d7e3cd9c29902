/*
 * Static helpers that convert design units and dip to pixels from the system display metrics and
 * build spinner dialogs; createProgressDialog reuses createLoadingDialog, then adds dimming and
 * ignores outside taps.
 */
package cn.milalia.gui.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/** 尺寸换算及提示框的工厂 */
public class DialogFactory {
	/** 设计稿屏幕短边的长度（设计单位） */
	private static final float DESIGN_SHORT_SIDE = 360f;

	/**
	 * 把设计单位换算成当前屏幕的像素：设计稿的短边是360个单位，
	 * 按屏幕短边等比缩放（横竖屏结果相同）
	 */
	public static int scaleSize(int size) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// On a 1080x1920 screen shortSide is 1080, so scaleSize(28) = round(28 * 1080 / 360f) =
		// 84.
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		return Math.round(size * shortSide / DESIGN_SHORT_SIDE);
	}

	/** dip换算成像素 */
	public static int dipToPx(int dip) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// applyDimension multiplies by density: 56 dip at density 3 gives 168 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, dm));
	}

	/** 网络请求时的模态进度提示框：背景变暗，中间一个转圈 */
	public static Dialog createProgressDialog(Context context) {
		Dialog dialog = createLoadingDialog(context);
		// Dimming is added after createLoadingDialog cleared it, so this order decides the result.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Outside taps no longer cancel it; this setting does not cover the back key.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** 加载提示框：只有一个转圈，不遮暗后面的界面 */
	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		Window window = dialog.getWindow();
		// A transparent window background leaves only the spinner visible.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dialog;
	}

}
