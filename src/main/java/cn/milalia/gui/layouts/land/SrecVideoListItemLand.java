package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.gui.pages.DialogFactory;

import com.mob.tools.gui.AsyncImageView;

/**
 * One cell of the video grid: the poster filling the cell (its size is set by the adapter) and a
 * bar at its bottom with the views, comments, likes and length.
 */
public class SrecVideoListItemLand extends FrameLayout {

	public AsyncImageView posterView;
	public TextView viewsText;
	public TextView commentsText;
	public TextView likesText;
	public TextView lengthText;

	public SrecVideoListItemLand(Context context) {
		super(context);
		initViews(context);
	}

	public SrecVideoListItemLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecVideoListItemLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		posterView = new AsyncImageView(context);
		addView(posterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout bar = new LinearLayout(context);
		bar.setBackgroundColor(0x7f000000);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		addView(bar, lp);

		viewsText = newText(context, bar);
		commentsText = newText(context, bar);
		likesText = newText(context, bar);
		lengthText = newText(context, bar);
	}

	/** The four labels share the bar's width equally. */
	private TextView newText(Context context, LinearLayout bar) {
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(14));
		tv.setTextColor(0xffffffff);
		tv.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.weight = 1;
		bar.addView(tv, llp);
		return tv;
	}

}
