/*
 * Reports the outcome of one share started by LocalVideoActivity.shareVideo. Each outcome shows a
 * toast, and failures are logged. On success the file id is taken from the URL after its last
 * slash, the share content is rebuilt from the stored URL, caption and thumbnail, and
 * BizHelper.logShare receives the id, the platform name, the app key and the content as a string.
 */
package cn.milalia.gui.activities;

import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.biz.AppKeyHolder;
import cn.milalia.biz.BizHelper;
import cn.milalia.recorder.Logger;

import com.mob.tools.utils.R;

import java.util.HashMap;

class ShareListenerImpl extends AppKeyHolder.ShareListener {
	final LocalVideoActivity page;
	final String url;
	/** the user's share text */
	final String text;
	/** the local thumbnail file that shareVideo saved */
	final String thumbnailPath;
	
	ShareListenerImpl(LocalVideoActivity page,
			String url, String text, String thumbnailPath) {
		this.page = page;
		this.url = url;
		this.text = text;
		this.thumbnailPath = thumbnailPath;
	}

    @Override
    public void onCancel(AppKeyHolder.ShareTarget shareTarget, int platform) {
    	int resId = R.getStringRes(page.activity, "srec_share_cancel");
    	Toast.makeText(page.activity, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(AppKeyHolder.ShareTarget shareTarget, int platform,
    		Throwable t) {
    	Logger.getInstance().warn(t);
    	int resId = R.getStringRes(page.activity, "srec_share_failed");
    	Toast.makeText(page.activity, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(AppKeyHolder.ShareTarget shareTarget, int platform,
    		HashMap<String, Object> res) {
    	int resId = R.getStringRes(page.activity, "srec_share_success");
    	Toast.makeText(page.activity, resId, Toast.LENGTH_SHORT).show();
    	
    	try {
	    	String fileId = null;
	    	// Example: a URL ending in /v/abc.mp4 gives fileId abc.mp4; an empty URL or one with
	    	// no slash leaves fileId null.
	    	int start = -1;
	    	if (!TextUtils.isEmpty(url)) {
	    		start = url.lastIndexOf('/');
	    	}
	    	if (start > -1) {
	    		// 提取地址中的文件名
	    		fileId = url.substring(start + 1);
	    	}
	    	String platformName = shareTarget.getPlatform().getName();
	    	AppKeyHolder.ShareContent content = new AppKeyHolder.ShareContent();
	    	// Type 6 is set only on this logged copy; shareVideo builds its content without a
	    	// type.
	    	content.setShareType(6);
	    	resId = R.getStringRes(page.activity, "srec_share_a_video_clip");
	    	content.setTitle(page.activity.getString(resId));
	    	content.setText(text + " " + url);
	    	content.setTitleUrl(url);
	    	content.setUrl(url);
	    	content.setSiteUrl(url);
	    	content.setImagePath(thumbnailPath);
			// Errors while logging, including the app key lookup, are caught and logged, so the
			// success toast already shown stands.
			BizHelper.logShare(fileId, platformName, 
					new AppKeyHolder(page.activity).getAppKey(shareTarget.getPlatformId()),
					content.toString(), null);
    	} catch (Throwable t) {
    		Logger.getInstance().warn(t);
    	}
    }
}
