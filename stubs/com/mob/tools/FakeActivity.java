// Stand-in for the outside tools library: a page object hosted by the MobUIShell activity.
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * 页面对象：show/showForResult启动MobUIShell来承载它，MobUIShell把生命周期转给它；
 * 页面结束后，setResult设置的结果交给接收者的onResult
 */
public class FakeActivity {
	/** 承载本页面的活动，show之后由MobUIShell设置 */
	public Activity activity;
	private HashMap<String, Object> result;
	private FakeActivity resultReceiver;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void onCreate() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/** 活动将要结束时调用；返回true则取消结束 */
	public boolean onFinish() {
		return false;
	}

	/** 结束承载本页面的活动 */
	public void finish() {
		if (activity != null) {
			activity.finish();
		}
	}

	public void setResult(HashMap<String, Object> result) {
		this.result = result;
	}

	/** 作为接收者时，被打开的页面结束后调用 */
	public void onResult(HashMap<String, Object> result) {
	}

	public void show(Context context, Intent intent) {
		showForResult(context, intent, null);
	}

	public void showForResult(Context context, Intent intent, FakeActivity receiver) {
		resultReceiver = receiver;
		Intent i = intent == null ? new Intent() : new Intent(intent);
		i.setClass(context, MobUIShell.class);
		i.putExtra(MobUIShell.EXTRA_EXECUTOR, MobUIShell.register(this));
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	/** 把结果交给接收者（只交一次） */
	final void sendResult() {
		FakeActivity receiver = resultReceiver;
		resultReceiver = null;
		if (receiver != null) {
			receiver.onResult(result);
		}
	}
}
