/*
 * Maps the loadData hook onto setupView, so settings subclasses build views on create.
 */
package cn.milalia.gui.pages;

/** 设置页的基类：页面创建时由setupView创建视图 */
public class ConfigPage extends BasePage {

	@Override
	public void loadData() {
		setupView();
	}

	/** 创建视图，由子类实现 */
	public void setupView() {
	}

}
