package cn.milalia.gui.components.port;

/** 播放进度的监听器 */
public interface OnProgressChangeListener {
	/** @param progress 当前播放位置（毫秒） */
	public void onProgressChange(int progress);
}
