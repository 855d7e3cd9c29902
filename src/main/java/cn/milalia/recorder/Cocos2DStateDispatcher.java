/*
 * Forwards each recorder state change by posting a StateDispatchTask to the recorder's renderer.
 * The task carries this dispatcher's fixed callback id and the new state.
 */
package cn.milalia.recorder;

class Cocos2DStateDispatcher implements OnRecorderStateListener {
	final Cocos2DRecorder cocos2dRecorder;
	final int callback;

	Cocos2DStateDispatcher(Cocos2DRecorder cocos2dRecorder, int callback) {
		this.cocos2dRecorder = cocos2dRecorder;
		this.callback = callback;
	}

	@Override
	public void onStateChange(Recorder recorder, int newState) {
		cocos2dRecorder.renderer.postRunnable(new StateDispatchTask(this, newState));
	}

}
