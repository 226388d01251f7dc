package com.teldatec.androidplugin;

import android.app.Activity;

/**
 * Where the analytics SDK that the manifest's meta-data names would start. That SDK is not part of
 * the project, so setup only logs the key and channel it would start with.
 */
public class CLDSdkHelper {

	public static void setup(Activity activity) {
		// The key and channel come from the manifest's meta-data. StartTest checks for this exact
		// log line.
		CldComm.debugLog("Analytics setup, key: " + CldComm.getUMengKey() + ", channel: " + CldComm.getUMengChannel());
	}
}
