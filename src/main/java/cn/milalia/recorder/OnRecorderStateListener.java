/*
 * Callback that receives the recorder and its new state.
 */
package cn.milalia.recorder;

/** 录制状态变化监听器 */
public interface OnRecorderStateListener {
	void onStateChange(Recorder recorder, int newState);
}
