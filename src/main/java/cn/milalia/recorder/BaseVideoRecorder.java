/*
 * Runs a video recorder's lifecycle on its own HandlerThread. start, pause, resume and stop set a
 * transitional state and post a message, and handleMessage runs the matching hook on that thread.
 * While the state is started, each submitted frame goes through processFrame, and the first one
 * posts a frame message. scheduleFrame then calls drainEncoder and re-posts itself about one frame
 * interval later, until the state leaves started. Subclasses supply the encoding through
 * startEncoding, processFrame, drainEncoder and stopEncoding, and must call super so that state
 * and recorder callbacks still fire.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;

public class BaseVideoRecorder implements Handler.Callback {
	/** frames come bottom-up (GL reads), so the colour converter flips their rows */
	protected boolean inverted;
	protected int width;
	protected int height;
	protected int frameRate;
	protected int bitrate;
	protected String outputPath;
	protected EncoderProfile profile;
	protected BufferedOutputStream outputStream;
	protected VideoMuxer muxer;

	// Recorder.STATE_*: stopped (idle), starting, started (recording), pausing, paused, resuming, stopping
	private int state;
	private Handler handler;

	/**
	 * False when the profile is null or has no video. The is* queries then report true whatever
	 * the state.
	 */
	private boolean enabled;
	private Recorder recorder;
	private int frameIntervalMs;
	/**
	 * Timing debt in ms. It goes negative after a drain overruns the interval and is paid back
	 * from later slack.
	 */
	private long nextFrameTime;
	/**
	 * Set by the first submitted frame, so only one message starts the paced loop. Cleared on
	 * start and on pause.
	 */
	private boolean frameQueued;

	public BaseVideoRecorder(Recorder recorder, EncoderProfile profile) {
		this.recorder = recorder;
		this.profile = profile;
		this.enabled = profile == null ? false : profile.hasVideo();
	}

	/**
	 * time becomes the interval minus the drain's duration. Example with a 33 ms interval: a 50 ms
	 * drain gives -17, so the debt is -17 and the delay is 0. A following 10 ms drain gives 23,
	 * the debt becomes 6, and the next frame waits 6 ms.
	 */
	private void scheduleFrame() {
		long time = System.currentTimeMillis();
		drainEncoder();
		time = System.currentTimeMillis() - time;
		time = frameIntervalMs - time;
		if (time >= 0) {
			if (nextFrameTime < 0) {
				nextFrameTime += time;
				time = nextFrameTime;
			}
		} else {
			nextFrameTime += time;
			time = 0;
		}

		// Re-posting only while started is what ends the loop on pause or stop.
		if (state == Recorder.STATE_STARTED && handler != null) {
			handler.sendEmptyMessageDelayed(6, time);
		}
	}

	protected ByteBuffer processFrame(ByteBuffer frame) {
		return frame;
	}

	protected void startEncoding() {
		muxer = new VideoMuxer(outputPath);
		// Rounded ms per frame: 1000/30 = 33.33, plus 0.5, gives 33. At 1 fps it is 1000.
		frameIntervalMs = (int) (1000 / (float) frameRate + 0.5f);
		muxer.setFrameRate(frameRate);
		frameQueued = false;
		state = Recorder.STATE_STARTED;
		recorder.onVideoRecorderStart();
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setProfile(EncoderProfile profile) {
		this.profile = profile;
		this.enabled = profile == null ? false : profile.hasVideo();
	}

	public void setOutputPath(String path) {
		this.outputPath = path;
	}

	public ByteBuffer submitFrame(ByteBuffer frame) {
		// Frames that arrive outside the started state, or null frames, are returned unchanged.
		if (state == Recorder.STATE_STARTED && handler != null && frame != null) {
			frame = processFrame(frame);
			if (!frameQueued) {
				frameQueued = true;
				handler.sendEmptyMessage(5);
			}
		}
		return frame;
	}

	protected void stopEncoding() {
		// Runs inside this looper's own message. Quitting drops any messages still queued, and
		// clearing handler makes the next start create a new thread.
		handler.getLooper().quit();
		handler = null;
		state = Recorder.STATE_STOPPED;
		recorder.onVideoRecorderStop();
	}

	public void setFrameRate(int frameRate) {
		// Clamped to 1..30: 0 becomes 1 and 60 becomes 30.
		if (frameRate < 1) {
			frameRate = 1;
		} else if (frameRate > 30) {
			frameRate = 30;
		}
		this.frameRate = frameRate;
	}

	protected void drainEncoder() {

	}

	public void disableIfIdle() {
		if (state == Recorder.STATE_STOPPED) {
			enabled = false;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getWidth() {
		// Reports 0 while video is disabled.
		return enabled ? width : 0;
	}

	public int getHeight() {
		return enabled ? height : 0;
	}

	public void invert() {
		inverted = true;
	}

	public VideoMuxer getMuxer() {
		return muxer;
	}

	/** 开始录制 */
	public void start() {
		if (enabled) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> VideoRecorder.start");

			state = Recorder.STATE_STARTING;
			// The thread is created once and reused until stopEncoding clears handler.
			if (handler == null) {
				HandlerThread t = new HandlerThread("VideoRecorder");
				t.start();
				handler = new Handler(t.getLooper(), this);
			}
			handler.sendEmptyMessage(1);
		}
	}

	/** 判断当前是否正在录制 */
	public boolean isRecording() {
		return !enabled || state == Recorder.STATE_STARTED;
	}

	/** 暂停录制 */
	public void pause() {
		if (state == Recorder.STATE_STARTED && handler != null) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> VideoRecorder.pause");

			state = Recorder.STATE_PAUSING;
			handler.sendEmptyMessage(2);
		}
	}

	protected void handlePause() {
		// Clearing frameQueued lets a later frame, once the state is started again, restart the
		// paced loop.
		frameQueued = false;
		state = Recorder.STATE_PAUSED;
		recorder.onVideoRecorderPause();
	}

	/** 判断是否处于暂停状态 */
	public boolean isPaused() {
		return !enabled || state == Recorder.STATE_PAUSED;
	}

	/** 继续录制 */
	public void resume() {
		if (state == Recorder.STATE_PAUSED && handler != null) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> VideoRecorder.resume");

			state = Recorder.STATE_RESUMING;
			handler.sendEmptyMessage(3);
		}
	}

	protected void handleResume() {
		state = Recorder.STATE_RESUMED;
		recorder.onVideoRecorderResume();
	}

	/** 判断当前是否正在录制 */
	public boolean isCapturing() {
		return !enabled || state == Recorder.STATE_STARTED;
	}

	/** 停止录制 */
	public void stop() {
		// When already stopped, the stop callback is only repeated so the caller still hears it. A
		// stop already in progress, or a call with no handler, does nothing.
		if (state == Recorder.STATE_STOPPED) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> VideoRecorder.stop");
			recorder.onVideoRecorderStop();
		} else if (state != Recorder.STATE_STOPING && handler != null) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> VideoRecorder.stop");

			state = Recorder.STATE_STOPING;
			handler.sendEmptyMessage(4);
		}
	}

	/** 判断是否处于停止状态 */
	public boolean isStopped() {
		return !enabled || state == Recorder.STATE_STOPPED;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes: 1 start, 2 pause, 3 resume, 4 stop, 5 first frame, 6 paced re-post. The last two
		// are handled the same way.
		switch (msg.what) {
		case 1:
			startEncoding();
			break;
		case 2:
			handlePause();
			break;
		case 3:
			handleResume();
			break;
		case 4:
			stopEncoding();
			break;
		case 5:
		case 6:
			scheduleFrame();
			break;
		}

		return false;
	}

}
