/*
 * In-memory string settings keyed by name: the constructor publishes itself in mInst,
 * saveSingleCfgToIOS stores a value, and getGameConfig returns it or the caller's default. Values
 * do not survive a process restart, and both static calls need a constructed instance.
 */
package com.teldatec.androidplugin;

import android.app.Activity;

import java.util.Hashtable;

public class CldInit {

	static CldInit mInst;
	static Activity mActivity;
	
	// single config values saved by key
	Hashtable<String, String> mCfgTable = new Hashtable<String, String>();
	
	
	public CldInit(Activity activity)
	{
		mActivity = activity;
		mInst = this;
	}
	
	public static void saveSingleCfgToIOS(String key, String value) {
		mInst._addAppCfg(key, value);
	}
	public static String getGameConfig(String key, String defValue) {
		return mInst._getAppCfg(key, defValue);
	}
	void _addAppCfg(String key, String value) {
		mCfgTable.put(key, value);
	}
	String _getAppCfg(String key, String defValue) {
		if (mCfgTable.containsKey(key)) {
			return mCfgTable.get(key);
		}
		return defValue;
	}
	
	
}
