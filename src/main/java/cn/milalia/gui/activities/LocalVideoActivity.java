/*
 * Plays a recorded local video full screen with a tap-to-toggle control panel, and lets the user
 * edit a caption, share to a chosen platform, or delete the clip on exit. onCreate builds the
 * player view, wires the clickable children to onClick, prepares the video from the VideoInfo path
 * and posts message 1 to the Handler. handleMessage uses message 1 to hide the panel after 3
 * seconds without interaction, and each user action removes and reposts it to restart that
 * countdown. setVideoInfo must be called before the page is created, since onCreate reads
 * videoInfo directly. Sharing runs through ShareRunnable into shareVideo, and the delete decision
 * reaches the list page through the result map built in onFinish.
 */
package cn.milalia.gui.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.milalia.biz.AppKeyHolder;
import cn.milalia.biz.SettingsStore;
import cn.milalia.biz.VideoInfo;
import cn.milalia.gui.layouts.land.SrecLocalVideoPlayerLand;
import cn.milalia.gui.pages.BasePage;
import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.recorder.Logger;

import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.R;

import java.util.HashMap;

/** 近期视频播放器活动页 */
public class LocalVideoActivity extends BasePage
		implements Handler.Callback, View.OnClickListener {
	/**
	 * Set by setVideoInfo; package-visible so ShareRunnable can call upload on it.
	 */
	VideoInfo videoInfo;
	private SrecLocalVideoPlayerLand player;
	private Handler handler;
	/**
	 * True while the clip is cached or has upload progress, and set once a share starts; while
	 * true, caption editing is refused with a toast.
	 */
	private boolean uploading;
	/**
	 * Set only by the delete button; onDestroy and onFinish both check it together with
	 * isFinished.
	 */
	private boolean deleteOnExit;
	
	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
		// Example: a clip that is not cached and has progress 0 starts editable; any positive
		// progress locks the caption.
		this.uploading = videoInfo.isCached()
				|| videoInfo.getProgress() > 0;
	}

	/**
	 * 显示控制面板
	 */
	public void showControls() {
		player.controller.setVisibility(View.VISIBLE);
		player.coverView.setVisibility(View.INVISIBLE);
		// Removing pending message 1 before posting keeps a single hide timer, so the panel stays
		// up a full 3000 ms from the last interaction.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 3000);
	}
	
	/**
	 * 消息回调
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1: {
				// 隐藏控制面板
				int type = player.controller.titleEdit.getInputType();
				boolean panelShown = player.controller.overlayView.getVisibility()
						== View.VISIBLE;
				// Hide only when no seek drag is active, the caption is not being edited and the
				// overlay is closed; otherwise check again in 3000 ms, so the panel stays up as
				// long as any of these holds.
				if (!player.isTracking && type == InputType.TYPE_NULL && !panelShown) {
					player.controller.setVisibility(View.INVISIBLE);
					player.coverView.setVisibility(View.VISIBLE);
				} else {
					handler.sendEmptyMessageDelayed(1, 3000);
				}
				break;
			}
		}
		// Returning false means Handler also calls its own handleMessage afterwards, which does
		// nothing by default.
		return false;
	}
	
	/**
	 * 响应点击事件
	 */
	@Override
	public void onClick(View v) {
		
		// Views are matched in order with equals and the first match wins; the platform buttons
		// are scanned only when no earlier view matched.
		if (v.equals(player.coverView)) {
			// 显示控制面板
			player.controller.setVisibility(View.VISIBLE);
			player.coverView.setVisibility(View.INVISIBLE);
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		}
		
		else if (v.equals(player.controller)) {
			// 隐藏控制面板
			player.controller.setVisibility(View.INVISIBLE);
			player.coverView.setVisibility(View.VISIBLE);
		}
		
		else if (v.equals(player.controller.titleBar)) {
			// 关闭播放器
			finish();
		}
		
		else if (v.equals(player.controller.playButton)) {
			// 播放或暂停
			if (player.videoView.isPlaying()) {
				try {
					player.videoView.pause();
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
				}
				// After pausing the button shows the play icon, so it always shows the action its
				// next tap will take.
				int resId = R.getBitmapRes(activity, "srec_play_video_icon");
				player.controller.playButton.setBackgroundResource(resId);
			} else {
				// A finished video is rewound to 0 before starting so it replays from the
				// beginning; isCompleted stays true if the seek throws.
				if (player.isCompleted) {
					try {
						player.videoView.seekTo(0);
						player.isCompleted = false;
					} catch (Throwable t) {
						Logger.getInstance().warn(t);
					}
				}
				int resId = R.getBitmapRes(activity, "srec_pause_video_icon");
				player.controller.playButton.setBackgroundResource(resId);
				try {
					player.videoView.start();
				} catch (Throwable t) {
					Logger.getInstance().warn(t);
				}
			}
			// 更新控制面板自动隐藏时间
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		}
		
		else if (v.equals(player.controller.editShareLayout)) {
			// 弹出键盘开始输入内容
			if (uploading) {
				int resId = R.getStringRes(activity,
						"srec_content_can_not_be_changed_on_uploading");
				Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
			} else if (player.controller.titleEdit.getInputType()
					== InputType.TYPE_NULL) {
				// Switching from TYPE_NULL to multi-line text makes the caption editable; the
				// keyboard is shown explicitly because the window mode keeps it hidden, and the
				// cursor goes to the end of the existing text.
				player.controller.titleEdit.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				player.controller.titleEdit.requestFocus();
				DeviceHelper.getInstance(activity)
						.showSoftInput(player.controller.titleEdit);
				player.controller.titleEdit.setSelection(player.controller.titleEdit.length());
			}
		}
		
		else if (v.equals(player.controller.shareButton)) {
			// 更新控制面板自动隐藏时间
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 3000);
		}
		
		else if ("srec_delete".equals(v.getTag())) {
			// 删除该视频
			deleteOnExit = true;
			finish();
		}
		
		else if (player.controller.platformButtons != null) {
			
			// Each platform button carries its ShareTarget as its tag. The caption is captured now
			// and passed with a ShareRunnable to VideoInfo.share, and uploading is set at once so
			// the caption locks right away.
			for (int i = 0, size = player.controller.platformButtons.length; i < size; i++) {
				if (v.equals(player.controller.platformButtons[i])) {
					// 分享视频
					AppKeyHolder.ShareTarget target
							= (AppKeyHolder.ShareTarget) v.getTag();
					String text = player.controller.titleEdit.getText().toString();
					videoInfo.share(v.getContext(), text,
							new ShareRunnable(this, target, text));
					uploading = true;
					break;
				}
			}
			
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// 初始化数据
		handler = new Handler(this);
		
		// 初始化视图
		player = new SrecLocalVideoPlayerLand(activity);
		activity.setContentView(player);
		videoInfo.setListener(player.controller);
		player.controller.setOnClickListener(this);
		player.coverView.setOnClickListener(this);
		player.controller.titleEdit.setText(videoInfo.getText());
		player.controller.titleBar.setOnClickListener(this);
		player.controller.playButton.setOnClickListener(this);
		int resId = R.getBitmapRes(activity, "srec_pause_video_icon");
		player.controller.playButton.setBackgroundResource(resId);
		player.controller.editShareLayout.setOnClickListener(this);
		player.controller.shareButton.setOnClickListener(this);
		// Platform and delete clicks reach onClick through these controller fields instead of
		// setOnClickListener, and are matched there by tag.
		player.controller.platformClickListener = this;
		player.controller.deleteClickListener = this;
		
		// 绑定用户信息
		HashMap<String, Object> userInfo
				= SettingsStore.getInstance(activity).getUserInfo();
		
		resId = R.getBitmapRes(activity, "srec_default_user_icon");
		player.controller.thumbnailView.execute((String) userInfo.get("avatar"), resId);
		resId = R.getStringRes(activity, "srec_by_x");
		player.controller.editHintView.setText(
				activity.getString(resId, userInfo.get("nickname")));
		
		// 播放地址
		player.videoView.setVideoUri(Uri.parse(videoInfo.getPath()));
		// A prepare failure is only logged; the panel is still shown and the hide timer still
		// started.
		try {
			player.videoView.prepare();
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		player.controller.setVisibility(View.VISIBLE);
		player.coverView.setVisibility(View.INVISIBLE);
		
		// 3秒后自动隐藏控制面板
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	@Override
	public void onDestroy() {
		// The hide timer is removed first so no message 1 reaches handleMessage once the player is
		// released.
		handler.removeMessages(1);
		DeviceHelper.getInstance(activity).hideSoftInput(player.controller.titleEdit);
		// Pause, stop and release share one try, so a throw from any step skips the rest and is
		// only logged.
		try {
			if (player.videoView.isPlaying()) {
				player.videoView.pause();
			}
			player.videoView.stop();
			player.videoView.release();
		} catch (Throwable t) {
			Logger.getInstance().warn(t);
		}
		if (videoInfo != null) {
			if (deleteOnExit || videoInfo.isFinished()) {
				videoInfo.delete();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onFinish() {
		// deleteOnFinish is put only in the same cases onDestroy deletes; LocalVideoResultCallback
		// hands the map to VideoListActivity.finishWithResult, and an empty map means keep the
		// video.
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (videoInfo != null) {
			if (deleteOnExit || videoInfo.isFinished()) {
				result.put("deleteOnFinish", true);
			}
		}
		setResult(result);
		return super.onFinish();
	}
	
	@Override
	public void onPause() {
		// The icon is switched to play as well, so the button matches the paused state when the
		// page returns.
		if (player.videoView.isPlaying()) {
			try {
				player.videoView.pause();
				int resId = R.getBitmapRes(activity, "srec_play_video_icon");
				player.controller.playButton.setBackgroundResource(resId);
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
			}
		}
		super.onPause();
	}
	
	@Override
	public void setActivity(Activity activity) {
		super.setActivity(activity);
		
		// 始终隐藏键盘，键盘弹出时平移视图
		activity.getWindow().setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	/**
	 * 分享视频
	 */
	final void shareVideo(AppKeyHolder.ShareTarget target, String text) {
		try {
			AppKeyHolder.ShareContent content = new AppKeyHolder.ShareContent();
			// Title URL, URL and site URL all carry the share URL, and the text is the caption, a
			// space, then that URL.
			int textId = R.getStringRes(activity, "srec_share_a_video_clip");
			content.setTitle(activity.getString(textId));
			String url = videoInfo.getShareUrl();
			content.setText(text + " " + url);
			content.setTitleUrl(url);
			content.setUrl(url);
			content.setSiteUrl(url);
			
			// 缩略图
			int thumbWidth = DialogFactory.dipToPx(168);
			String filePath = videoInfo.saveThumbnail(activity, thumbWidth);
			content.setImagePath(filePath);
			
			// The listener is set before share so its callbacks see this share's URL, caption and
			// thumbnail path.
			target.setShareListener(new ShareListenerImpl(this, url, text, filePath));
			target.share(content);
		} catch (Throwable t) {
			// Any failure while building the content or starting the share is logged and shown as
			// a share-failed toast.
			Logger.getInstance().warn(t);
			int resId = R.getStringRes(activity, "srec_share_failed");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
		}
	}
	
}
