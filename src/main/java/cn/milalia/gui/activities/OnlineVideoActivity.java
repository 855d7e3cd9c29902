/*
 * Plays an online video by id. onCreate finishes any page still held in the static instance field,
 * then requests the video detail behind a progress dialog. OnlineVideoCallback builds the player,
 * parsePlayUrls fills four slots of candidate URIs and states, the detail map is bound, and
 * checkNetworkAndPlay starts playback, asks before using mobile data, or shows a disconnected
 * toast. setVideoId must be called before onCreate. onPause and onResume reach the player only
 * once it exists, since it is built when the detail arrives.
 */
package cn.milalia.gui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import cn.milalia.biz.ApiCallback;
import cn.milalia.biz.BizHelper;
import cn.milalia.gui.layouts.land.SrecOnlineVideoPlayerLand;
import cn.milalia.gui.pages.BasePage;
import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.recorder.Logger;

import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.R;

import java.util.ArrayList;
import java.util.HashMap;

/** 在线视频播放器活动页 */
public class OnlineVideoActivity extends BasePage {
	/**
	 * Holds the most recently created page, so opening a new one finishes the previous one.
	 */
	private static OnlineVideoActivity instance;
	private BitmapDrawable background;
	private String videoId;
	SrecOnlineVideoPlayerLand player;
	private Dialog progressDialog;
	HashMap<String, Object> videoInfo;
	
	public void setBackground(BitmapDrawable background) {
		this.background = background;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	/**
	 * 创建活动页
	 */
	@Override
	public void onCreate() {
		if (instance != null) {
			// 如果有打开的视频播放器，则关闭它
			instance.finish();
		}
		instance = this;
		super.onCreate();
		loadVideoInfo();
	}

	/**
	 * 获取视频详情
	 */
	private void loadVideoInfo() {
		// 显示进度提示框
		progressDialog = DialogFactory.createProgressDialog(activity);
		progressDialog.show();
		ApiCallback callback = new OnlineVideoCallback(this, activity);
		callback.setProgressDialog(progressDialog);
		callback.setFailureMessage("srec_operation_failed");
		BizHelper.getVideoDetail(videoId, callback);
	}

	/**
	 * 解析视频播放地址
	 */
	final void parsePlayUrls() {
		// Slots 0 to 2 take playurls entries of type 1, type 2 and any other type; slot 3 takes
		// the mp4 field. State 1 marks a usable URI and 0 an unusable one.
		Uri[] playUris = new Uri[4]; // 播放地址列表
		int[] playStates = new int[4]; // 地址状态
		player.setPlayUris(playUris);
		player.setPlayStates(playStates);
		
		String pcUrl = (String) videoInfo.get("mp4");
		if (pcUrl != null && !TextUtils.isEmpty(pcUrl.trim())) {
			// A trailing _1, _2 or _3 before .mp4 is removed, so clip_2.mp4 becomes clip.mp4;
			// other names are kept as they are.
			if (pcUrl.endsWith("_1.mp4")
					|| pcUrl.endsWith("_2.mp4")
					|| pcUrl.endsWith("_3.mp4")) {
				pcUrl = pcUrl.substring(0,
						pcUrl.length() - "_1.mp4".length()) + ".mp4";
			}
			try {
				playUris[3] = Uri.parse(pcUrl);
				// The mp4 field counts as usable as soon as it parses; no status is read for it.
				playStates[3] = 1;
			} catch (Throwable t) {
				Logger.getInstance().warn(t);
				playStates[3] = 0;
				playUris[3] = null;
			}
		}
		
	    ArrayList<HashMap<String, Object>> playUrls 
	    		= (ArrayList<HashMap<String, Object>>)
	    				videoInfo.get("playurls");
	    if (playUrls != null && playUrls.size() > 0) {
	    	for (HashMap<String, Object> playUrl : playUrls) {
	    		String format = (String) playUrl.get("format");
	    		if (!"mp4".equals(format)) {
	    			continue;
	    		}
	    		int type = ((Integer) playUrl.get("type")).intValue();
	    		String url = (String) playUrl.get("url");
	    		// Blank URLs are treated as absent and the entry is skipped.
	    		if (url == null || TextUtils.isEmpty(url.trim())) {
	    			url = null;
	    		}
	    		if (TextUtils.isEmpty(url)) {
	    			continue;
	    		}
	    		
	    		// A later entry of the same type overwrites an earlier one. A status other than 1
	    		// clears the URI but keeps that status; a parse or cast failure sets state 0.
	    		switch (type) {
	    		case 1: {
	    			try {
		    			playUris[0] = Uri.parse(url);
		    			playStates[0] = ((Integer) playUrl.get("status")).intValue();
		    			if (playStates[0] != 1) {
		    				playUris[0] = null;
		    			}
	    			} catch (Throwable t) {
	    				Logger.getInstance().warn(t);
	    				playStates[0] = 0;
	    				playUris[0] = null;
	    			}
		    		break;
	    		}
	    		case 2: {
	    			try {
		    			playUris[1] = Uri.parse(url);
		    			playStates[1] = ((Integer) playUrl.get("status")).intValue();
		    			if (playStates[1] != 1) {
		    				playUris[1] = null;
		    			}
	    			} catch (Throwable t) {
	    				Logger.getInstance().warn(t);
	    				playStates[1] = 0;
	    				playUris[1] = null;
	    			}
		    		break;
	    		}
	    		// Every type value other than 1 and 2 shares slot 2.
	    		default: {
	    			try {
		    			playUris[2] = Uri.parse(url);
		    			playStates[2] = ((Integer) playUrl.get("status")).intValue();
		    			if (playStates[2] != 1) {
		    				playUris[2] = null;
		    			}
	    			} catch (Throwable t) {
	    				Logger.getInstance().warn(t);
	    				playStates[2] = 0;
	    				playUris[2] = null;
	    			}
		    		break;
				}
				}
	    	}
	    }
	}

	/**
	 * 初始化播放器
	 */
	final void initPlayer() {
		player = new SrecOnlineVideoPlayerLand(activity);
		activity.setContentView(player);
		player.setVideoId(videoId);
	}

	/**
	 * 检查网络环境，并开始播放视频
	 */
	final void checkNetworkAndPlay() {
		DeviceHelper dh = DeviceHelper.getInstance(activity);
		String net = dh.getNetworkType();
		if (net == null || "none".equals(net)) {
			// 如果网络未连接，则直接弹出提示并忽略
			int resId = R.getStringRes(activity, "srec_network_disconnected");
			Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Network types starting with 4G, 3G or 2G count as mobile data; when mobile data is not
		// allowed, WifiWarningListener handles both dialog buttons, otherwise playback starts at
		// once.
		if (!BizHelper.allowMobileData()
				&& (net.startsWith("4G") || net.startsWith("3G") || net.startsWith("2G"))) {
		    // 如果当前不是WIFI网络
		    WifiWarningListener listener = new WifiWarningListener(this);
		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    int resId = R.getStringRes(activity, "srec_you_are_not_in_wifi_envi");
		    builder.setMessage(resId);
		    resId = R.getStringRes(activity, "srec_yes");
		    builder.setPositiveButton(resId, listener);
		    resId = R.getStringRes(activity, "srec_cancel");
		    builder.setNegativeButton(resId, listener);
		    builder.show();
		} else {
			startPlayback();
		}
	}

	/**
	 * The play is reported right after starting, with a null callback, so its result is not
	 * handled here.
	 */
	final void startPlayback() {
		player.play();
		BizHelper.reportPlay(videoId, null);
	}

	@Override
	public void onPause() {
		// player is null until the detail request succeeds, so both lifecycle hooks check it.
		if (player != null) {
			player.onPagePause();
			if (player.isPlaying()) {
				 player.pause();
			}
		}
	}

	@Override
	public void onResume() {
		if (player != null) {
			player.onPageResume();
		}
	}
	
	@Override
	public void setActivity(Activity activity) {
		super.setActivity(activity);
		
		// 始终隐藏键盘，键盘弹出时平移视图
		activity.getWindow().setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
}
