/*
 * Handles a share request. The recorder's text and attribute data are saved onto the latest local
 * video, which is then shared together with the Bitmap in the message's obj. When no video exists,
 * a short toast says so instead.
 */
package cn.milalia.recorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.biz.VideoInfo;

import com.mob.tools.utils.R;

class ViewShareHandler implements Handler.Callback {
	final ViewRecorder viewRecorder;

	ViewShareHandler(ViewRecorder viewRecorder) {
		this.viewRecorder = viewRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		VideoInfo video = VideoInfo.latest();
		if (video != null) {
			video.setText(viewRecorder.text);
			video.setAttData(viewRecorder.attrData);
			video.save();
			MilaLia.showShare(video, (Bitmap) msg.obj);
		} else {
			int resId = R.getStringRes(viewRecorder.getContext(), "srec_there_is_no_local_video");
			Toast.makeText(viewRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
