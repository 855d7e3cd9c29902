package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.biz.VideoInfo;

import com.mob.tools.utils.R;

import java.nio.ByteBuffer;

class UnityShareCallback implements Handler.Callback {
	final UnityRecorder unityRecorder;

	UnityShareCallback(UnityRecorder unityRecorder) {
		this.unityRecorder = unityRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// arg1 = width, arg2 = height and the RGBA ByteBuffer in obj go to flipToBitmap. Text and
		// attribute data are saved onto the latest video. With no video, only a notice is shown.
		VideoInfo video = VideoInfo.latest();
		if (video != null) {
			video.setText(unityRecorder.text);
			video.setAttData(unityRecorder.attrData);
			video.save();
			MilaLia.showShare(video, unityRecorder.flipToBitmap(msg.arg1, msg.arg2, (ByteBuffer) msg.obj));
		} else {
			int resId = R.getStringRes(unityRecorder.getContext(), "srec_there_is_no_local_video");
			Toast.makeText(unityRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
		return false;
	}
}
