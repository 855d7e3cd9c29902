/*
 * Opens the SDK's pages and holds two static values that decorate applies: the locked orientation
 * and the background. lockOrientation and setup set them before a page opens, and decorate applies
 * them to the activity hosting the page. Because the fields are static, every ShareDialogs
 * instance shares them.
 */
package cn.milalia.gui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.milalia.biz.SettingsStore;
import cn.milalia.biz.VideoInfo;
import cn.milalia.gui.activities.MyProfileActivity;
import cn.milalia.gui.activities.VideoCenterActivity;
import cn.milalia.gui.activities.VideoListActivity;

/** 打开SDK的界面（分享、视频中心、个人主页） */
public class ShareDialogs {
	/** 界面锁定的屏幕方向 */
	private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/** 界面的背景：打开界面时游戏的画面 */
	private static Drawable background;

	/**
	 * 锁定此后打开的界面的方向
	 * @param rotation 当前的方向，Configuration.ORIENTATION_*
	 */
	public static void lockOrientation(int rotation) {
		// Portrait and landscape lock to the matching orientation; any other value, such as
		// ORIENTATION_UNDEFINED, unlocks.
		if (rotation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	/** 把锁定的方向和背景用到显示界面的活动上 */
	public static void decorate(Activity activity) {
		activity.setRequestedOrientation(orientation);
		// A null background leaves the activity's window background unchanged.
		if (background != null) {
			activity.getWindow().setBackgroundDrawable(background);
		}
	}

	/**
	 * 准备界面
	 * @param frame 当前的画面，作为界面的背景；为空时不换背景
	 */
	public void setup(Context context, Bitmap frame) {
		// A null frame clears the stored background, so decorate later keeps the window's own
		// background.
		background = frame == null ? null : new BitmapDrawable(context.getResources(), frame);
	}

	/** 分享视频：先取随机标题，再打开播放页 */
	public void showShare(VideoInfo video, Context context) {
		VideoListActivity page = new VideoListActivity();
		page.setVideo(video);
		page.show(context, null);
	}

	/** 显示视频中心 */
	public void showVideoCenter(Context context) {
		new VideoCenterActivity().show(context, null);
	}

	/** 显示个人主页 */
	public void showProfile(Context context) {
		MyProfileActivity page = new MyProfileActivity();
		// This is the stored user's "id". With no stored user the map is empty, and userId is
		// null.
		page.userId = (String) SettingsStore.getInstance(context).getUserInfo().get("id");
		page.show(context, null);
	}

}
