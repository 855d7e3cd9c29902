/*
 * Wraps a SrecGLSurfaceView so it can be used as a FrameSource.
 */
package cn.milalia.recorder;

class GLViewWrapper extends FrameSource {
	final SrecGLSurfaceView view;

	GLViewWrapper(SrecGLSurfaceView view) {
		this.view = view;
	}
}
