/*
 * Records an ordinary View. Each frame is drawn into an RGB_565 bitmap scaled to an
 * encoder-friendly size, copied into a direct buffer and offered to the Recorder base. Frames come
 * from handleMessage, which onTheEndOfTheFrame posts to the UI thread; startAuotRefreshRate
 * instead runs a ViewFrameHandler at a given rate on its own thread. The inherited start, stop,
 * pause and resume are no-ops, and the *Recorder methods are the entry points. startRecorder takes
 * the frame size from the view, so the view needs its size by then.
 */
package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import cn.milalia.MilaLia;
import cn.milalia.biz.BizHelper;
import cn.milalia.biz.SettingsStore;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

/** 
 * 录制某个View，录制View的回调 
 */
public class ViewRecorder extends Recorder implements Handler.Callback {

	Handler refreshHandler;
	private Bitmap frameBitmap;
	private Canvas canvas;
	private ByteBuffer frameBuffer;
	private View view;
	private void startAudio() {
		// 单声道，采样率取自录音采集器，然后启动采集
		AudioCapturer capturer = new AudioCapturer(this);
		setChannelCount(1);
		// Mono, at the capturer's rate; both are set before startRecorder calls super.start.
		setSampleRate(capturer.getSampleRate());

		capturer.start();
	}

	public ViewRecorder(View view, String appKey) {
		super(view.getContext(), appKey);
		this.view = view;
		setOnRecorderStateListener(null);
	}

	public void setDebuggable() {
		BizHelper.enableDebug();
	}

	public void addCustomAttr(String key, String val) {
		if (attrData == null) {
			attrData = new HashMap<String, String>();
		}
		attrData.put(key, val);
	}

	public void clearCache() {
		MilaLia.clearCache();
	}

	public void setTitle(String title) {

	}

	public void setText(String text) {
		this.text = text;
	}

	String text;
	HashMap<String, String> attrData;

	public void showShare() {
		onFrameCapture(new ViewShareHandler(this));
	}

	public void showVideoCenter() {
		onFrameCapture(new ViewVideoCenterHandler(this));
	}

	public void showProfile() {
		onFrameCapture(new ViewProfileHandler(this));
	}

	@Override
	public void setOnRecorderStateListener(OnRecorderStateListener l) {
		// Every listener is wrapped in a ViewStateListener, including the constructor's null.
		super.setOnRecorderStateListener(new ViewStateListener(this, l));
	}

	/**
	 * 获取编码配置
	 */
	@Override
	public EncoderProfile getEncoderConfig() {
		// 初始化sdk
		MilaLia.initSDK(getContext(), appKey, "view");

		MediaInfoCollector collector = new MediaInfoCollector();
		collector.setRecorder(this, false);
		collector.disableGlPath();
		return collector;
	}

	@Override
	public void setBitRate(int bitrate) {
		SettingsStore.getInstance(getContext()).setBitrate(bitrate);
	}

	/** 路径由startRecorder设置 */
	@Override
	public final void setPath(String path) {
		// do nothing
	}

	@Override
	public void setFrameSize(int viewWidth, int viewHeight) {
		final int minSize = 1080;
		final int maxSize = 1920;
		boolean portraitScreen;
		int sw;
		int sh;
		if (viewWidth < viewHeight) {
			sw = viewHeight;
			sh = viewWidth;
			portraitScreen = true;
		} else {
			sw = viewWidth;
			sh = viewHeight;
			portraitScreen = false;
		}
		if (sw > maxSize || sh > minSize) {
			int[] fixedRect = BitmapHelper.fixRect(new int[] { sw, sh },
					new int[] { maxSize, minSize });
			sw = fixedRect[0];
			sh = fixedRect[1];
		}

		int frameWidth;
		int frameHeight;
		if (portraitScreen) {
			frameWidth = sh;
			frameHeight = sw;
		} else {
			frameWidth = sw;
			frameHeight = sh;
		}

		// Width is rounded to the nearest multiple of 32 and height up to a multiple of 16. A 1080
		// by 1920 view becomes 1088 by 1920, so the canvas scales by 1088/1080 across and by 1
		// down.
		if (frameWidth % 32 > 0) {
			int add = frameWidth % 32 > 16 ? 32 : 0;
			frameWidth = frameWidth - frameWidth % 32 + add;
		}
		if (frameHeight % 16 > 0) {
			frameHeight = frameHeight - frameHeight % 16 + 16;
		}

		frameBitmap = Bitmap
				.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
		canvas = new Canvas(frameBitmap);
		// 把View内容缩放到帧尺寸
		float scaleWidth = (float) frameWidth / viewWidth;
		float scaleHeight = (float) frameHeight / viewHeight;
		canvas.scale(scaleWidth, scaleHeight);

		// RGB_565 takes two bytes per pixel, so this buffer holds exactly one bitmap.
		frameBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 2);
		super.setFrameSize(frameWidth, frameHeight);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 刷新一帧
		view.draw(canvas);
		// copyPixelsToBuffer moves the position, so it is rewound before offering. offerFrame
		// returns the buffer to fill next time.
		frameBitmap.copyPixelsToBuffer(frameBuffer);
		((Buffer) frameBuffer).position(0);
		frameBuffer = offerFrame(frameBuffer);
		return false;
	}

	/**
	 * 截取View当前画面，并把位图通过callback回传
	 */
	public void onFrameCapture(final Handler.Callback callback) {
		Message msg = new Message();
		// This snapshot is at the view's own, unscaled size, and the callback runs at once on the
		// calling thread.
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		msg.obj = bitmap;
		callback.handleMessage(msg);
	}

	/**
	 * 在每一帧帧结束时，必须调用这个 方法。否则不会被录制
	 */
	public void onTheEndOfTheFrame() {
		UIHandler.sendEmptyMessage(0, this);
	}

	/**
	 * 在后台线程按指定帧率自动刷新帧
	 */
	public void startAuotRefreshRate(int frameRate) {
		// Any running refresher is shut down first, so only one refresh thread exists at a time.
		if (refreshHandler != null) {
			stopAuotRefresh();
		}

		HandlerThread t = new HandlerThread("AuotRefresher");
		t.start();
		refreshHandler = new Handler(t.getLooper(), new ViewFrameHandler(
				this, frameRate));
		refreshHandler.sendEmptyMessage(1);
	}

	public void stopAuotRefresh() {
		refreshHandler.removeMessages(1);
		refreshHandler.getLooper().quit();
		refreshHandler = null;
	}

	/**
	 * 改用startRecorder开始录制
	 */
	@Override
	public final void start() {
		// do nothing
	}

	/**
	 * 开始录制
	 */
	public void startRecorder() {
		// 编码参数
		int bitrate = SettingsStore.getInstance(getContext()).getBitrate();
		if (bitrate <= 0) {
			bitrate = SettingsStore.getInstance(getContext()).getDefaultBitrate();
		}
		super.setBitRate(bitrate);
		setFrameRate(25);
		// The frame size is fixed from the view's size at this moment; later size changes do not
		// resize it.
		setFrameSize(view.getWidth(), view.getHeight());

		// 视频放到videoes目录下
		String dir = R.getCachePath(getContext(), "videoes");
		super.setPath(new File(dir, ".mp4").getAbsolutePath());

		startAudio();

		super.start();
		BizHelper.init((Handler.Callback) null);
	}

	/**
	 * 改用stopRecorder停止录制
	 */
	@Override
	public final void stop() {
		// do nothing
	}

	public void stopRecorder() {
		// A stop within 4000 ms of lastStartTime posts a ViewDurationToastHandler message instead
		// of stopping.
		if (System.currentTimeMillis() - lastStartTime < 4000) {
			UIHandler.sendEmptyMessage(1, new ViewDurationToastHandler(this));
		} else {
			super.stop();
		}
	}

	/**
	 * 改用pauseRecorder暂停
	 */
	@Override
	public final void pause() {
		// do nothing
	}

	public void pauseRecorder() {
		super.pause();
	}

	/**
	 * 改用resumeRecorder继续
	 */
	@Override
	public final void resume() {
		// do nothing
	}

	public void resumeRecorder() {
		super.resume();
	}

	long lastStartTime;

}
