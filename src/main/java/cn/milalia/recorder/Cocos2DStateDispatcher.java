package cn.milalia.recorder;

class Cocos2DStateDispatcher implements OnRecorderStateListener {
	final Cocos2DRecorder cocos2dRecorder;
	final int state;

	Cocos2DStateDispatcher(Cocos2DRecorder cocos2dRecorder, int state) {
		this.cocos2dRecorder = cocos2dRecorder;
		this.state = state;
	}

	@Override
	public void onStateChange(Recorder st, int newState) {
		// Reposts every change through the renderer instead of handling it in place.
		cocos2dRecorder.renderer.postRunnable(new StateDispatchTask(this, newState));
	}

}
