/*
 * Cocos2d-x recorder: a single process-wide instance, built from the Cocos2d-x activity context,
 * that fixes its own output path, bitrate source and frame rate and then drives the base Recorder.
 * A FboFrameRenderer, set through setRenderer, takes the window scale and size. It also receives
 * the profile, share and video-center tasks through onFrameCapture. toBitmap turns a captured RGBA
 * buffer into a bitmap. State changes always pass through Cocos2DStateListener, and a native
 * callback id can be routed in via Cocos2DStateDispatcher. A stop within 4000 ms of startTime is
 * replaced by a UI message.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import cn.milalia.MilaLia;
import cn.milalia.biz.BizHelper;
import cn.milalia.biz.SettingsStore;

import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** SDK对外统一recorder */
public class Cocos2DRecorder extends Recorder {
	/**
	 * Lazily created by getInstance, so the appkey passed on the first call is the one kept.
	 */
	private static Cocos2DRecorder instance;
	long startTime;
	String text;
	HashMap<String, String> attrData;
	/**
	 * Set by setRenderer; setWinScale, setWinSize and the three show methods dereference it, so
	 * they need it set first.
	 */
	FboFrameRenderer renderer;

	private Cocos2DRecorder(Context context, String appkey) {
		super(context, appkey);
		// Passing null still installs a Cocos2DStateListener wrapper, so from here on the base
		// class holds a non-null listener; the STATE_STOPPED set in the base constructor happens
		// before this and reaches no listener.
		setOnRecorderStateListener(null);
	}

	final Bitmap toBitmap(int width, int height, ByteBuffer buffer) {
		if (buffer == null) {
			return null;
		}

		// The duplicate shares content with buffer but has its own position, so one row can be
		// read and written through each view without reseeking the other.
		ByteBuffer temp = buffer.duplicate();
		// Each row is width * 4 bytes, matching the four bytes per pixel of ARGB_8888 with no row
		// padding.
		int byteCount = width * 4;
		// flip vertically
		int h = height / 2;
		// next1 walks up from the row just above the middle and next2 walks down from row height -
		// h, swapping each pair; for height 5, h is 2, so rows 1 and 3 swap, then rows 0 and 4,
		// and row 2 stays; for height 4, rows 1 and 2 swap, then rows 0 and 3.
		int next1 = h * byteCount;
		int next2 = (height - h) * byteCount;
		byte[] line1 = new byte[byteCount];
		byte[] line2 = new byte[byteCount];
		for (int i = 0; i < h; i++) {
			next1 -= byteCount;
			buffer.position(next1);
			buffer.get(line1);
			temp.position(next2);
			temp.get(line2);
			buffer.position(next1);
			buffer.put(line2);
			temp.position(next2);
			temp.put(line1);
			next2 += byteCount;
		}

		// copyPixelsFromBuffer reads from the current position, and the swaps left it mid-buffer,
		// so it is rewound first.
		buffer.position(0);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buffer);
		return bmp;
	}

	/**
	 * 获得一个可直接设置为cocos2dx GLSurfaceView 渲染器的GLSurfaceView。
	 * 
	 * @param appkey
	 *            开发者AppKey
	 */
	public static Cocos2dxGLSurfaceView getCocos2dxGLSurfaceView(String appkey) {
		Cocos2DRecorder r = getInstance(appkey);
		// The view attaches this same singleton when Cocos2d-x later sets its renderer.
		return new SrecCocos2dxGLSurfaceView(r.getContext());
	}

	/**
	 * 获取Cocos2DRecorder的单例
	 * 
	 * @param appkey
	 *            开发者AppKey
	 */
	public static synchronized Cocos2DRecorder getInstance(String appkey) {
		// Synchronized lazy creation: later calls return the same object and ignore their appkey.
		if (instance == null) {
			instance = new Cocos2DRecorder(Cocos2dxActivity.getContext(), appkey);
		}
		return instance;
	}

	private void startAudio() {
		AudioCapturer capturer = new AudioCapturer(this);
		// Mono at the capturer's own sample rate, set on the audio encoder before capture begins.
		setChannelCount(1);
		setSampleRate(capturer.getSampleRate());
		capturer.start();
	}

	/** 将状态变化通知到本地层 */
	final native void onStateChange(int callback, int state);

	final void initEncoder() {
		// Builds the same collector as getEncoderConfig and applies it to the existing encoders,
		// but skips MilaLia.initSDK.
		MediaInfoCollector collector = new MediaInfoCollector();
		collector.setRecorder(this, false);
		applyConfig(collector);
	}

	final void setRenderer(FboFrameRenderer fr) {
		renderer = fr;
	}

	/**
	 * 添加自定义统计属性
	 * 
	 * @param key
	 *            属性名
	 * @param value
	 *            属性值
	 */
	public void addAttrData(String key, String value) {
		// Map is created on first use; a repeated key replaces its earlier value.
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, value);
	}

	/** 清除所有缓存 */
	public void clearCache() {
		MilaLia.clearCache();
	}

	@Override
	public EncoderProfile getEncoderConfig() {
		// Runs from the base constructor, before this class's fields are set; it uses only appKey
		// and the context, which the base constructor has already assigned.
		MilaLia.initSDK(getContext(), appKey, "c2d");
		MediaInfoCollector collector = new MediaInfoCollector();
		collector.setRecorder(this, false);
		return collector;
	}

	/** 设置码率 */
	@Override
	public void setBitRate(int bitRate) {
		// Only stored in the settings, not passed to the encoder; start reads it back, so the
		// change applies at the next start.
		SettingsStore.getInstance(getContext()).setBitrate(bitRate);
	}

	/** 开启调试模式 */
	public void setDebuggable() {
		BizHelper.enableDebug();
	}

	public void setOnRecorderStateListener(int callback) {
		// The Cocos2DStateDispatcher built here goes through the final overload below, which wraps
		// it again in Cocos2DStateListener.
		setOnRecorderStateListener(new Cocos2DStateDispatcher(this, callback));
	}

	@Override
	public final void setOnRecorderStateListener(OnRecorderStateListener l) {
		// Final, so every listener, null included, reaches the base class wrapped in
		// Cocos2DStateListener.
		super.setOnRecorderStateListener(new Cocos2DStateListener(this, l));
	}

	/** 设置录制后视频保存路径 */
	@Override
	public final void setPath(String path) {
		// 禁止设置视频保存路径
	}

	/**
	 * 设置本视频的描述文字
	 * 
	 * @param text
	 *            视频描述文字
	 */
	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		// 禁止设置视频名称
	}

	public void setWinScale(float width, float height) {
		renderer.setScale(width, height);
	}

	public void setWinSize(int width, int height) {
		renderer.setFrameSize(width, height);
	}

	/** 显示个人视频 */
	public void showProfile() {
		Cocos2DProfileHandler task = new Cocos2DProfileHandler(this);
		// The handler is not run here; it is handed to the renderer's onFrameCapture.
		renderer.onFrameCapture(task);
	}

	/** 显示分享界面 */
	public void showShare() {
		Cocos2DShareHandler task = new Cocos2DShareHandler(this);
		renderer.onFrameCapture(task);
	}

	/** 显示视频中心 */
	public void showVideoCenter() {
		Cocos2DVideoCenterHandler task = new Cocos2DVideoCenterHandler(this);
		renderer.onFrameCapture(task);
	}

	@Override
	public void start() {
		// Acts only from STATE_STOPPED; in any other state start does nothing.
		if (getState() == STATE_STOPPED) {
			invert();

			// The stored bitrate is used when positive; zero or below falls back to the settings
			// default.
			int savedBitRate = SettingsStore.getInstance(getContext()).getBitrate();
			if (savedBitRate <= 0) {
				savedBitRate = SettingsStore.getInstance(getContext()).getDefaultBitrate();
			}
			// super.setBitRate reaches the encoder, whereas this class's own setBitRate only
			// writes settings.
			super.setBitRate(savedBitRate);

			// Output goes to a file named .mp4 in the videoes cache directory, set through
			// super.setPath because this class's setPath ignores its argument.
			String path = R.getCachePath(getContext(), "videoes");
			File vf = new File(path, ".mp4");
			super.setPath(vf.getAbsolutePath());
			startAudio();

			// 30 fps, set before super.start so the encoder starts with it.
			setFrameRate(30);
			super.start();

			BizHelper.init((Handler.Callback) null);
		}
	}

	@Override
	public void stop() {
		long current = System.currentTimeMillis();
		// Within 4000 ms of startTime, a message goes to Cocos2DDurationToastHandler instead and
		// the recording keeps running; a stop after that point reaches super.stop.
		if (current - startTime < 4000) {
			UIHandler.sendEmptyMessage(1, new Cocos2DDurationToastHandler(this));
		} else {
			super.stop();
		}
	}

}
