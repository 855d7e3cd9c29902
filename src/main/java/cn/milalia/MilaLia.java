/*
 * Static entry points for the SDK: initSDK sets up logging and passes the context and trimmed app
 * key to BizHelper, isAvailable probes OpenGL ES support once and caches the answer, and the three
 * show methods open screens through a fresh ShareDialogs. Every method other than initSDK reads
 * its context from BizHelper.getContext rather than taking one, and initSDK is the only method
 * that hands a context to BizHelper.init. Each show method locks the current screen orientation
 * before building its dialogs.
 */
package cn.milalia;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.mob.tools.utils.R;

import cn.milalia.biz.VideoInfo;
import cn.milalia.biz.AppKeyHolder;
import cn.milalia.biz.BizHelper;
import cn.milalia.gui.dialogs.ShareDialogs;
import cn.milalia.recorder.Logger;

import java.util.Locale;

/** 通用接口 */
public class MilaLia {
	/**
	 * Set as a side effect of detectGlSupport: true only when the renderer string starts with
	 * powervr, and left untouched on any other outcome.
	 */
	public static boolean writeLock = false;
	/**
	 * 0 means not yet probed; isAvailable stores detectGlSupport's result here, 1 for supported
	 * and -1 for not.
	 */
	private static int glSupportState;
	
	/**
	 * Returns 1 for an OpenGL ES 2.x or 3.x version whose renderer starts with one of four listed
	 * prefixes, 0 when the version passes but the renderer is null, and -1 otherwise; for example
	 * version "OpenGL ES 3.2 v1" with renderer "Mali-G72" gives 1.
	 */
	private static int detectGlSupport() {
		String version = null;
		String renderer = null;
		try {
			renderer = GLES20.glGetString(GLES20.GL_RENDERER);
			version = GLES20.glGetString(GLES20.GL_VERSION);
		} catch(Throwable t) {
			Logger.getInstance().warn(t);
		}
		if (version == null || (!version.toLowerCase(Locale.ENGLISH).trim().startsWith("opengl es 2.")
				&& !version.toLowerCase(Locale.ENGLISH).trim().startsWith("opengl es 3."))) {
			return -1;
		}
		if (renderer == null) {
			return 0;
		}
		if (renderer.toLowerCase(Locale.ENGLISH).trim().startsWith("adreno")
				|| renderer.toLowerCase(Locale.ENGLISH).trim().startsWith("mali-")
				|| renderer.toLowerCase(Locale.ENGLISH).trim().startsWith("powervr")
				|| renderer.toLowerCase(Locale.ENGLISH).trim().startsWith("nvidia")) {
			writeLock = renderer.toLowerCase(Locale.ENGLISH).trim().startsWith("powervr");
			return 1;
		}
		return -1;
	}
	
	/** 清除缓存文件 */
	public static void clearCache() {
		try {
			R.clearCache(BizHelper.getContext());
		} catch(Throwable t) {
			Logger.getInstance().warn(t);
		}
	}
	
	/**
	 * 对SDK进行初始化
	 * @param context 上下文
	 * @param appkey 应用Key
	 * @param appSecret 应用密钥
	 */
	public static void initSDK(Context context, String appkey, String appSecret) {
		Logger.init(context, 7, appkey);
		BizHelper.init(context);
		BizHelper.setAppKey(appkey == null ? null : appkey.trim());
		R.setCacheRoot("MilaLia");
	}
	
	public static boolean isAvailable() {
		// A 0 result is stored as well, and because 0 also means unprobed, that case is probed
		// again on the next call.
		if (glSupportState == 0) {
			glSupportState = detectGlSupport();
		}
		return glSupportState > 0;
	}
	
	/**
	 * 设置ShareSDK的appkey
	 * @param appkey ShareSDK的appkey
	 */
	public static void setShareSDKAppkey(String appkey) {
		AppKeyHolder.appKey = (appkey == null ? null : appkey.trim());
	}
	
	/**
	 * 显示视频详情界面
	 * @param currentFrame 当前显示的界面
	 */
	public static void showProfile(Bitmap currentFrame) {
		int orientation = BizHelper.getContext().getResources().getConfiguration().orientation;
		ShareDialogs.lockOrientation(orientation);
		ShareDialogs dialogs = new ShareDialogs();
		dialogs.setup(BizHelper.getContext(), currentFrame);
		dialogs.showProfile(BizHelper.getContext());
	}
	
	/**
	 * 显示分享界面
	 * @param video 被分享的视频
	 * @param currentFrame 当前显示的界面
	 */
	public static void showShare(VideoInfo video, Bitmap currentFrame) {
		int orientation = BizHelper.getContext().getResources().getConfiguration().orientation;
		ShareDialogs.lockOrientation(orientation);
		ShareDialogs dialogs = new ShareDialogs();
		dialogs.setup(BizHelper.getContext(), currentFrame);
		dialogs.showShare(video, BizHelper.getContext());
	}
	
	/**
	 * 显示视频中心界面
	 * @param currentFrame 当前显示的界面
	 */
	public static void showVideoCenter(Bitmap currentFrame) {
		int orientation = BizHelper.getContext().getResources().getConfiguration().orientation;
		ShareDialogs.lockOrientation(orientation);
		ShareDialogs dialogs = new ShareDialogs();
		dialogs.setup(BizHelper.getContext(), currentFrame);
		dialogs.showVideoCenter(BizHelper.getContext());
	}
	
}
