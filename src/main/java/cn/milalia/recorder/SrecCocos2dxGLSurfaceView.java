/*
 * Cocos2d-x GL view that ignores the renderer it is given and installs a Cocos2dxFrameRenderer
 * bound to the Cocos2DRecorder singleton.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.util.AttributeSet;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * 使用抓帧渲染器替换原渲染器的Cocos2dxGLSurfaceView
 */
public class SrecCocos2dxGLSurfaceView extends Cocos2dxGLSurfaceView {
	public SrecCocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public SrecCocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		FboFrameRenderer fcr = new Cocos2dxFrameRenderer(this);
		super.setCocos2dxRenderer(fcr);
		// getInstance(null) keeps the appkey of the first call; if no instance exists yet, one is
		// created here with a null appkey.
		Cocos2DRecorder r = Cocos2DRecorder.getInstance(null);
		fcr.attachRecorder(r);
	}
}
