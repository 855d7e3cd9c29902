// Stand-in for Cocos2d-x's Cocos2dxGLSurfaceView: a GLES 2 view driving a Cocos2dxRenderer and telling it the view's size.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private Cocos2dxRenderer mCocos2dxRenderer;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
	}

	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		mCocos2dxRenderer = renderer;
		setRenderer(renderer);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!isInEditMode()) {
			mCocos2dxRenderer.setScreenWidthAndHeight(w, h);
		}
	}
}
