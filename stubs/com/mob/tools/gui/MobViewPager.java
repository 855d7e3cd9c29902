// Stand-in for the outside tools library: a view that shows one adapter page at a time.
package com.mob.tools.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 一次显示适配器的一页：横向滑动或setCurrentScreen翻页，翻页时调用适配器的onScreenChange。
 * 只保留一个页面视图，翻页时作为convertView交给适配器复用
 */
public class MobViewPager extends FrameLayout {
	private ViewPagerAdapter adapter;
	private int currentScreen;
	private View pageView;
	private float downX;
	private final int touchSlop;

	public MobViewPager(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ViewPagerAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.setPager(null);
		}
		this.adapter = adapter;
		currentScreen = 0;
		pageView = null;
		if (adapter != null) {
			adapter.setPager(this);
		}
		rebuild();
	}

	public ViewPagerAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/** 翻到第screen页（超出范围时取最近的页），页码改变时通知适配器 */
	public void setCurrentScreen(int screen) {
		if (adapter == null) {
			return;
		}
		screen = Math.max(0, Math.min(screen, adapter.getCount() - 1));
		int old = currentScreen;
		currentScreen = screen;
		rebuild();
		if (screen != old) {
			adapter.onScreenChange(screen, old);
		}
	}

	/** 按适配器的当前数据重建当前页 */
	final void rebuild() {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count <= 0) {
			removeAllViews();
			return;
		}
		if (currentScreen >= count) {
			setCurrentScreen(count - 1);
			return;
		}
		View view = adapter.getView(currentScreen, pageView, this);
		if (view != pageView || view.getParent() != this) {
			removeAllViews();
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		pageView = view;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 适配器按父视图大小创建页面，尺寸改变后重新创建
		pageView = null;
		post(new Runnable() {
			public void run() {
				rebuild();
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			return false;
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				return true;
			case MotionEvent.ACTION_UP:
				float dx = ev.getX() - downX;
				if (Math.abs(dx) > touchSlop) {
					setCurrentScreen(currentScreen + (dx < 0 ? 1 : -1));
				}
				return true;
			default:
				return true;
		}
	}
}
