package cn.milalia.recorder;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.MilaLia;
import cn.milalia.biz.VideoInfo;

import com.mob.tools.utils.R;

import java.nio.ByteBuffer;

class GLShareHandler implements Handler.Callback {
	final GLRecorder glRecorder;

	GLShareHandler(GLRecorder glRecorder) {
		this.glRecorder = glRecorder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj must be a ByteBuffer for toBitmap. Text and custom attributes are saved
		// onto the latest video before sharing. With no video, only a notice is shown.
		VideoInfo video = VideoInfo.latest();
		if (video != null) {
			video.setText(glRecorder.text);
			video.setAttData(glRecorder.customAttrs);
			video.save();
			MilaLia.showShare(video, glRecorder.toBitmap((ByteBuffer) msg.obj));
		} else {
			int resId = R.getStringRes(glRecorder.getContext(), "srec_there_is_no_local_video");
			Toast.makeText(glRecorder.getContext(), resId, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

}
