/*
 * Handler callback that shows a short toast from the string resource srec_app_installed, using
 * InstallManager's application context.
 */
package cn.milalia.biz;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mob.tools.utils.R;

/** 提示应用安装完成 */
class InstallSuccessCallback implements Handler.Callback {
	private final InstallManager manager;
	
	InstallSuccessCallback(InstallManager manager) {
		this.manager = manager;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		int resId = R.getStringRes(manager.appContext, "srec_app_installed");
		Toast.makeText(manager.appContext, resId, Toast.LENGTH_SHORT).show();
		// False lets the Handler run its own handleMessage too.
		return false;
	}
	
}
