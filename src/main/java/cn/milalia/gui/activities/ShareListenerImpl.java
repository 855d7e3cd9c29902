package cn.milalia.gui.activities;

import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.biz.AppKeyHolder;
import cn.milalia.biz.BizHelper;
import cn.milalia.recorder.Logger;

import com.mob.tools.utils.R;

import java.util.HashMap;

class ShareListenerImpl extends AppKeyHolder.ShareListener {
	final LocalVideoActivity outer;
	final String url;
	/**
	 * title holds the user's share text, and thumbnailUrl holds the local thumbnail path from
	 * shareVideo.
	 */
	final String title;
	final String thumbnailUrl;
	
	ShareListenerImpl(LocalVideoActivity outer,
			String url, String title, String thumbnailUrl) {
		this.outer = outer;
		this.url = url;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
	}

    @Override
    public void onCancel(AppKeyHolder.ShareTarget shareTarget, int platform) {
    	int resId = R.getStringRes(outer.activity, "srec_share_cancel");
    	Toast.makeText(outer.activity, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(AppKeyHolder.ShareTarget shareTarget, int platform,
    		Throwable t) {
    	Logger.getInstance().warn(t);
    	int resId = R.getStringRes(outer.activity, "srec_share_failed");
    	Toast.makeText(outer.activity, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(AppKeyHolder.ShareTarget shareTarget, int platform,
    		HashMap<String, Object> res) {
    	int resId = R.getStringRes(outer.activity, "srec_share_success");
    	Toast.makeText(outer.activity, resId, Toast.LENGTH_SHORT).show();
    	
    	try {
	    	String fileId = null;
	    	int start = -1;
	    	// fileId is the text after the last '/', e.g. ".../abc123" gives "abc123". It stays
	    	// null when url is empty or has no '/', and is "" when url ends in '/'.
	    	if (!TextUtils.isEmpty(url)) {
	    		start = url.lastIndexOf('/');
	    	}
	    	if (start > -1) {
	    		// 提取地址中的文件名
	    		fileId = url.substring(start + 1);
	    	}
	    	String platformName = shareTarget.getPlatform().getName();
	    	AppKeyHolder.ShareContent content = new AppKeyHolder.ShareContent();
	    	// The same content as the share itself is rebuilt with share type 6 for the log.
	    	content.setShareType(6);
	    	resId = R.getStringRes(outer.activity, "srec_share_a_video_clip");
	    	content.setTitle(outer.activity.getString(resId));
	    	content.setText(title + " " + url);
	    	content.setTitleUrl(url);
	    	content.setUrl(url);
	    	content.setSiteUrl(url);
	    	content.setImagePath(thumbnailUrl);
			// A logging failure is only logged; the success toast has already been shown.
			BizHelper.logShare(fileId, platformName, 
					new AppKeyHolder(outer.activity).getAppKey(shareTarget.getPlatformId()),
					content.toString(), null);
    	} catch (Throwable t) {
    		Logger.getInstance().warn(t);
    	}
    }
}
