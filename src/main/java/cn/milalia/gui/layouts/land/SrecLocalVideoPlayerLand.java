/*
 * Stacks a video view, a hidden cover view and a SrecLocalVideoControllerLand over a black
 * background and connects them: it listens to the video view for preparation, progress and
 * completion, and to the controller's seek bar for drags. onPrepared sets the seek range and
 * duration text and sizes the video, onProgressChange updates the time label and thumb, user drags
 * seek the video, and completion shows the play image and asks the hosting activity to show its
 * controls. isTracking, set during a drag, keeps playback progress from moving the thumb.
 */
package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.milalia.biz.BizHelper;
import cn.milalia.gui.activities.LocalVideoActivity;
import cn.milalia.gui.components.port.OnProgressChangeListener;
import cn.milalia.gui.layouts.OnSrecSeekBarChangeListener;
import cn.milalia.gui.layouts.SrecSeekBar;
import cn.milalia.gui.layouts.SrecVideoView;
import cn.milalia.recorder.Logger;

import com.mob.tools.MobUIShell;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;

public class SrecLocalVideoPlayerLand extends RelativeLayout implements 
		OnCompletionListener, OnPreparedListener, OnProgressChangeListener, 
		OnSrecSeekBarChangeListener {

	public SrecVideoView videoView;
	public View coverView;
	public SrecLocalVideoControllerLand controller;
	public boolean isTracking;
	/**
	 * Set by onCompletion and not cleared anywhere in this class.
	 */
	public boolean isCompleted;

	public SrecLocalVideoPlayerLand(Context context) {
		super(context);
		initViews(context);
	}

	public SrecLocalVideoPlayerLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecLocalVideoPlayerLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xff000000);

		videoView = new SrecVideoView(context);
		videoView.setOnPreparedListener(this);
		videoView.setOnProgressChangeListener(this);
		videoView.setOnCompletionListener(this);
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(videoView, lp);
		coverView = new View(context);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(coverView, lp);
		// Added between the video and the controller, and hidden at start.
		coverView.setVisibility(View.INVISIBLE);

		controller = new SrecLocalVideoControllerLand(context);
		// The controller's seek bar reports drags and changes to this player.
		controller.seekBar.setOnSeekBarChangeListener(this);
		lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(controller, lp);
	}

	@Override
	public void onProgressChanged(SrecSeekBar seekBar, int progress, boolean fromUser) {
		// Only changes flagged as coming from the user seek the video, so progress pushed into the
		// bar by onProgressChange is not turned back into a seek; a failed seek is logged, not
		// thrown.
		if (fromUser) {
			try {
				videoView.seekTo(progress);
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
		}
	}

	public void onStartTrackingTouch(SrecSeekBar seekBar) {
		isTracking = true;
	}

	public void onStopTrackingTouch(SrecSeekBar seekBar) {
		isTracking = false;
	}

	public void onCompletion(MediaPlayer mp) {
		int resId = R.getBitmapRes(getContext(), "srec_play_video_icon");
		controller.playButton.setBackgroundResource(resId);
		isCompleted = true;

		if (controller != null && controller.seekBar != null) {
			// Refreshes the time label from the bar's current position.
			onProgressChange(controller.seekBar.getProgress());
		}
		
		// The context must be a MobUIShell whose executor is a LocalVideoActivity, or this cast
		// throws.
		LocalVideoActivity act = (LocalVideoActivity)((MobUIShell) getContext()).getExecutor();
		act.showControls();
	}

	public void onPrepared(MediaPlayer mp) {
		int duration = mp.getDuration();
		// getDuration is in milliseconds, so the bar's range matches the millisecond positions
		// used by seekTo and onProgressChange; for example, 125000 is shown as formatTime(125).
		controller.seekBar.setMax(duration);
		controller.durationView.setText(BizHelper.formatTime(duration / 1000));

		// fixRect receives the video's size and this view's current size, and the first two values
		// it returns become the video view's size.
		int[] bounds = BitmapHelper.fixRect(new int[] { 
			mp.getVideoWidth(), mp.getVideoHeight()
		}, new int[] { getWidth(), getHeight() });
		videoView.setVideoSize(bounds[0], bounds[1]);
	}

	/**
	 * Progress is in milliseconds; 65900 becomes 65 seconds, since integer division truncates.
	 * While the user drags, the thumb stays where the user holds it.
	 */
	public void onProgressChange(int progress) {
		controller.currentTimeView.setText(BizHelper.formatTime(progress / 1000));
		if (!isTracking) {
			controller.seekBar.setProgress(progress);
		}
	}
}
