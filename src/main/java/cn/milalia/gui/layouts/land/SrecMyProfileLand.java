/*
 * Builds the landscape profile layout in code: a vertical column of the back row, a header row and
 * a pager that fills the remaining height. The views are public fields that a page fills with
 * text, images and adapters, and all three constructors run the same initViews. Sizes come from
 * DialogFactory.scaleSize, so they follow the screen's short side, except the avatar, which is
 * sized in dip. createBackButton is shared with the settings layout.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.recorder.Logger;

import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.gui.MobViewPager;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;

/**
 * The profile page in landscape: a back button, a header (avatar, then the info row with the
 * nickname and the video count, and the action row) and a pager of the user's videos below.
 */
public class SrecMyProfileLand extends LinearLayout {

	public LinearLayout backButton;
	public TextView backText;
	public AsyncImageView avatarView;
	public TextView nicknameView;
	public TextView videoCountView;
	public LinearLayout infoLayout;
	public LinearLayout actionLayout;
	public MobViewPager listView;

	public SrecMyProfileLand(Context context) {
		super(context);
		initViews(context);
	}

	public SrecMyProfileLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecMyProfileLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(VERTICAL);
		// gap is 28 design units, e.g. 56 px when the short side is 720 px; the bottom padding is
		// smaller, at 11 units.
		int gap = DialogFactory.scaleSize(28);
		setPadding(gap, gap, gap, DialogFactory.scaleSize(11));

		backText = new TextView(context);
		backButton = createBackButton(context, backText);
		addView(backButton);

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		// Half the gap above and below separates the header from the back row and the pager.
		header.setPadding(0, gap / 2, 0, gap / 2);
		addView(header);

		avatarView = new AsyncImageView(context);
		int size = DialogFactory.dipToPx(56);
		// The avatar is a fixed 56 dip square, independent of the design scale.
		header.addView(avatarView, new LayoutParams(size, size));

		infoLayout = new LinearLayout(context);
		infoLayout.setOrientation(VERTICAL);
		infoLayout.setPadding(gap / 2, 0, 0, 0);
		// Width 0 with weight 1 gives the info column all header width left after the avatar and
		// actionLayout, which pushes actionLayout to the right edge.
		LayoutParams llp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		llp.weight = 1;
		header.addView(infoLayout, llp);
		nicknameView = createText(context, infoLayout, 24);
		videoCountView = createText(context, infoLayout, 18);

		actionLayout = new LinearLayout(context);
		// actionLayout starts empty here; its content is added from outside.
		header.addView(actionLayout);

		listView = new MobViewPager(context);
		// Height 0 with weight 1 gives the pager all height below the back row and the header.
		llp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		llp.weight = 1;
		addView(listView, llp);
	}

	private static TextView createText(Context context, LinearLayout parent, int size) {
		TextView tv = new TextView(context);
		// COMPLEX_UNIT_PX because scaleSize already returns pixels.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(size));
		tv.setTextColor(0xffffffff);
		parent.addView(tv);
		return tv;
	}

	/** The back icon and the given text in a row, as the local video page's title bar. */
	static LinearLayout createBackButton(Context context, TextView text) {
		LinearLayout button = new LinearLayout(context);
		button.setGravity(Gravity.CENTER_VERTICAL);
		// The icon is scaled by height to 28 design units, and its view takes the scaled bitmap's
		// width and height.
		int height = DialogFactory.scaleSize(28);
		// If the back icon fails to load, only the text is shown; the error is logged.
		try {
			Bitmap bmp = BitmapHelper.scaleBitmapByHeight(context,
					R.getBitmapRes(context, "srec_title_back"), height);
			View icon = new View(context);
			icon.setBackground(new BitmapDrawable(context.getResources(), bmp));
			LayoutParams llp = new LayoutParams(bmp.getWidth(), bmp.getHeight());
			llp.rightMargin = DialogFactory.scaleSize(10);
			button.addView(icon, llp);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		// 26 + 2 = 28 design units, e.g. 56 px when the short side is 720 px.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(26 + 2));
		text.setTextColor(0xffffffff);
		button.addView(text);
		return button;
	}

}
