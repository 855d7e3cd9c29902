/*
 * Receives the profile map for MyProfileActivity and runs the steps in the order they depend on:
 * store the profile, bind it, build the adapter, then reload the list through that adapter.
 */
package cn.milalia.gui.activities;

import android.content.Context;

import cn.milalia.biz.ApiCallback;

import java.util.HashMap;

class MyProfileCallback extends ApiCallback {
	final MyProfileActivity page;
	
	MyProfileCallback(MyProfileActivity page, Context context) {
		super(context);
		this.page = page;
	}
	
	@Override
	public void onResult(Object res) {
		page.profile = (HashMap<String, Object>) res;
		
		// 绑定个人信息
		page.bindProfile();
		
		// 初始化数据视图适配器
		page.setupAdapter();

		// 装载视频列表
		page.adapter.reload();
	}
	
}
