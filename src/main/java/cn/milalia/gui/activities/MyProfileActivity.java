/*
 * Shows a user profile page. loadData sets the layout, shows a progress dialog and requests the
 * profile for userId; MyProfileCallback then stores profile, calls bindProfile and setupAdapter
 * and reloads the video list. bindProfile and setupAdapter both read layout, so loadData must run
 * first, and profile must be set before bindProfile. The back button closes the host page and the
 * info row opens ProfileConfigActivity.
 */
package cn.milalia.gui.activities;

import android.app.Dialog;
import android.view.View;

import cn.milalia.biz.ApiCallback;
import cn.milalia.biz.BizHelper;
import cn.milalia.gui.components.adapters.VideoListAdapter;
import cn.milalia.gui.layouts.land.SrecMyProfileLand;
import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.gui.pages.ProfilePage;

import com.mob.tools.utils.R;

import java.util.HashMap;

/** 我的主页活动页 */
public class MyProfileActivity extends ProfilePage
		implements View.OnClickListener {
	HashMap<String, Object> profile;
	private SrecMyProfileLand layout;
	VideoListAdapter adapter;

	@Override
	public void loadData() {
		layout = new SrecMyProfileLand(activity);
		activity.setContentView(layout);
		
		// 显示进度提示框
		Dialog progressDialog = DialogFactory.createProgressDialog(activity);
		progressDialog.show();
		
		// 开始加载数据
		ApiCallback callback = new MyProfileCallback(this, activity);
		// The dialog is handed to the callback; nothing in this page dismisses it.
		callback.setProgressDialog(progressDialog);
		BizHelper.getUserProfile(userId, callback);
	}
	
	/** 绑定个人信息 */
	final void bindProfile() {
		layout.backButton.setOnClickListener(this);
		int resId = R.getStringRes(activity, "srec_back");
		layout.backText.setText(resId);
		
		// 绑定用户头像
		int radius = DialogFactory.dipToPx(28);
		layout.avatarView.setRound(radius);
		resId = R.getBitmapRes(activity, "srec_default_user_icon");
		layout.avatarView.execute((String) profile.get("avatar"), resId);
		
		// 绑定用户昵称
		layout.nicknameView.setText((String) profile.get("nickname"));
		
		resId = R.getStringRes(activity, "srec_video_sum");
		// videonum goes through String.valueOf, so a missing count shows as the text null instead
		// of failing.
		String videoCount = activity.getString(resId, String.valueOf(profile.get("videonum")));
		layout.videoCountView.setText(videoCount);
		layout.infoLayout.setVisibility(View.VISIBLE);
		layout.infoLayout.setOnClickListener(this);
		// On this page the info row is shown and clickable while the action row is removed from
		// the layout.
		layout.actionLayout.setVisibility(View.GONE);
	}
	
	final void setupAdapter() {
		adapter = new VideoListAdapter(activity);
		// The adapter is keyed by the profile's user id and also receives the count view.
		adapter.setKeyword(userId);
		adapter.setCountView(layout.videoCountView);
		layout.listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// The back button finishes the host page rather than this page; the info row opens the
		// profile's settings.
		if (v.equals(layout.backButton)) {
			hostPage.finish();
		} else if (v.equals(layout.infoLayout)) {
			new ProfileConfigActivity().show(activity, null);
		}
	}
	
}
