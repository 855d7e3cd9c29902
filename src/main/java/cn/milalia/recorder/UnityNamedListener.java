package cn.milalia.recorder;

import com.unity3d.player.UnityPlayer;

class UnityNamedListener implements OnRecorderStateListener {
	final UnityRecorder unityRecorder;
	final String callbackObj;
	final String callbackMethod;

	UnityNamedListener(UnityRecorder unityRecorder, String callbackObj, String callbackMethod) {
		this.unityRecorder = unityRecorder;
		this.callbackObj = callbackObj;
		this.callbackMethod = callbackMethod;
	}

	@Override
	public void onStateChange(Recorder recorder, int newState) {
		// Unity receives the state as a decimal string, on the thread that changed it.
		UnityPlayer.UnitySendMessage(callbackObj, callbackMethod, String.valueOf(newState));
	}
}
