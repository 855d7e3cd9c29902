package cn.milalia.recorder;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import cn.milalia.MilaLia;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.UIHandler;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer a SrecGLSurfaceView really drives. The app's renderer draws into a view-sized FBO,
 * which is copied to the screen and, while recording, into a frame-sized FBO that is read back
 * (RGB 565, rows bottom-up) and offered to the recorder.
 */
public abstract class FrameSource implements GLSurfaceView.Renderer, OnFrameCaptureListener {
	private GLSurfaceView.Renderer renderer;
	private GLRecorder recorder;
	private int width;
	private int height;
	private int frameWidth;
	private int frameHeight;
	private int frameFbo = -1;
	private int viewFbo = -1;
	private ByteBuffer pixelBuffer;
	private boolean captureRequested;
	private Handler.Callback captureCallback;

	public void setWrappedRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	public void setRecorder(GLRecorder recorder) {
		this.recorder = recorder;
		recorder.setCapturer(this);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void onFrameCapture(Handler.Callback callback) {
		captureCallback = callback;
		captureRequested = true;
	}

	/**
	 * The same rules as FboFrameRenderer: the view size fitted into 1920x1080 either way round,
	 * the width snapped to the nearest multiple of 32 (16 rounds down), the height rounded up to a
	 * multiple of 16.
	 */
	private void configureFrame() {
		int[] size = {Math.max(width, height), Math.min(width, height)};
		int[] max = {1920, 1080};
		if (size[0] > max[0] || size[1] > max[1]) {
			size = BitmapHelper.fixRect(size, max);
		}
		int w = width < height ? size[1] : size[0];
		int h = width < height ? size[0] : size[1];
		int mod = w % 32;
		w = mod > 16 ? w - mod + 32 : w - mod;
		if (h % 16 > 0) {
			h = h - h % 16 + 16;
		}
		frameWidth = w;
		frameHeight = h;
		// Two bytes per pixel. offerFrame may hand back a different buffer in its place.
		pixelBuffer = ByteBuffer.allocateDirect(w * h * 2);
		recorder.setFrameSize(w, h);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context holds none of the old FBOs, so they are rebuilt on the next frame.
		MilaLiaNative.deleteAllFbo();
		MilaLiaNative.reBindGraphicBuffer();
		frameFbo = -1;
		viewFbo = -1;
		renderer.onSurfaceCreated(gl, config);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setSize(width, height);
		// Only the view FBO follows the surface; the frame size is fixed once the encoder is set.
		if (viewFbo != -1) {
			MilaLiaNative.deleteFbo(viewFbo);
			viewFbo = -1;
		}
		renderer.onSurfaceChanged(gl, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!MilaLia.isAvailable()) {
			renderer.onDrawFrame(gl);
			return;
		}
		// Encoder and frame size are set once, on the first frame.
		if (pixelBuffer == null) {
			recorder.initEncoder();
			configureFrame();
		}
		if (frameFbo == -1) {
			frameFbo = MilaLiaNative.prepareFbo(frameWidth, frameHeight, 1, 1);
		}
		if (viewFbo == -1) {
			viewFbo = MilaLiaNative.prepareFbo(width, height, 1, 1);
		}
		// Until both FBOs exist the scene is drawn plainly, and preparation is retried.
		if (frameFbo == -1 || viewFbo == -1) {
			renderer.onDrawFrame(gl);
			return;
		}

		MilaLiaNative.bineFbo(viewFbo);
		renderer.onDrawFrame(gl);
		MilaLiaNative.unbineFbo(viewFbo, 0);
		// A pending screenshot replaces that frame's video capture, once per request.
		if (captureRequested) {
			captureRequested = false;
			ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
			MilaLiaNative.captureFrame(width, height, GLES20.GL_RGBA, MilaLia.writeLock, buffer);
			Message msg = new Message();
			msg.arg1 = width;
			msg.arg2 = height;
			msg.obj = buffer;
			UIHandler.sendMessage(msg, captureCallback);
		} else if (recorder.getState() == Recorder.STATE_STARTED
				&& recorder.isVideoRecorderAvailable()) {
			MilaLiaNative.unbineFbo(viewFbo, frameFbo);
			MilaLiaNative.captureFrameByfbo(frameFbo, MilaLia.writeLock, pixelBuffer);
			pixelBuffer = recorder.offerFrame(pixelBuffer);
		}
	}
}
