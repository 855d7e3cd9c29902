/*
 * Handles a share request. The recorder's text and attribute data are saved onto the latest local
 * video, which is then shared with a bitmap built from the message's arg1, arg2 and ByteBuffer
 * obj. When no video exists, a short toast says so instead.
 */
package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.biz.VideoInfo;

import com.mob.tools.utils.R;

import java.nio.ByteBuffer;

class Cocos2DShareHandler implements Handler.Callback {
	final Cocos2DRecorder cocos2dRecorder;

	Cocos2DShareHandler(Cocos2DRecorder cocos2dRecorder) {
		this.cocos2dRecorder = cocos2dRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		VideoInfo video = VideoInfo.latest();
		if (video != null) {
			video.setText(cocos2dRecorder.text);
			video.setAttData(cocos2dRecorder.attrData);
			video.save();
			MilaLia.showShare(video, cocos2dRecorder.toBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj));
		} else {
			int resId = R.getStringRes(cocos2dRecorder.getContext(), "srec_there_is_no_local_video");
			Toast.makeText(cocos2dRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
