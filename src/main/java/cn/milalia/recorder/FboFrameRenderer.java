/*
 * Extends the Cocos2d-x renderer so that frames can be recorded while the MilaLia library is
 * available. Each frame is drawn into a view-sized FBO and then passed into a frame-sized FBO,
 * whose pixels go to the recorder. configureFrame derives the encoder frame size from the static
 * source size and scale set through setFrameSize and setScale. Both FBOs are created on the first
 * draw and rebuilt after a screen-size change. A pending onFrameCapture request takes the place of
 * recording for one frame.
 */
package cn.milalia.recorder;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxRenderer;

/* 对于视频尺寸比录制时录制的尺寸要小，所以在录制时需要根据这个动态的比例创建不同
 * 的fbo,第一个fbo用来绑定在后来传进来的录制尺寸，第二个fbo用来绑定在原始的画面尺寸,每次绘制的是绑定的第二个
 * 用来获得后面的纹理 */

public class FboFrameRenderer extends Cocos2dxRenderer implements OnFrameCaptureListener{
	private int viewWidth = 0; // 屏幕宽
	private int viewHeight = 0;
	private boolean captureRequested = false;// 是否要抓取一个没有合成视频和音频的画面（针对的view）
	private ByteBuffer pixelBuffer;
	private Handler.Callback captureCallback;
	private Cocos2DRecorder recorder;
	private float ratioX;
	private float ratioY;
	private int frameWidth;
	private int frameHeight;
	private static int sourceWidth;
	private static int sourceHeight;
	private static float scaleX = 0f;
	private static float scaleY = 0f;
	private int frameFbo = -1;
	private int viewFbo = -1;
	
	/**
	 * 根据设备状态设定适合的帧大小
	 */
	private void configureFrame() {
		// Orientation is turned to landscape so the 1920x1080 cap applies to the long side; the
		// swap is undone after fitting.
		int w = (int)(sourceWidth * scaleX);
		int h = (int)(sourceHeight * scaleY);
		boolean portrait = w < h;
		if (portrait) {
			int t = w;
			w = h;
			h = t;
		}
		
		int[] size = {w, h};
		int[] max = {1920, 1080};
		if (size[0] > max[0] || size[1] > max[1]) {
			size = BitmapHelper.fixRect(size, max);
		}
		w = size[0];
		h = size[1];
		
		if (portrait) {
			int t = w;
			w = h;
			h = t;
		}

		// Width is rounded to the nearest multiple of 32, with a remainder above 16 rounding up:
		// 1000 (remainder 8) becomes 992, and 1010 (remainder 18) becomes 1024.
		if (w % 32 > 0) {
			int mod = w % 32;
			if (mod > 16) {
				w = w - mod + 32;
			} else {
				w = w - mod;
			}
		}
		// Height always rounds up to a multiple of 16, so 721 becomes 736.
		if (h % 16 > 0) {
			h = h - h % 16 + 16;
		}
		
		// The ratios show how much of the aligned frame the scaled source covers; a scaled width
		// of 1000 aligned to 992 gives ratioX of about 1.008.
		ratioX = sourceWidth * scaleX / w;
		ratioY = sourceHeight * scaleY / h;
		frameWidth = w;
		frameHeight = h;
		// This buffer holds two bytes per pixel of the aligned frame, and it is replaced by
		// whatever offerFrame hands back.
		pixelBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 2);
		recorder.setFrameSize(frameWidth, frameHeight);
	}

	public void postRunnable(Runnable r) {
	}

	/**
	 * The static fields are written too, so the source size and scale are shared by all instances
	 * and read later by configureFrame.
	 */
	final void setScale(float rx, float ry) {
		ratioX = rx;
		ratioY = ry;
		scaleX = rx;
		scaleY = ry;
	}

	final void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
		sourceWidth = frameWidth;
		sourceHeight = frameHeight;
	}
	
	final void attachRecorder(Cocos2DRecorder recorder) {
		this.recorder = recorder;
		recorder.setRenderer(this);
	}
	
	/**
	 * 判断是否正在录制
	 */
	public boolean isRecording() {
		return recorder.getState() == Recorder.STATE_STARTED && 
				recorder.isVideoRecorderAvailable();
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		if (MilaLia.isAvailable()) {
			// The frame FBO is sized first because the view FBO's scale arguments depend on
			// frameWidth, frameHeight and the ratios that configureFrame sets.
			if (frameFbo == -1) {
				recorder.initEncoder();
				configureFrame();
				frameFbo = MilaLiaNative.prepareFbo(frameWidth, frameHeight, 1, 1);
			}
			if(viewFbo == -1) {
				viewFbo = MilaLiaNative.prepareFbo(viewWidth, viewHeight, 
						frameWidth*ratioX/viewWidth, frameHeight*ratioY/viewHeight);
			}
			if(frameFbo != -1 && viewFbo != -1) {
				// The scene is drawn with the view FBO bound, then unbineFbo is called with target
				// 0 and with the frame FBO before the pixels are read.
				MilaLiaNative.bineFbo(viewFbo);
				super.onDrawFrame(gl);
				MilaLiaNative.unbineFbo(viewFbo,0);			
				MilaLiaNative.unbineFbo(viewFbo,frameFbo);
				captureFrame();
			}else {
				super.onDrawFrame(gl);
			}
		}else {
			super.onDrawFrame(gl);
		}
	}

	public void onFrameCapture(Handler.Callback callback) {
		captureCallback = callback;
		captureRequested = true;
	}

	private void captureFrame() {
		if (captureRequested) {
			// The flag is cleared first so that one request yields one screenshot; on that frame
			// nothing is offered to the recorder.
			captureRequested = false;
			int w = R.getScreenWidth(recorder.getContext());
			int h = R.getScreenHeight(recorder.getContext());
			ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
			// The full screen is read as RGBA, four bytes per pixel, and its width and height
			// travel in arg1 and arg2 to the callback through the UI handler.
			GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
			Message msg = new Message();
			msg.arg1 = w;
			msg.arg2 = h;
			msg.obj = buffer;
			UIHandler.sendMessage(msg, captureCallback);
		} else if (isRecording()) {
			MilaLiaNative.captureFrameByfbo(frameFbo,MilaLia.writeLock,pixelBuffer);
			// The next capture writes into whichever buffer offerFrame returns.
			pixelBuffer = recorder.offerFrame(pixelBuffer);
		}
	}
	
	@Override
	public void setScreenWidthAndHeight(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// Once either FBO exists, all are dropped and both ids reset, so the next frame rebuilds
		// them at the new size.
		if(frameFbo != -1 || viewFbo != -1) {
			MilaLiaNative.deleteAllFbo();
			MilaLiaNative.reBindGraphicBuffer();
			frameFbo = -1;
			viewFbo = -1;
		}
		super.setScreenWidthAndHeight(viewWidth, viewHeight);	
	}
}
