/*
 * Wraps the social platforms used for sharing. getShareTargets asks SocialPlatform for the
 * platforms of the static appKey and wraps each one in a ShareTarget. A caller fills a
 * ShareContent, sets a ShareListener on a target and calls share. The platform reports back
 * through the target's ShareCallback methods, which post a Message coded 1 for success, 2 for
 * cancel and 3 for error. handleMessage then calls the listener on the UI thread.
 */
package cn.milalia.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.milalia.stubs.SocialPlatform;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

/** 社交平台：分享用的应用Key、各平台（ShareTarget）、分享内容及其回调 */
public class AppKeyHolder {
	/** 分享平台的应用Key，由MilaLia.setShareSDKAppkey设置 */
	public static String appKey;
	
	/**
	 * The context is not kept; instances hold no state, and all lookups go through SocialPlatform.
	 */
	public AppKeyHolder(Context context) {
	}
	
	/** 平台分享所用的应用Key */
	public String getAppKey(int platformId) {
		SocialPlatform platform = SocialPlatform.getPlatform(platformId);
		// Null when SocialPlatform.getPlatform finds nothing for this id.
		return platform == null ? null : platform.getAppKey();
	}
	
	/** 可分享的平台 */
	public ShareTarget[] getShareTargets() {
		SocialPlatform[] platforms = SocialPlatform.getPlatforms(appKey);
		// One target per platform, in the order SocialPlatform returns them.
		ShareTarget[] targets = new ShareTarget[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			targets[i] = new ShareTarget(platforms[i]);
		}
		return targets;
	}
	
	/** 一个分享平台，分享结果在UI线程交给ShareListener */
	public static class ShareTarget implements SocialPlatform.ShareCallback, Handler.Callback {
		private final SocialPlatform platform;
		private ShareListener listener;
		
		ShareTarget(SocialPlatform platform) {
			this.platform = platform;
		}
		
		public SocialPlatform getPlatform() {
			return platform;
		}
		
		public int getPlatformId() {
			return platform.getId();
		}
		
		public String getName() {
			return platform.getName();
		}
		
		public void setShareListener(ShareListener listener) {
			this.listener = listener;
		}
		
		public void share(ShareContent content) {
			// The platform receives the content's raw map, with this target as its callback.
			platform.share(content.data, this);
		}
		
		public void onComplete(SocialPlatform p, HashMap<String, Object> res) {
			post(1, res);
		}
		
		public void onCancel(SocialPlatform p) {
			post(2, null);
		}
		
		public void onError(SocialPlatform p, Throwable t) {
			post(3, t);
		}
		
		/**
		 * The platform callbacks may arrive off the UI thread; posting through UIHandler moves the
		 * listener call onto the UI thread.
		 */
		private void post(int what, Object obj) {
			Message msg = new Message();
			msg.what = what;
			msg.obj = obj;
			UIHandler.sendMessage(msg, this);
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			// Results that arrive before a listener is set are dropped.
			if (listener != null) {
				switch (msg.what) {
					case 1: listener.onSuccess(this, platform.getId(), (HashMap<String, Object>) msg.obj); break;
					case 2: listener.onCancel(this, platform.getId()); break;
					case 3: listener.onFailure(this, platform.getId(), (Throwable) msg.obj); break;
				}
			}
			return false;
		}
	}
	
	/** 分享内容 */
	public static class ShareContent {
		/**
		 * Each setter stores one key; setting the same field twice keeps the last value.
		 */
		final HashMap<String, Object> data = new HashMap<String, Object>();
		
		public void setShareType(int shareType) {
			data.put("shareType", shareType);
		}
		
		public void setTitle(String title) {
			data.put("title", title);
		}
		
		public void setText(String text) {
			data.put("text", text);
		}
		
		public void setTitleUrl(String titleUrl) {
			data.put("titleUrl", titleUrl);
		}
		
		public void setUrl(String url) {
			data.put("url", url);
		}
		
		public void setSiteUrl(String siteUrl) {
			data.put("siteUrl", siteUrl);
		}
		
		public void setImagePath(String imagePath) {
			data.put("imagePath", imagePath);
		}
		
		/** JSON */
		@Override
		public String toString() {
			return new Hashon().fromHashMap(data);
		}
	}
	
	/** 分享结果的回调，在UI线程执行 */
	public static abstract class ShareListener {
		public abstract void onSuccess(ShareTarget target, int platform, HashMap<String, Object> res);
		public abstract void onCancel(ShareTarget target, int platform);
		public abstract void onFailure(ShareTarget target, int platform, Throwable t);
	}
	
}
