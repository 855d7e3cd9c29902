/*
 * Builds the landscape local-video screen in code: a back icon and bold title at the top left, a
 * pause-all text button at the top right kept level with that title row, and a view pager filling
 * the rest. No listeners or pages are set here; the public fields expose the views so the owner
 * can wire them.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.recorder.Logger;

import com.mob.tools.gui.MobViewPager;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;

public class SrecLocalVideoLand extends RelativeLayout {

	public LinearLayout titleBar;
	public MobViewPager viewPager;
	public TextView pauseAllButton;

	public SrecLocalVideoLand(Context context) {
		super(context);
		initViews(context);
	}

	public SrecLocalVideoLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecLocalVideoLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		// The title bar is built first because the pause-all button's rules read its id.
		initTitleBar(context);

		pauseAllButton = new TextView(context);
		pauseAllButton.setId(2);
		pauseAllButton.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Copying the title bar's top and bottom edges, together with CENTER gravity, centres the
		// label vertically on the title row; its right inset of scaleSize(43) matches the title
		// bar's left inset.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_TOP, titleBar.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, titleBar.getId());
		lp.rightMargin = DialogFactory.scaleSize(46 - 3);
		pauseAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(16+2));
		pauseAllButton.setText(R.getStringRes(context, "srec_pause_all"));
		pauseAllButton.setTextColor(0xffffffff);
		addView(pauseAllButton, lp);
		
		viewPager = new MobViewPager(context);
		viewPager.setId(3);
		lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// With both top and bottom tied to the parent, the pager's height is the parent's height
		// less scaleSize(71) at the top and scaleSize(11) at the bottom; the top margin, not a
		// BELOW rule, keeps it under the title row.
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.topMargin = DialogFactory.scaleSize(68 + 3);
		lp.leftMargin = DialogFactory.scaleSize(28);
		lp.rightMargin = DialogFactory.scaleSize(40);
		lp.bottomMargin = DialogFactory.scaleSize(11);
		addView(viewPager, lp);
	}

	private void initTitleBar(Context context) {
		titleBar = new LinearLayout(context);
		titleBar.setId(1);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// the back icon is scaled to the same height as the top margin
		int iconHeight = lp.topMargin = DialogFactory.scaleSize(28);
		lp.leftMargin = DialogFactory.scaleSize(46 - 3);
		addView(titleBar, lp);

		View icon = new View(context);
		try {
			Bitmap bmp = BitmapHelper.scaleBitmapByHeight(context, 
					R.getBitmapRes(context, "srec_title_back"), iconHeight);
			icon.setBackground(new BitmapDrawable(getResources(), bmp));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					bmp.getWidth(), bmp.getHeight());
			llp.gravity = Gravity.CENTER_VERTICAL;
			llp.rightMargin = DialogFactory.scaleSize(10);
			titleBar.addView(icon, llp);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}

		TextView title = new TextView(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		// scaleSize(28) equals iconHeight, so the bold title text and the back icon are the same
		// height.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(26 + 2));
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setText(R.getStringRes(context, "srec_local_video"));
		title.setTextColor(0xffffffff);
		titleBar.addView(title, llp);
	}

}
