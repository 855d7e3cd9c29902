// Stand-in for the outside tools library: the activity that hosts a FakeActivity page.
package com.mob.tools;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;

/** 承载FakeActivity的活动；页面按intent附加值EXTRA_EXECUTOR从静态登记表中取得 */
public class MobUIShell extends Activity {
	public static final String EXTRA_EXECUTOR = "com.mob.tools.executor";
	private static final HashMap<String, FakeActivity> EXECUTORS = new HashMap<String, FakeActivity>();
	private static int nextId;

	private FakeActivity executor;

	/** 登记页面，返回其键 */
	static synchronized String register(FakeActivity page) {
		String key = String.valueOf(++nextId);
		EXECUTORS.put(key, page);
		return key;
	}

	private static synchronized FakeActivity lookup(String key, boolean remove) {
		return remove ? EXECUTORS.remove(key) : EXECUTORS.get(key);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		executor = lookup(getIntent().getStringExtra(EXTRA_EXECUTOR), false);
		if (executor == null) {
			super.finish();
			return;
		}
		executor.setActivity(this);
		executor.onCreate();
	}

	public FakeActivity getExecutor() {
		return executor;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (executor != null) {
			executor.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (executor != null) {
			executor.onPause();
		}
		super.onPause();
	}

	/** 页面的onFinish返回true时不结束；结束后把结果交给接收者 */
	@Override
	public void finish() {
		if (isFinishing()) {
			return;
		}
		if (executor != null && executor.onFinish()) {
			return;
		}
		super.finish();
		if (executor != null) {
			executor.sendResult();
		}
	}

	@Override
	protected void onDestroy() {
		if (executor != null) {
			executor.onDestroy();
			lookup(getIntent().getStringExtra(EXTRA_EXECUTOR), true);
		}
		super.onDestroy();
	}
}
