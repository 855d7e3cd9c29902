/*
 * Builds, entirely in code, the landscape overlay drawn over a local video: a centred play/pause
 * image, a top row with a back label and a time bar, an edit row under it with a thumbnail, title
 * field, hint and edit-share entry, and a bottom strip with share and more buttons. The share and
 * more pop-up panels are only created when showPlatforms or showMorePanel is called, and their
 * rows take whatever click listeners are stored in the public fields at that moment. VideoInfo
 * updates arrive through onUpdate, which passes the progress to UIHandler instead of touching
 * views itself.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.milalia.biz.AppKeyHolder;
import cn.milalia.biz.VideoInfo;
import cn.milalia.biz.VideoInfo.OnUpdateListener;
import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.gui.layouts.SrecSeekBar;
import cn.milalia.recorder.Logger;

import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

public class SrecLocalVideoControllerLand extends RelativeLayout implements OnUpdateListener {

	public LinearLayout titleBar;
	public TextView currentTimeView;
	public SrecSeekBar seekBar;
	public TextView durationView;
	/**
	 * Stays null until showPlatforms runs; each call to it creates a new panel and stores it here.
	 */
	public ScrollView sharePanel;
	public LinearLayout shareButton;
	/**
	 * Stays null until showMorePanel runs.
	 */
	public ScrollView morePanel;
	public LinearLayout moreButton;
	/**
	 * Added last, so it lies above every other child and covers the whole controller; it starts
	 * INVISIBLE, and Android delivers no touches to invisible views, so the buttons underneath
	 * stay clickable until it is shown.
	 */
	public View overlayView;
	public View playButton;

	private LinearLayout editBar;
	public AsyncImageView thumbnailView;
	public EditText titleEdit;
	public TextView editHintView;
	public LinearLayout editShareLayout;
	/**
	 * Null until showPlatforms; then one entry per share target, in the order given, each tagged
	 * with its target.
	 */
	public TextView[] platformButtons;
	/**
	 * Null until showMorePanel; each entry is tagged with the string resource name it shows.
	 */
	public TextView[] moreItems;

	/**
	 * Read when showMorePanel builds its rows, so it must be set before that call; assigning it
	 * later does not reach rows already built.
	 */
	public OnClickListener deleteClickListener;
	/**
	 * Read when showPlatforms builds its rows, so it must be set before that call; assigning it
	 * later does not reach rows already built.
	 */
	public OnClickListener platformClickListener;
	/**
	 * Sits inside the more button after its label; it starts empty and INVISIBLE.
	 */
	TextView progressText;
	/**
	 * Loaded once while the share buttons are built.
	 */
	CharSequence uploadingText;
	AppKeyHolder.ShareTarget[] platforms;

	public SrecLocalVideoControllerLand(Context context) {
		super(context);
		// All three constructors run the same build, so every child view exists as soon as the
		// object is constructed.
		initViews(context);
	}

	public SrecLocalVideoControllerLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecLocalVideoControllerLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		playButton = new View(context);
		// The play/pause image is a centred square, scaleSize(99) on each side; it is added first,
		// so every bar added later draws over it.
		int sizePause = DialogFactory.scaleSize(99);
		LayoutParams lpPause = new LayoutParams(sizePause, sizePause);
		lpPause.addRule(RelativeLayout.CENTER_IN_PARENT);
		playButton.setBackgroundResource(R.getBitmapRes(context, "srec_pause_video_icon"));
		addView(playButton, lpPause);

		// The time bar and edit bar read titleBar's id in their layout rules, so initTitleBar must
		// run before them.
		initTitleBar(context);
		initTimeBar(context);
		initShareButtons(context);
		initEditBar(context);

		overlayView = new View(context);
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(overlayView, lp);
		// ControllerClickListener receives this controller; the overlay is only a click target
		// while it is visible.
		overlayView.setOnClickListener(new ControllerClickListener(this));
		overlayView.setVisibility(View.INVISIBLE);
	}

	private void initTitleBar(Context context) {
		titleBar = new LinearLayout(context);
		// Ids 1 to 6 go on the views that siblings are placed against; RelativeLayout rules name a
		// sibling by id, so these ids must stay distinct within this layout and be set before
		// another view's rule reads them.
		titleBar.setId(1);
		titleBar.setBackgroundColor(0x82000000);
		int padding = DialogFactory.scaleSize(17);
		// Sides get scaleSize(23), top scaleSize(17), bottom zero; the time bar uses the same
		// scaleSize(17) top padding so the two rows' contents line up.
		int hPadding = DialogFactory.scaleSize(17 + 6);
		titleBar.setPadding(hPadding, padding, hPadding, 0);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(titleBar, lp);

		View icon = new View(context);
		// scaleSize(21) sets both the back icon's height and, below, the label's text size in
		// pixels, so icon and text are the same height.
		int iconHeight = DialogFactory.scaleSize(17 + 4);
		try {
			// The bitmap is scaled to the given height and the view takes the bitmap's own width
			// and height; if loading fails the error is logged and the bar shows the label alone.
			Bitmap bmp = BitmapHelper.scaleBitmapByHeight(context, 
					R.getBitmapRes(context, "srec_title_back"), iconHeight);
			icon.setBackground(new BitmapDrawable(getResources(), bmp));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					bmp.getWidth(), bmp.getHeight());
			llp.gravity = Gravity.CENTER_VERTICAL;
			llp.rightMargin = DialogFactory.scaleSize(8);
			titleBar.addView(icon, llp);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}

		TextView title = new TextView(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconHeight);
		title.setText(R.getStringRes(context, "srec_back"));
		title.setTextColor(0xffffffff);
		titleBar.addView(title, llp);
	}

	private void initTimeBar(Context context) {
		LinearLayout timeBar = new LinearLayout(context);
		timeBar.setId(2);
		timeBar.setBackgroundColor(0x82000000);
		// Only top and right padding; the left edge meets the title bar directly.
		timeBar.setPadding(0, DialogFactory.scaleSize(17), DialogFactory.scaleSize(17 + 6), 0);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Copying the title bar's top and bottom edges gives both bars the same height, and
		// RIGHT_OF plus ALIGN_PARENT_RIGHT stretch this bar across the rest of the top row.
		lp.addRule(RelativeLayout.ALIGN_TOP, titleBar.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, titleBar.getId());
		lp.addRule(RelativeLayout.RIGHT_OF, titleBar.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(timeBar, lp);

		currentTimeView = new TextView(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		// One text size, scaleSize(14), serves both time labels.
		int textSize = DialogFactory.scaleSize(11 + 3);
		currentTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Both labels show 00:00 until the player's onPrepared and onProgressChange overwrite
		// them.
		currentTimeView.setText("00:00");
		currentTimeView.setTextColor(0xffffffff);
		timeBar.addView(currentTimeView, llp);

		seekBar = new SrecSeekBar(context);
		seekBar.setBackgroundColor(0xffbfbfbf);
		seekBar.setProgressColor(0xff2378d5);
		seekBar.setThumbColor(0xffffffff);
		seekBar.setTrackHeight(DialogFactory.scaleSize(3));
		// Weight 1 lets the seek bar take whatever width the two labels leave, inside scaleSize(8)
		// margins; its box is scaleSize(16) high around a scaleSize(3) track.
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, DialogFactory.scaleSize(16));
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.weight = 1;
		llp.leftMargin = llp.rightMargin = DialogFactory.scaleSize(8);
		timeBar.addView(seekBar, llp);

		durationView = new TextView(context);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		durationView.setText("00:00");
		durationView.setTextColor(0xffffffff);
		timeBar.addView(durationView, llp);
	}

	private void initShareButtons(Context context) {
		// A plain view that only paints the translucent bottom strip, scaleSize(56) high and full
		// width; the two buttons copy its top and bottom edges so they fill its height.
		View bottomBar = new View(context);
		bottomBar.setId(4);
		bottomBar.setBackgroundColor(0x82000000);
		int barHeight = DialogFactory.scaleSize(56);
		LayoutParams lp;
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, barHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(bottomBar, lp);

		shareButton = new ShareButton(this, context);
		shareButton.setId(5);
		// The same scaleSize(42) side padding is reused for the more button.
		int hPadding = DialogFactory.scaleSize(17 + 25);
		shareButton.setPadding(hPadding, 0, hPadding, 0);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_TOP, bottomBar.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, bottomBar.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Share sits at the right end of the strip, more at the left end.
		addView(shareButton, lp);
		
		View icon = new View(context);
		int iconHeight = DialogFactory.scaleSize(14 + 11);
		try {
			Bitmap bmp = BitmapHelper.scaleBitmapByHeight(context, 
					R.getBitmapRes(context, "srec_share_video"), iconHeight);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					bmp.getWidth(), bmp.getHeight());
			llp.gravity = Gravity.CENTER_VERTICAL;
			icon.setBackground(new BitmapDrawable(getResources(), bmp));
			shareButton.addView(icon, llp);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}

		TextView title = new TextView(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.leftMargin = DialogFactory.scaleSize(8);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(14 + 6));
		title.setText(R.getStringRes(context, "srec_share"));
		title.setTextColor(0xFF4c78af);
		shareButton.addView(title, llp);

		moreButton = new MoreButton(this, context);
		moreButton.setId(6);
		moreButton.setPadding(hPadding, 0, hPadding, 0);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_TOP, bottomBar.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, bottomBar.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(moreButton, lp);
		
		icon = new View(context);
		try {
			// The more icon is scaled to only scaleSize(6) high.
			Bitmap bmp = BitmapHelper.scaleBitmapByHeight(context, 
					R.getBitmapRes(context, "srec_raw_video_more"), DialogFactory.scaleSize(6));
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
					bmp.getWidth(), bmp.getHeight());
			llp2.gravity = Gravity.CENTER_VERTICAL;
			icon.setBackground(new BitmapDrawable(getResources(), bmp));
			moreButton.addView(icon, llp2);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}

		title = new TextView(context);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.leftMargin = DialogFactory.scaleSize(8);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(14 + 6));
		title.setText(R.getStringRes(context, "srec_more"));
		title.setTextColor(0xffffffff);
		moreButton.addView(title, llp);

		// Placed after the more label with a scaleSize(15) gap; INVISIBLE keeps its space in the
		// row while showing nothing.
		progressText = new TextView(context);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.leftMargin = DialogFactory.scaleSize(11 + 4);
		progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(14 + 6));
		progressText.setText("");
		progressText.setTextColor(0xffffffff);
		progressText.setVisibility(View.INVISIBLE);
		moreButton.addView(progressText, llp);
		// Resolves the uploading string once and keeps it in uploadingText.
		uploadingText = getContext().getResources().getText(R.getStringRes(context, "srec_uploading"));
	}

	private void initEditBar(Context context) {
		// The edit bar sits BELOW titleBar and spans the full width.
		editBar = new LinearLayout(context);
		editBar.setId(3);
		editBar.setBackgroundColor(0x82000000);
		// Sides are padded scaleSize(42), top scaleSize(14), bottom scaleSize(8).
		int hPadding = DialogFactory.scaleSize(48 - 6);
		editBar.setPadding(hPadding, DialogFactory.scaleSize(14), hPadding, DialogFactory.scaleSize(8));
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(BELOW, titleBar.getId());
		addView(editBar, lp);
		
		// A scaleSize(36) square with corner radius scaleSize(6), pinned to the top left of the
		// row.
		thumbnailView = new AsyncImageView(context);
		thumbnailView.setRound(DialogFactory.scaleSize(6));
		int ivSize = DialogFactory.scaleSize(36);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ivSize, ivSize);
		llp.gravity = Gravity.TOP|Gravity.LEFT;
		editBar.addView(thumbnailView, llp);

		// Weight 1 gives this column the width between the thumbnail and the divider; it stacks
		// the title field over the hint.
		LinearLayout editBarLayout = new LinearLayout(context);
		editBarLayout.setOrientation(LinearLayout.VERTICAL);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.weight = 1;
		llp.leftMargin = DialogFactory.scaleSize(12 - 5);
		editBar.addView(editBarLayout, llp);

		titleEdit = new EditText(context);
		// Transparent background and zero padding keep the field's text flush with the hint below
		// it.
		titleEdit.setBackgroundColor(0);
		titleEdit.setPadding(0, 0, 0, 0);
		titleEdit.setGravity(Gravity.TOP|Gravity.LEFT);
		titleEdit.setTextColor(0xffffffff);
		titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(14 + 2));
		titleEdit.setFocusable(true);
		// The field starts without an editable text type.
		titleEdit.setInputType(InputType.TYPE_NULL);
		// DONE is the keyboard action, and NO_EXTRACT_UI stops the keyboard from switching to its
		// full-screen text editor, which it tends to do in landscape.
		titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE
				| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editBarLayout.addView(titleEdit, llp);
		// EditorActionListener receives this controller.
		titleEdit.setOnEditorActionListener(new EditorActionListener(this));

		editHintView = new TextView(context);
		editHintView.setTextColor(0xffdfdfdf);
		editHintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(12 + 2));
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		editBarLayout.addView(editHintView, llp);

		// A divider scaleSize(1) wide, as tall as the row less scaleSize(11) at top and bottom.
		View verticalLine = new View(context);
		verticalLine.setBackgroundColor(0xff676767);
		llp = new LinearLayout.LayoutParams(DialogFactory.scaleSize(1), LayoutParams.MATCH_PARENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.topMargin = llp.bottomMargin = DialogFactory.scaleSize(11);
		llp.leftMargin = llp.rightMargin = DialogFactory.scaleSize(12 - 5);
		editBar.addView(verticalLine, llp);

		// 编辑分享的子布局
		editShareLayout = new LinearLayout(context);
		editShareLayout.setOrientation(LinearLayout.VERTICAL);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		editBar.addView(editShareLayout, llp);
		
		// The icon sits above its title, both centred horizontally in the column; a failed icon
		// load leaves only the title.
		View editShareIcon = new View(context);
		int iconHeight = DialogFactory.scaleSize(14 - 1);
		try {
			Bitmap bmp = BitmapHelper.scaleBitmapByHeight(context, 
					R.getBitmapRes(context, "srec_edit_share_content"), iconHeight);
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
					bmp.getWidth(), bmp.getHeight());
			llp2.gravity = Gravity.CENTER_HORIZONTAL;
			editShareIcon.setBackground(new BitmapDrawable(getResources(), bmp));
			editShareLayout.addView(editShareIcon, llp2);
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		
		TextView editShareTitle = new TextView(context);
		editShareTitle.setTextColor(0xffffffff);
		editShareTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(12 + 2));
		editShareTitle.setText(R.getStringRes(context, "srec_edit_share_title"));
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		editShareLayout.addView(editShareTitle, llp);
	}

	/**
	 * Each call builds a new panel and a new platformButtons array and adds the panel to this
	 * layout; an empty platforms array gives a panel with no rows.
	 */
	final void showPlatforms(Context context, AppKeyHolder.ShareTarget[] platforms) {
		sharePanel = new ScrollView(context);
		int resId = R.getBitmapRes(context, "srec_share_video_platforms_back");
		sharePanel.setBackgroundResource(resId);
		LayoutParams lp = new LayoutParams(DialogFactory.scaleSize(90), LayoutParams.WRAP_CONTENT);
		// With both ALIGN_LEFT and ALIGN_RIGHT set, the horizontal span comes from the share
		// button's edges, inset by the scaleSize(21) side margins; ABOVE places the panel over the
		// button with a scaleSize(10) gap.
		lp.addRule(RelativeLayout.ALIGN_LEFT, shareButton.getId());
		lp.addRule(RelativeLayout.ALIGN_RIGHT, shareButton.getId());
		lp.addRule(RelativeLayout.ABOVE, shareButton.getId());
		lp.topMargin = lp.bottomMargin = DialogFactory.scaleSize(10);
		lp.leftMargin = lp.rightMargin = DialogFactory.scaleSize(20 + 1);
		addView(sharePanel, lp);

		LinearLayout platformLayout = new LinearLayout(context);
		platformLayout.setOrientation(LinearLayout.VERTICAL);
		sharePanel.addView(platformLayout, 
				new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		platformButtons = new TextView[platforms.length];
		// One params object is shared by every row, each full width and scaleSize(36) high.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DialogFactory.scaleSize(36));
		for (int i = 0; i < platforms.length; i++) {
			platformButtons[i] = new TextView(context);
			// The tag carries the share target, so the single shared listener can find which
			// target a clicked row stands for.
			platformButtons[i].setTag(platforms[i]);
			platformButtons[i].setSingleLine();
			platformButtons[i].setTextColor(0xffffffff);
			platformButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(14+2));
			platformButtons[i].setGravity(Gravity.CENTER); /* 水平和垂直居中处理 */
			try {
				// The lower-cased target name is used as a string resource name; if the name is
				// null or the lookup throws, the error is logged and the row stays without text.
				String ptname = platforms[i].getName().toLowerCase();
				platformButtons[i].setText(R.getStringRes(context, ptname));
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
			platformButtons[i].setOnClickListener(platformClickListener);
			platformLayout.addView(platformButtons[i], llp);
		}
	}

	/**
	 * Like showPlatforms, this builds a new panel on each call, and its rows take
	 * deleteClickListener as it stands at call time.
	 */
	final void showMorePanel(Context context) {
		morePanel = new ScrollView(context);
		int resId = R.getBitmapRes(context, "srec_share_video_platforms_back");
		morePanel.setBackgroundResource(resId);
		LayoutParams lp = new LayoutParams(DialogFactory.scaleSize(90), LayoutParams.WRAP_CONTENT);
		// Only the left edge is tied to the more button here, so the scaleSize(90) width applies.
		lp.addRule(RelativeLayout.ALIGN_LEFT, moreButton.getId());
		lp.addRule(RelativeLayout.ABOVE, moreButton.getId());
		lp.topMargin = lp.bottomMargin = DialogFactory.scaleSize(10);
		lp.leftMargin = lp.rightMargin = DialogFactory.scaleSize(21);
		addView(morePanel, lp);

		LinearLayout moreLayout = new LinearLayout(context);
		moreLayout.setOrientation(LinearLayout.VERTICAL);
		morePanel.addView(moreLayout, 
				new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Each entry is a string resource name used as both the row's tag and its text; with one
		// entry, the panel has one row.
		String[] items = {"srec_delete"};
		moreItems = new TextView[items.length];
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DialogFactory.scaleSize(36));
		for (int i = 0; i < moreItems.length; i++) {
			moreItems[i] = new TextView(context);
			moreItems[i].setTag(items[i]);
			moreItems[i].setSingleLine();
			moreItems[i].setTextColor(0xffffffff);
			moreItems[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(14+2));
			moreItems[i].setGravity(Gravity.CENTER); /* 水平和垂直居中处理 */
			try {
				moreItems[i].setText(R.getStringRes(context, items[i]));
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
			moreItems[i].setOnClickListener(deleteClickListener);
			moreLayout.addView(moreItems[i], llp);
		}
	}

	/**
	 * Reads the progress and cached state from the VideoInfo and posts them to UIHandler with what
	 * 1, as a ProgressMessage bound to this controller; no view is changed in this method.
	 */
	public void onUpdate(VideoInfo vi) {
		int progress = vi.getProgress();
		boolean cached = vi.isCached();
		UIHandler.sendEmptyMessage(1, new ProgressMessage(this, cached, progress));
	}

	public void onRemove(VideoInfo vi) {
	}
}
