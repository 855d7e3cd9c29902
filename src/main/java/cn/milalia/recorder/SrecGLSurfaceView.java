/*
 * Abstract GLSurfaceView that places a GLViewWrapper between the view and the app's renderer, so
 * frames reach its own GLRecorder. Subclasses only supply the appkey and call setRenderer as
 * usual, and view size changes are forwarded to the wrapper.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**SrecGLSurfaceView在GLSurfaceView基础上提供抓屏代理。<br>
 * 使用时请继承本类，并调用setRenderer()设置渲染器<br>
 * */
public abstract class SrecGLSurfaceView extends GLSurfaceView {
	private GLRecorder recorder;
	private FrameSource renderHelper;

	public SrecGLSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public SrecGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Set in the constructor, before setRenderer can run, as GLSurfaceView requires.
		setEGLContextClientVersion(2);
		// Called from the constructor before subclass fields exist, so getMilaLiaAppkey must not
		// depend on instance fields.
		recorder = new GLRecorder(context, this.getMilaLiaAppkey());
		renderHelper=new GLViewWrapper(this);
		// The wrapper is bound to this view's recorder.
		renderHelper.setRecorder(recorder);
	}
	/**
	 * 获取视频录制器
	 * 
	 */
	public final GLRecorder getRecorder() {
		return recorder;
	}

	protected abstract String getMilaLiaAppkey();

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!isInEditMode()) {
			// Skipped in the layout editor; otherwise the wrapper learns each new view size.
			renderHelper.setSize(w, h);
		}
		
	}

	/**
	 * 设置GLSurfaceView渲染器
	 * 
	 */
	@Override
	public final void setRenderer(GLSurfaceView.Renderer renderer) {
		// The app's renderer is stored inside the wrapper, and the wrapper is what GLSurfaceView
		// calls; the method is final, so subclasses cannot route around it.
		renderHelper.setWrappedRenderer(renderer);
		super.setRenderer(this.renderHelper);
	}
}
