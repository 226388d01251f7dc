package com.teldatec.androidplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears ACTION_CLOSE_SYSTEM_DIALOGS and logs when its reason says the home key was pressed.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant comes first, so a missing reason extra, which reads as null, simply fails
		// the check. Any other reason is ignored.
		if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
			CldComm.debugLog("Home key pressed");
		}
	}
}
