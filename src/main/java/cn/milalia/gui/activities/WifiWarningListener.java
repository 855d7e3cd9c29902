package cn.milalia.gui.activities;

import android.content.DialogInterface;

/** Answers the mobile-data dialog of the online player: yes plays, cancel only closes it. */
class WifiWarningListener implements DialogInterface.OnClickListener {
	final OnlineVideoActivity page;

	WifiWarningListener(OnlineVideoActivity page) {
		this.page = page;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			page.startPlayback();
		}
	}
}
