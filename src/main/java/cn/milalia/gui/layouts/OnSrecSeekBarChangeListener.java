/*
 * Callbacks from SrecSeekBar. Start fires on touch down, progress fires on down and on every move,
 * and stop fires on up or cancel.
 */
package cn.milalia.gui.layouts;

/** SrecSeekBar的拖动监听器 */
public interface OnSrecSeekBarChangeListener {
	/** @param fromUser 是否由用户拖动引起 */
	public void onProgressChanged(SrecSeekBar seekBar, int progress, boolean fromUser);
	public void onStartTrackingTouch(SrecSeekBar seekBar);
	public void onStopTrackingTouch(SrecSeekBar seekBar);
}
