/*
 * Coordinates one video encoder, one audio encoder and a Muxer through an int state machine
 * reported to one listener. The public start, pause, resume and stop set a transitional state and
 * forward to both encoders. The encoders call back through the package-private on...Start, Pause,
 * Resume and Stop methods. Each callback advances the state only when a check on the other encoder
 * passes, so the later of the two callbacks completes the step. Once both have stopped the muxer
 * combines their outputs, and onMuxerFinish returns the state to STATE_STOPPED.
 */
package cn.milalia.recorder;

import android.content.Context;

import java.nio.ByteBuffer;

/** 视频录制器 */
public class Recorder {
	/**
	 * STATE_STOPPED and STATE_IDLE are both 0, and STATE_STARTED and STATE_RESUMED are both 2, so
	 * a resumed recording compares equal to a started one and pause and stop accept it.
	 */
	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTED = 2;
	public static final int STATE_STARTING = 1;
	public static final int STATE_RESUMED = 2;
	public static final int STATE_PAUSING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_RESUMING = 5;
	public static final int STATE_STOPING = 7;
	public static final int STATE_IDLE = 0;

	/**
	 * Changed only through setState, so each change reaches the listener.
	 */
	private int state;
	private BaseVideoRecorder videoRecorder;
	private AudioEncoder audioRecorder;
	private Muxer muxer;
	private Context context;
	private OnRecorderStateListener stateListener;
	protected String appKey;

	public Recorder(Context context, String appkey) {
		this.context = context.getApplicationContext();
		this.appKey = appkey;
		// getEncoderConfig is overridable and runs here, before any subclass constructor; the base
		// returns null, in which case ensureLoaded is skipped and both encoders are built with
		// null.
		EncoderProfile config = getEncoderConfig();
		if (config != null) {
			config.ensureLoaded(context);
		}

		videoRecorder = createVideoRecorder(config);
		audioRecorder = createAudioRecorder(config);
		muxer = new Muxer(this);

		// The listener is still null at this point, so this initial state is not reported.
		setState(STATE_STOPPED);
	}

	private void setState(int state) {
		this.state = state;
		if (stateListener != null) {
			stateListener.onStateChange(this, state);
		}
	}

	protected void applyConfig(EncoderProfile config) {
		if (config != null) {
			config.ensureLoaded(context);
		}
		// Both encoders receive the profile even when it is null.
		videoRecorder.setProfile(config);
		audioRecorder.setConfig(config);
	}

	final void onMuxerFinish(String path) {
		Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.onMuxerFinish");
		// This is the only way back to STATE_STOPPED after a stop, so start stays refused until
		// muxing finishes.
		setState(STATE_STOPPED);
	}

	protected BaseVideoRecorder createVideoRecorder(EncoderProfile config) {
		return new AvcEncoderRecorder(this, config);
	}

	final void onVideoRecorderStart() {
		Logger.getInstance().info(
				">>>>>>>>>>>>>>>>>>> Recorder.onVideoRecorderStart");
		// The muxer starts and the state becomes STARTED only when audioRecorder.canPause() is
		// true; onAudioRecorderStart checks videoRecorder.isRecording(), so whichever start
		// callback comes second performs the step.
		if (audioRecorder.canPause()) {
			muxer.start();
			setState(STATE_STARTED);
		}
	}

	protected AudioEncoder createAudioRecorder(EncoderProfile config) {
		return new AudioEncoder(this, config);
	}

	final void onAudioRecorderStart() {
		Logger.getInstance().info(
				">>>>>>>>>>>>>>>>>>> Recorder.onAudioRecorderStart");
		if (videoRecorder.isRecording()) {
			muxer.start();
			setState(STATE_STARTED);
		}
	}

	final void onVideoRecorderPause() {
		Logger.getInstance().info(
				">>>>>>>>>>>>>>>>>>> Recorder.onVideoRecorderPause");
		// Same two-sided pattern: STATE_PAUSED is set when the check on the other encoder passes.
		if (audioRecorder.canResume()) {
			setState(STATE_PAUSED);
		}
	}

	public void disableAudio() {
		audioRecorder.resetEnabled();
	}

	public void disableVideo() {
		videoRecorder.disableIfIdle();
	}

	final void onAudioRecorderPause() {
		Logger.getInstance().info(
				">>>>>>>>>>>>>>>>>>> Recorder.onAudioRecorderPause");
		if (videoRecorder.isPaused()) {
			setState(STATE_PAUSED);
		}
	}

	final void onVideoRecorderResume() {
		Logger.getInstance().info(
				">>>>>>>>>>>>>>>>>>> Recorder.onVideoRecorderResume");
		if (audioRecorder.canFinish()) {
			setState(STATE_RESUMED);
		}
	}

	final void onAudioRecorderResume() {
		Logger.getInstance().info(
				">>>>>>>>>>>>>>>>>>> Recorder.onAudioRecorderResume");
		if (videoRecorder.isCapturing()) {
			setState(STATE_RESUMED);
		}
	}

	public Context getContext() {
		return context;
	}

	public EncoderProfile getEncoderConfig() {
		return null;
	}

	public int getFrameHeight() {
		return videoRecorder.getHeight();
	}

	public int getFrameWidth() {
		return videoRecorder.getWidth();
	}

	public String getPath() {
		return muxer.getPath();
	}

	public int getState() {
		return state;
	}

	final void onVideoRecorderStop() {
		Logger.getInstance().info(
				">>>>>>>>>>>>>>>>>>> Recorder.onVideoRecorderStop");
		if (audioRecorder.isStopped()) {
			// onAudioRecorderStop makes the mirror check on the video side, so muxing runs when
			// the later of the two stop callbacks arrives.
			muxer.mux(audioRecorder.getFileWriter(), videoRecorder.getMuxer());
		}
	}

	final void onAudioRecorderStop() {
		Logger.getInstance().info(
				">>>>>>>>>>>>>>>>>>> Recorder.onAudioRecorderStop");
		if (videoRecorder.isStopped()) {
			muxer.mux(audioRecorder.getFileWriter(), videoRecorder.getMuxer());
		}
	}

	public void invert() {
		videoRecorder.invert();
	}

	public boolean isAudioRecorderAvailable() {
		return audioRecorder.isEnabled();
	}

	public boolean isAvailable() {
		// True only when both encoders report enabled.
		return videoRecorder.isEnabled() && audioRecorder.isEnabled();
	}

	public boolean isVideoRecorderAvailable() {
		return videoRecorder.isEnabled();
	}

	public ByteBuffer offerFrame(ByteBuffer buffer) {
		// Returns whatever ByteBuffer the video encoder's submitFrame gives back.
		return videoRecorder.submitFrame(buffer);
	}

	public void offerSample(byte[] buf, int off, int len) {
		audioRecorder.writeInput(buf, off, len);
	}

	public void pause() {
		// Accepts STARTED and, through the shared value, RESUMED; other states make this a no-op.
		if (state == STATE_STARTED) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.pause");
			setState(STATE_PAUSING);
			videoRecorder.pause();
			audioRecorder.pause();
		}
	}

	public void resume() {
		// Only from STATE_PAUSED, which the pause callbacks set once both sides have paused.
		if (state == STATE_PAUSED) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.resume");
			setState(STATE_RESUMING);
			videoRecorder.resume();
			audioRecorder.resume();
		}
	}

	public void setBitRate(int bitRate) {
		videoRecorder.setBitrate(bitRate);
	}

	public void setChannelCount(int channelCount) {
		audioRecorder.setChannelCount(channelCount);
	}

	public void setFrameRate(int frameRate) {
		videoRecorder.setFrameRate(frameRate);
	}

	public void setFrameSize(int w, int h) {
		videoRecorder.setSize(w, h);
	}

	public void setOnRecorderStateListener(OnRecorderStateListener l) {
		stateListener = l;
	}

	public void setPath(String path) {
		// The muxer derives separate video and audio file paths from this path, so it must be set
		// before the two getters run; call it before start.
		muxer.setPath(path);
		videoRecorder.setOutputPath(muxer.getVideoPath());
		audioRecorder.setFilePath(muxer.getAudioPath());
	}

	public void setSampleRate(int sampleRate) {
		audioRecorder.setSampleRate(sampleRate);
	}

	public void start() {
		if (state == STATE_STOPPED) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.start");
			// STATE_STARTED is set later by the encoder start callbacks, not here.
			setState(STATE_STARTING);
			videoRecorder.start();
			audioRecorder.start();
		}
	}

	public void stop() {
		// Stop is accepted only from started, resumed or paused; a call in a transitional state is
		// ignored.
		if (state == STATE_STARTED || state == STATE_PAUSED) {
			Logger.getInstance().info(">>>>>>>>>>>>>>>>>>> Recorder.stop");
			setState(STATE_STOPING);
			videoRecorder.stop();
			audioRecorder.stop();
		}
	}

}
