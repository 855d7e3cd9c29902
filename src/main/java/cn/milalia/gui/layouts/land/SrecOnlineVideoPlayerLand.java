package cn.milalia.gui.layouts.land;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.milalia.gui.layouts.SrecVideoView;
import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.recorder.Logger;

import java.util.HashMap;

/**
 * The online video player in landscape: the video filling the view and the video's title over it
 * at top left. It plays the first playable address of the slots that OnlineVideoActivity fills.
 */
public class SrecOnlineVideoPlayerLand extends RelativeLayout {

	public SrecVideoView videoView;
	public TextView titleView;
	private Uri[] playUris;
	private int[] playStates;
	private String videoId;
	/** Whether playback was running when the page was left, so that it goes on on return */
	private boolean resumeOnShow;

	public SrecOnlineVideoPlayerLand(Context context) {
		super(context);
		initViews(context);
	}

	public SrecOnlineVideoPlayerLand(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SrecOnlineVideoPlayerLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xff000000);

		videoView = new SrecVideoView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(videoView, lp);

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DialogFactory.scaleSize(20));
		titleView.setTextColor(0xffffffff);
		int gap = DialogFactory.scaleSize(28);
		titleView.setPadding(gap, gap, gap, 0);
		addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setPlayUris(Uri[] playUris) {
		this.playUris = playUris;
	}

	/** A slot is playable when its state is 1 */
	public void setPlayStates(int[] playStates) {
		this.playStates = playStates;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public void setVideoInfo(HashMap<String, Object> videoInfo) {
		titleView.setText((String) videoInfo.get("title"));
	}

	/** Plays the first playable slot (slot order is preference order); none plays nothing */
	public void play() {
		for (int i = 0; i < playUris.length; i++) {
			if (playStates[i] == 1 && playUris[i] != null) {
				videoView.setVideoUri(playUris[i]);
				try {
					// the video view starts once prepared
					videoView.prepare();
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
				}
				return;
			}
		}
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public void pause() {
		videoView.pause();
	}

	public void onPagePause() {
		resumeOnShow = isPlaying();
	}

	public void onPageResume() {
		if (resumeOnShow) {
			resumeOnShow = false;
			videoView.start();
		}
	}

}
