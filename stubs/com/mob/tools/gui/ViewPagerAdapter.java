// Stand-in for the outside tools library: the page source of a MobViewPager.
package com.mob.tools.gui;

import android.view.View;
import android.view.ViewGroup;

/** MobViewPager的页面适配器 */
public abstract class ViewPagerAdapter {
	private MobViewPager pager;

	/** 页数 */
	public abstract int getCount();

	/** 创建或重新绑定第screen页；convertView为可复用的旧页面，可能为null */
	public abstract View getView(int screen, View convertView, ViewGroup parent);

	/** 翻到screen页时调用，oldScreen为之前的页 */
	public abstract void onScreenChange(int screen, int oldScreen);

	final void setPager(MobViewPager pager) {
		this.pager = pager;
	}

	/** 数据改变后调用，令所绑定的MobViewPager重建页面 */
	public void invalidate() {
		if (pager != null) {
			pager.rebuild();
		}
	}
}
