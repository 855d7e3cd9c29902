/*
 * Recorder for a plain GLSurfaceView app, created by SrecGLSurfaceView. A FrameSource set through
 * setCapturer gives the frame size used by toBitmap and receives the profile, share and
 * video-center tasks. The inherited start, stop, pause and resume are made empty finals. Recording
 * is therefore driven only by startRecorder, stopRecorder, pauseRecorder and resumeRecorder, which
 * call the base versions. startRecorder fixes bitrate, 25 fps and a cache output path before
 * starting.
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

/**
 * OpenGL渲染视频录制器，使用本录制器请先获得SrecGLSurfaceView，并设置为自己的RenderView
 */
public class GLRecorder extends Recorder {
	/**
	 * Set by setCapturer; toBitmap and the show methods dereference it, so it must be set first.
	 */
	private FrameSource surfaceCapturer;
	long startTime;
	String text;
	HashMap<String, String> customAttrs;

	public GLRecorder(Context context, String appkey) {
		super(context, appkey);
		// Even null is wrapped in GLStateListener by the override below, so the base listener is
		// non-null from here on.
		setOnRecorderStateListener(null);
	}

	final Bitmap toBitmap(ByteBuffer buffer) {
		if (buffer == null) {
			return null;
		}

		ByteBuffer temp = buffer.duplicate();
		// Width and height come from the capturer, so the buffer must hold its full frame at four
		// bytes per pixel.
		int byteCount = surfaceCapturer.getWidth() * 4;
		// flip vertically
		int h = surfaceCapturer.getHeight() / 2;
		// Rows are swapped pairwise around the middle; for a height of 3, h is 1, so only rows 0
		// and 2 swap and row 1 stays.
		int next2 = (surfaceCapturer.getHeight() - h) * byteCount;
		byte[] line1 = new byte[byteCount];
		byte[] line2 = new byte[byteCount];
		int next1 = h * byteCount;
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

		// Rewound because copyPixelsFromBuffer reads from the current position, which the swaps
		// left mid-buffer.
		buffer.position(0);
		Bitmap bmp = Bitmap.createBitmap(surfaceCapturer.getWidth(),
				surfaceCapturer.getHeight(), Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buffer);
		return bmp;
	}

	private void startAudio() {
		AudioCapturer capturer = new AudioCapturer(this);
		setChannelCount(1);
		setSampleRate(capturer.getSampleRate());
		capturer.start();
	}

	final void initEncoder() {
		MediaInfoCollector collector = new MediaInfoCollector();
		collector.setRecorder(this, false);
		applyConfig(collector);
	}

	final void setCapturer(FrameSource fc) {
		surfaceCapturer = fc;
	}

	/**
	 * 添加自定义统计属性
	 * 
	 * @param key
	 *            属性名
	 * @param value
	 *            属性值
	 */
	public void addCustomAttr(String key, String value) {
		if (customAttrs == null) {
			customAttrs = new HashMap<String, String>();
		}
		customAttrs.put(key, value);
	}

	/** 清除所有缓存 */
	public void clearCache() {
		MilaLia.clearCache();
	}

	@Override
	public EncoderProfile getEncoderConfig() {
		// Called from the base constructor before this class's fields are set; it relies only on
		// appKey and the context.
		MilaLia.initSDK(getContext(), appKey, "gl");
		MediaInfoCollector collector = new MediaInfoCollector();
		collector.setRecorder(this, false);
		return collector;
	}

	/** 不要直接调用 */
	@Override
	public final void pause() {
	}

	/**
	 * 暂停录制
	 * 
	 * 
	 */
	public void pauseRecorder() {
		// The base pause acts only in STATE_STARTED, which has the same value as STATE_RESUMED.
		super.pause();
	}

	/** 不要直接调用 */
	@Override
	public final void resume() {
	}

	/**
	 * 恢复录制
	 * 
	 * 
	 */
	public void resumeRecorder() {
		super.resume();
	}

	/** 设置码率 */
	@Override
	public void setBitRate(int bitRate) {
		// Stored in settings only; startRecorder reads it back, so it applies at the next start.
		SettingsStore.getInstance(getContext()).setBitrate(bitRate);
	}

	/** 开启调试模式 */
	public void setDebuggable() {
		BizHelper.enableDebug();
	}

	@Override
	public void setOnRecorderStateListener(OnRecorderStateListener l) {
		// Every listener passed, null included, reaches the base class wrapped in GLStateListener.
		super.setOnRecorderStateListener(new GLStateListener(this, l));
	}

	/** 设置录制后视频保存路径 */
	@Override
	public final void setPath(String path) {
		// 禁止设置视频保存路径
	}

	/**
	 * 设置视频描述文字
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

	/** 显示个人视频 */
	public void showProfile() {
		GLProfileCallback task = new GLProfileCallback(this);
		// Passed to the capturer's onFrameCapture instead of being run directly.
		surfaceCapturer.onFrameCapture(task);
	}

	/** 显示分享界面 */
	public void showShare() {
		GLShareHandler task = new GLShareHandler(this);
		surfaceCapturer.onFrameCapture(task);
	}

	/** 显示视频中心 */
	public void showVideoCenter() {
		GLVideoCenterCallback task = new GLVideoCenterCallback(this);
		surfaceCapturer.onFrameCapture(task);
	}

	/** 不要直接调用 */
	@Override
	public final void start() {
	}

	/**
	 * 启动录制
	 * 
	 */
	public void startRecorder() {
		// Acts only from STATE_STOPPED; otherwise nothing happens.
		if (getState() == STATE_STOPPED) {
			invert();

			int savedBitRate = SettingsStore.getInstance(getContext()).getBitrate();
			if (savedBitRate <= 0) {
				savedBitRate = SettingsStore.getInstance(getContext()).getDefaultBitrate();
			}
			// super.setBitRate reaches the encoder, since this class's setBitRate only writes
			// settings.
			super.setBitRate(savedBitRate);

			// 25 fps here, against 30 in the Cocos2d-x recorder.
			setFrameRate(25);
			String path = R.getCachePath(getContext(), "videoes");
			File vf = new File(path, ".mp4");
			// Goes through super.setPath because this class's setPath ignores its argument.
			super.setPath(vf.getAbsolutePath());
			startAudio();

			super.start();

			BizHelper.init((Handler.Callback) null);
		}
	}

	/** 不要直接调用 */
	@Override
	public final void stop() {
	}

	/**
	 * 停止录制
	 * 
	 * 
	 */
	public void stopRecorder() {
		long current = System.currentTimeMillis();
		// Within 4000 ms of startTime, GLStopToastTask is posted through UIHandler and recording
		// continues.
		if (current - startTime < 4000) {
			UIHandler.sendEmptyMessage(1, new GLStopToastTask(this));
		} else {
			super.stop();
		}
	}

}
