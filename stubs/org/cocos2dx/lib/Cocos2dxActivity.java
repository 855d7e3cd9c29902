// Stand-in for Cocos2d-x's Cocos2dxActivity: the game's activity; it loads the game's native library (libcocos2dgame) and shows the engine's GL view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;
	protected Cocos2dxGLSurfaceView mGLSurfaceView;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		System.loadLibrary("cocos2dgame");
		mGLSurfaceView = onCreateView();
		mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
		setContentView(mGLSurfaceView);
	}

	/** The engine's GL view; a game may give its own. */
	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
