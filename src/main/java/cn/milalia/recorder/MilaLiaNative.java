/*
 * Static JNI declarations backed by the native library milalia, used for capturing OpenGL ES
 * frames; every method is native and the class holds no Java state.
 */
package cn.milalia.recorder;

import java.nio.Buffer;

/**
 * 抓取openGL es帧数据
 */

public class MilaLiaNative {

	static {
		// Runs once, on first use of the class; an UnsatisfiedLinkError here leaves the class
		// unusable for the rest of the process.
		System.loadLibrary("milalia");

	}

	public static native void bineFbo(int fbo);

	public static native void captureFrame(int w, int h,
			int format, boolean finish, Buffer buffer);

	public static native void captureFrameByfbo(int fbo, boolean finish,
			Buffer buffer);

	public static native void convertColor(Buffer src, Buffer dst,
			Buffer resultInfo);

	public static native void createColorConverter(int format, int width,
			int height, boolean flip);

	public static native void deleteAllFbo();

	public static native void deleteFbo(int fbo);

	public static native int getTextureByFbo(int fbo);
	public static native void initCapturer(int fbo, int deptbo,
			int albo, boolean disableMultipleGLContext);

	public static native int prepareFbo(int w, int h, float scaleX, float scaleY);
	public static native void reBindGraphicBuffer();
	
	public static native void setScreenFbo(int fbo);
	
	public static native void setScreenRbo(int rbo);
    public static native void stopCapturer();
	public static native void unbineFbo(int frame ,int render);

}
