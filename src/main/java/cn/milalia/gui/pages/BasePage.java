/*
 * Base of the SDK pages: setActivity decorates the host activity through ShareDialogs, and
 * onCreate calls loadData, an empty hook that subclasses override to load their content.
 */
package cn.milalia.gui.pages;

import android.app.Activity;

import cn.milalia.gui.dialogs.ShareDialogs;

import com.mob.tools.FakeActivity;

/** SDK各界面页的基类：锁定屏幕方向，以弹出界面时的画面为背景 */
public class BasePage extends FakeActivity {
	/**
	 * 承载本页的页面：它的窗口显示本页，关闭它即关闭本页所在的界面。
	 * 独立显示的页面承载自己。
	 */
	public FakeActivity hostPage = this;

	@Override
	public void setActivity(Activity activity) {
		super.setActivity(activity);
		ShareDialogs.decorate(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadData();
	}

	/** 页面创建时装载数据，由子类实现 */
	public void loadData() {
	}

}
