package cn.milalia.recorder;

class StateDispatchTask implements Runnable {
	final Cocos2DStateDispatcher owner;
	final int state;

	StateDispatchTask(Cocos2DStateDispatcher owner, int state) {
		this.owner = owner;
		this.state = state;
	}

	@Override
	public void run() {
		// Passes the game's callback, fixed at construction, then the new state.
		owner.cocos2dRecorder.onStateChange(owner.callback, state);
	}

}
