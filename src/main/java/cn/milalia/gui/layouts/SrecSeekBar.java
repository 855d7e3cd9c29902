/*
 * Custom seek bar that draws itself and maps touches to progress. onDraw paints the track, the
 * played part up to progress/max, and a thumb circle whose radius is half the view height.
 * onTouchEvent turns the touch x into a clamped progress and reports it. Colors and track height
 * start at 0, so they must be set before anything shows.
 */
package cn.milalia.gui.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** 简单的进度条：一条轨道、已播放部分和一个圆形滑块，可拖动 */
public class SrecSeekBar extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int trackColor;
	private int progressColor;
	private int thumbColor;
	private int trackHeight;
	private int max;
	private int progress;
	private OnSrecSeekBarChangeListener listener;

	public SrecSeekBar(Context context) {
		super(context);
	}

	/** 背景色即轨道的颜色，只画在轨道上 */
	@Override
	public void setBackgroundColor(int color) {
		trackColor = color;
		invalidate();
	}

	public void setProgressColor(int color) {
		progressColor = color;
		invalidate();
	}

	public void setThumbColor(int color) {
		thumbColor = color;
		invalidate();
	}

	public void setTrackHeight(int height) {
		trackHeight = height;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public void setOnSeekBarChangeListener(OnSrecSeekBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 滑块的半径为控件高度的一半，轨道两端各留出一个半径
		float radius = getHeight() / 2f;
		float left = radius;
		float right = getWidth() - radius;
		// Example: height 40 and width 440 give radius 20 and a track from 20 to 420. Progress 50
		// of max 100 puts the thumb at 220. A max of 0 keeps the thumb at the left end.
		float x = max > 0 ? left + (right - left) * progress / max : left;
		float top = (getHeight() - trackHeight) / 2f;
		paint.setColor(trackColor);
		canvas.drawRect(left, top, right, top + trackHeight, paint);
		paint.setColor(progressColor);
		canvas.drawRect(left, top, x, top + trackHeight, paint);
		paint.setColor(thumbColor);
		canvas.drawCircle(x, radius, radius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Release and cancel report only the stop; progress stays at the last moved value.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN && listener != null) {
			listener.onStartTrackingTouch(this);
		}
		// 按下和拖动时，按触点在轨道上的位置换算进度
		float radius = getHeight() / 2f;
		float width = getWidth() - radius * 2;
		// Example with the same size: a touch at x 120 gives (120-20)/400 = 0.25, so progress 25
		// of 100. Touches past either end clamp to 0 or max.
		float ratio = width > 0 ? (event.getX() - radius) / width : 0;
		progress = (int) (max * Math.max(0f, Math.min(1f, ratio)));
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, progress, true);
		}
		return true;
	}

}
