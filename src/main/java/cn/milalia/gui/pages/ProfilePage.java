package cn.milalia.gui.pages;

/** 个人主页的基类：显示userId所指用户的信息 */
public class ProfilePage extends BasePage {
	/** 所显示的用户的编号 */
	public String userId;

}
