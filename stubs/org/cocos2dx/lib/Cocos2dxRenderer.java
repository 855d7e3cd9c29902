// Stand-in for Cocos2d-x's Cocos2dxRenderer: the engine's renderer; its frame is the screen cleared in a colour that changes each frame.
package org.cocos2dx.lib;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
	private int mScreenWidth;
	private int mScreenHeight;
	private int mFrames;

	public void setScreenWidthAndHeight(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glViewport(0, 0, mScreenWidth, mScreenHeight);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		float f = mFrames++ % 50 / 50f;
		GLES20.glClearColor(f, 0, 1 - f, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
