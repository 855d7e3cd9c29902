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
		// Passes the state fixed at construction first, then the new one.
		owner.cocos2dRecorder.onStateChange(owner.state, state);
	}

}
