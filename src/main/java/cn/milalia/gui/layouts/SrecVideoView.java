/*
 * Surface view that owns a MediaPlayer and reports the playback position. prepare creates the
 * player and starts async preparation, and onPrepared starts playback. start, pause, stop, release
 * and seekTo need a prepared player. The surface holder is tracked through the SurfaceHolder
 * callbacks so the display is attached whichever comes first, the surface or the player. While
 * playing, run reposts itself on the main-thread handler every 500 ms to pass the position to the
 * progress listener.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.milalia.gui.components.port.OnProgressChangeListener;

import java.io.IOException;

/**
 * 播放视频的表面，内部是一个MediaPlayer。准备好后自动开始播放，
 * 播放期间每500毫秒报告一次播放位置。
 */
public class SrecVideoView extends SurfaceView
		implements SurfaceHolder.Callback, OnPreparedListener, Runnable {
	private static final int PROGRESS_INTERVAL = 500;
	/**
	 * A main-looper handler, so progress callbacks run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Uri uri;
	private MediaPlayer player;
	/** 表面存在期间不为空 */
	private SurfaceHolder holder;
	private int videoWidth;
	private int videoHeight;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnProgressChangeListener progressListener;

	public SrecVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setVideoUri(Uri uri) {
		this.uri = uri;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		preparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		completionListener = l;
	}

	public void setOnProgressChangeListener(OnProgressChangeListener l) {
		progressListener = l;
	}

	/** 开始异步准备，准备好后自动播放 */
	public void prepare() throws IOException {
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		// The completion listener is read here, so it must be set before prepare to take effect.
		player.setOnCompletionListener(completionListener);
		player.setDataSource(getContext(), uri);
		if (holder != null) {
			player.setDisplay(holder);
		}
		player.prepareAsync();
	}

	public void onPrepared(MediaPlayer mp) {
		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}
		start();
	}

	public void start() {
		player.start();
		// Removing first keeps a single polling loop when start is called again while playing.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	public void pause() {
		handler.removeCallbacks(this);
		player.pause();
	}

	public void stop() {
		handler.removeCallbacks(this);
		player.stop();
	}

	public void release() {
		handler.removeCallbacks(this);
		player.release();
		// After this, player is null and isPlaying returns false until prepare builds a new
		// player.
		player = null;
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/** 报告播放位置，播放结束或暂停后不再报告 */
	public void run() {
		// Polling stops on its own once playback ends or is paused, because no new post is made.
		if (isPlaying()) {
			if (progressListener != null) {
				progressListener.onProgressChange(player.getCurrentPosition());
			}
			handler.postDelayed(this, PROGRESS_INTERVAL);
		}
	}

	/** 设置画面的显示尺寸（像素），不大于0时铺满 */
	public void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sizes must be positive; otherwise normal measuring uses the parent's spec.
		if (videoWidth > 0 && videoHeight > 0) {
			setMeasuredDimension(videoWidth, videoHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player's display is detached so it doesn't keep a destroyed surface.
		this.holder = null;
		if (player != null) {
			player.setDisplay(null);
		}
	}

}
