/*
 * Records a Unity game. Rendering is redirected into an offscreen framebuffer whose id is handed
 * to a Unity object. After each frame, that image is copied to the screen and into a smaller
 * framebuffer sized for the encoder, which is read back and offered to the Recorder base.
 * onPreRender and onPostRender must bracket every Unity frame with the GL context current. The
 * share, video centre and profile calls read the screen at once with GLES and pass the pixels to a
 * callback on the UI thread. One instance is kept per process.
 */
package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;
import cn.milalia.biz.BizHelper;
import cn.milalia.biz.SettingsStore;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/** extern */
public class UnityRecorder extends Recorder {

	/**
	 * Found by reflection on the current activity. It stays null if that lookup throws, and then
	 * onPreRender does nothing.
	 */
	private UnityPlayer unityPlayer;
	private String unityObjectName;
	private int viewWidth;
	private int viewHeight;
	private int frameWidth;
	private int frameHeight;
	private ByteBuffer frameBuffer;
	/**
	 * -1 marks a framebuffer that has not been created yet.
	 */
	private int frameFbo = -1;
	private int renderFbo = -1;
	private int[] savedFbo;
	private Handler.Callback callback;
	private boolean captureRequested;

	private UnityRecorder(String appKey, String unityObjectName) {
		super(UnityPlayer.currentActivity, appKey);
		savedFbo = new int[1];
		setOnRecorderStateListener(null);

		try {
			Class<?> srcClass = UnityPlayer.currentActivity.getClass();
			ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
			classes.add(srcClass);

			Class<?> superClass = srcClass.getSuperclass();
			while(superClass != null) {
				classes.add(superClass);
				superClass = superClass.getSuperclass();
			}

			unityPlayer = null;
			// The break leaves only the inner loop, so every class in the chain is searched. A
			// UnityPlayer field in a superclass replaces one found in a subclass.
			for (Class<?> cls : classes) {
				Field[] fields = cls.getDeclaredFields();
				int fieldCount = fields.length;
				for (int i = 0; i < fieldCount; i++) {
					if (UnityPlayer.class.equals(fields[i].getType())) {
						fields[i].setAccessible(true);
						unityPlayer = (UnityPlayer) fields[i].get(UnityPlayer.currentActivity);
						break;
					}
				}
			}
		} catch(Throwable t) {
			Logger.getInstance().warn(t);
			return;
		}

		this.unityObjectName = unityObjectName;

		viewWidth = unityPlayer.getWidth();
		viewHeight = unityPlayer.getHeight();

		// frameFbo is sized to the encoder frame and renderFbo to the full view. The renderFbo id
		// is sent as a string to the Unity object's setUnityRenderEvent.
		if (frameFbo == -1) {
			setupBuffers(viewWidth, viewHeight);
			frameFbo = MilaLiaNative.prepareFbo(frameWidth, frameHeight, 1.0f, 1.0f);
		}

		if (renderFbo == -1) {
			renderFbo = MilaLiaNative.prepareFbo(viewWidth, viewHeight, 1.0f, 1.0f);
			UnityPlayer.UnitySendMessage(this.unityObjectName, "setUnityRenderEvent", String.valueOf(renderFbo));
		}
	}

	/** 垂直翻转 */
	final Bitmap flipToBitmap(int width, int height, ByteBuffer buffer) {
		Bitmap bitmap = null;
		if (buffer != null) {
			ByteBuffer duped = buffer.duplicate();
			// Rows are four bytes per pixel and are swapped in pairs from the middle outward, in
			// place. For height 5, halfCount is 2, so rows 1 and 3 trade places, then rows 0 and
			// 4, and row 2 stays. The duplicate shares the bytes but keeps its own position, so
			// the two cursors don't disturb each other.
			int scanSize = width * 4;
			int halfCount = height / 2;
			byte[] s0 = new byte[scanSize];
			byte[] s1 = new byte[scanSize];
			int p0 = halfCount * scanSize;
			int p1 = (height - halfCount) * scanSize;
			for (int i = 0; i < halfCount; i++) {
				p0 -= scanSize;
				((Buffer) buffer).position(p0);
				buffer.get(s0);
				((Buffer) duped).position(p1);
				duped.get(s1);
				((Buffer) buffer).position(p0);
				buffer.put(s1);
				((Buffer) duped).position(p1);
				duped.put(s0);
				p1 += scanSize;
			}
			((Buffer) buffer).position(0);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(buffer);
		}
		return bitmap;
	}

	private void captureScreen() {
		// A pending screenshot takes this call, so that frame is not offered to the encoder.
		if (captureRequested) {
			captureRequested = false;
			int[] currentFbo = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFbo, 0);
			// Reads the default framebuffer, then rebinds whatever Unity had bound.
			if (currentFbo[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			}
			final int width = R.getScreenWidth(UnityPlayer.currentActivity);
			final int height = R.getScreenHeight(UnityPlayer.currentActivity);
			ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
			if (currentFbo[0] != 0) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFbo[0]);
			}
			// Width goes in arg1, height in arg2 and RGBA bytes in obj, for whichever callback the
			// last show call set.
			Message msg = new Message();
			msg.arg1 = width;
			msg.arg2 = height;
			msg.obj = buffer;
			UIHandler.sendMessage(msg, this.callback);
		} else if (getState() == STATE_STARTED && isVideoRecorderAvailable()) {
			MilaLiaNative.captureFrameByfbo(frameFbo, false, frameBuffer);
			// offerFrame returns the buffer to fill on the next frame.
			frameBuffer = offerFrame(frameBuffer);
		}
	}

	private void setupBuffers(int texWidth, int texHeight) {
		final int minSize = 1080;
		final int maxSize = 1920;
		boolean portraitScreen;
		int sw;
		int sh;
		// Sides are put in landscape order so one 1920 by 1080 bound covers both orientations,
		// then swapped back.
		if (texWidth < texHeight) {
			sw = texHeight;
			sh = texWidth;
			portraitScreen = true;
		} else {
			sw = texWidth;
			sh = texHeight;
			portraitScreen = false;
		}
		if (sw > maxSize || sh > minSize) {
			int[] fixedRect = BitmapHelper.fixRect(new int[] { sw, sh },
					new int[] { maxSize, minSize });
			sw = fixedRect[0];
			sh = fixedRect[1];
		}

		if (portraitScreen) {
			texWidth = sh;
			texHeight = sw;
		} else {
			texWidth = sw;
			texHeight = sh;
		}

		// Width is rounded to the nearest multiple of 32 and height always up to a multiple of 16.
		// A 720 by 1280 portrait view gives 704 by 1280, since 720 % 32 is 16, which is not over
		// 16. A width of 1080 becomes 1088, since its remainder is 24.
		if (texWidth % 32 > 0) {
			int add = texWidth % 32 > 16 ? 32 : 0;
			texWidth = texWidth - texWidth % 32 + add;
		}
		if (texHeight % 16 > 0) {
			texHeight = texHeight - texHeight % 16 + 16;
		}

		frameWidth = texWidth;
		frameHeight = texHeight;
		// Two bytes per pixel.
		frameBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 2);
		setFrameSize(frameWidth, frameHeight);
	}

	private static UnityRecorder instance;
	/**
	 * The arguments count only on the first call; later calls return the existing instance.
	 */
	public static synchronized UnityRecorder getInstance(String appKey, String unityObjectName) {
		if (instance == null) {
			instance = new UnityRecorder(appKey, unityObjectName);
		}
		return instance;
	}

	public void setDebuggable() {
		BizHelper.enableDebug();
	}

	public void addAttrData(String key, String val) {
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
		callback = new UnityShareCallback(this);
		captureRequested = true;
		captureScreen();
	}

	public void showVideoCenter() {
		callback = new UnityVideoCenterCallback(this);
		captureRequested = true;
		captureScreen();
	}

	public void showProfile() {
		callback = new UnityProfileCallback(this);
		captureRequested = true;
		captureScreen();
	}

	@Override
	public final void setOnRecorderStateListener(OnRecorderStateListener l) {
		// Every listener is wrapped, null included, so the constructor's call still installs a
		// UnityStateListener.
		super.setOnRecorderStateListener(new UnityStateListener(this, l));
	}

	/** extern */
	public void setOnRecorderStateListener(String callbackObj, String callbackMethod) {
		// Goes through the overload above, so it too ends up inside a UnityStateListener.
		setOnRecorderStateListener(new UnityNamedListener(this, callbackObj, callbackMethod));
	}

	/** extern */
	@Override
	public EncoderProfile getEncoderConfig() {
		// 初始化sdk
		MilaLia.initSDK(getContext(), appKey, "u3d");
		MediaInfoCollector collector = new MediaInfoCollector();
		collector.setRecorder(this, false);
		return collector;
	}

	/** extern */
	@Override
	public void setChannelCount(int channelCount) {
		// Only stored here. start passes one channel and sampleRate × channelCount to the base, so
		// 24000 Hz with 2 channels arrives as 48000 Hz mono.
		this.channelCount = channelCount;
	}
	
	/** extern */
	@Override
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	private int channelCount;
	private int sampleRate;

	/** extern */
	@Override
	public void setBitRate(int bitrate) {
		// Saved in settings, not passed on. start reads it back and uses the settings default when
		// it is 0 or below.
		SettingsStore.getInstance(getContext()).setBitrate(bitrate);
	}

	/** extern */
	@Override
	public final void setPath(String path) {
		// do nothing
	}

	private AudioEncoderConfig audioConfig;
	@Override
	public void start() {
		// Ignored unless stopped, so a second start while recording does nothing.
		if (getState() != STATE_STOPPED) {
			return;
		}

		// Built once and reused by later starts.
		if (audioConfig == null) {
			audioConfig = new AudioEncoderConfig(3, 24000, 3, 2, 1024, 1);
		}
		audioConfig.setup(this, unityPlayer);
		invert();

		// 编码参数
		int bitrate = SettingsStore.getInstance(getContext()).getBitrate();
		if (bitrate <= 0) {
			bitrate = SettingsStore.getInstance(getContext()).getDefaultBitrate();
		}
		super.setBitRate(bitrate);

		// 视频放到videoes目录下
		String dir = R.getCachePath(getContext(), "videoes");
		// Every recording is written to the same ".mp4" path in the videoes cache directory; at the
		// stop the state listener moves it to a video path of its own.
		super.setPath(new File(dir, ".mp4").getAbsolutePath());
		super.setChannelCount(1);
		super.setSampleRate(sampleRate * channelCount);
		// 30 fps as for Cocos2d-x games; with no rate set the encoder stays at 0 fps.
		setFrameRate(30);
		super.start();
		BizHelper.init((Handler.Callback) null);
	}

	public void onPreRender() {
		if (unityPlayer == null) {
			return;
		}

		// Remembers Unity's bound framebuffer so onPostRender can fall back to it.
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.savedFbo, 0);

		MilaLiaNative.bineFbo(renderFbo);
	}

	public void onPostRender(int currentFbo) {
		// The rendered image goes to the given framebuffer, or to the one saved in onPreRender
		// when 0 is passed. It is also copied into frameFbo before captureScreen reads it.
		if (currentFbo == 0) {
			currentFbo = this.savedFbo[0];
		}

		MilaLiaNative.setScreenFbo(currentFbo);
		MilaLiaNative.unbineFbo(renderFbo, currentFbo);
		MilaLiaNative.unbineFbo(renderFbo, frameFbo);

		captureScreen();

		// Restores the full-view viewport after the copies and readback.
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
	}

	@Override
	public void stop() {
		// lastStartTime is in milliseconds. A stop within 4 s of it posts message 1 with a
		// UnityStopCallback to the UI thread instead of stopping.
		if (System.currentTimeMillis() - lastStartTime < 4000) {
			UIHandler.sendEmptyMessage(1, new UnityStopCallback(this));
		} else {
			super.stop();
		}
	}

	long lastStartTime;

}
