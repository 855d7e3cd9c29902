/*
 * Carries a server reply from a request thread to the UI thread. answer and fail wrap the reply or
 * error in a Message and post it through UIHandler. handleMessage then closes any progress dialog
 * and routes the message to onResult or onFailure. Subclasses implement onResult and may override
 * onFailure, whose toast uses the resource named by failureMessage.
 */
package cn.milalia.biz;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

/**
 * 服务器接口的回调：回复在UI线程交给onResult；失败时显示setFailureMessage指定的提示
 * （默认srec_operation_failed）。setProgressDialog给出的对话框在回复到达时关闭。
 */
public abstract class ApiCallback implements Handler.Callback {
	protected Context context;
	private Dialog dialog;
	private String failureMessage = "srec_operation_failed";
	
	public ApiCallback(Context context) {
		this.context = context;
	}
	
	public void setProgressDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	/** @param resName 失败提示的字符串资源名 */
	public void setFailureMessage(String resName) {
		failureMessage = resName;
	}
	
	/** 请求成功，在UI线程执行 */
	public abstract void onResult(Object res);
	
	/** 请求失败，在UI线程执行 */
	public void onFailure(Throwable t) {
		int resId = R.getStringRes(context, failureMessage);
		if (resId > 0) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 由请求线程调用：把回复转到UI线程 */
	final void answer(Object res) {
		Message msg = new Message();
		// An arg1 of 1 marks success; fail leaves arg1 at 0, so handleMessage sends that message
		// to onFailure.
		msg.arg1 = 1;
		msg.obj = res;
		UIHandler.sendMessage(msg, this);
	}
	
	/** 由请求线程调用：把失败转到UI线程 */
	final void fail(Throwable t) {
		Message msg = new Message();
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (msg.arg1 == 1) {
			onResult(msg.obj);
		} else {
			onFailure((Throwable) msg.obj);
		}
		return false;
	}
	
}
