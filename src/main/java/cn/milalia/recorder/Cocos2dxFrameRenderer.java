package cn.milalia.recorder;

/**
 * The capturing renderer of a SrecCocos2dxGLSurfaceView; runnables go to that view's GL thread.
 */
class Cocos2dxFrameRenderer extends FboFrameRenderer {
	final SrecCocos2dxGLSurfaceView view;

	Cocos2dxFrameRenderer(SrecCocos2dxGLSurfaceView view) {
		this.view = view;
	}

	@Override
	public void postRunnable(Runnable r) {
		view.queueEvent(r);
	}
}
