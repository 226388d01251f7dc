/*
 * Decides once, at construction, whether isStartNormal reports a normal or a mini start, using the
 * crash flag and crash start date that CrashHelper keeps in preferences. A flag still set at
 * startup means the previous run ended before clearing it. The first such start enters crash
 * state, and a repeat reports again. Crash state ends only on a start without the flag after
 * CRASH_STATE_LAST_DAYS whole days.
 */
package com.teldatec.androidplugin;

import android.app.Activity;
import android.os.Handler;

public class CldRobustHelper {
	
	public Activity mActivity = null;
	public static boolean m_isNormalState;
	
	public int CRASH_STATE_LAST_DAYS = 1; 
	public int AUTO_REMOVE_CRASH_FLAG_SECS = 30; 
	
	public static CldRobustHelper sCldRobustHelper;
	
	public CldRobustHelper(Activity activity)
	{
		mActivity = activity;
		sCldRobustHelper = this;
		// Requires a CldComm to exist already, because every preference read goes through
		// CldComm.sharedPrefs.
		initHelper();
	}
	
	public void initHelper() {
		// 显示crash bit flag.
		boolean crashFlag = CldComm.sharedPrefs().getBoolean("RobustCrashFlag", false);
		long crashStartDate = CldComm.sharedPrefs().getLong("RobustCrashStartDate", 0);
				
		CldComm.debugLog("RobustCrashFlag: " + crashFlag
				+ "\n" + "RobustCrashStartDate: " + crashStartDate
				);

		m_isNormalState = false;
		// check crash status.
		if (CrashHelper.isInCrashState()) {
			CldComm.debugLog("----  11111");
			// 检查 crash bit flag.
			if ( CrashHelper.checkCrashFlag() ) {
				CrashHelper.reportInnerCrash();
				m_isNormalState = false;
			} else {
				int days = CrashHelper.daysCrashState();
				CldComm.debugLog("--- days: " + days);
				// Crash state entered on day 100 and checked on day 101 gives 1, which ends it
				// under the default of 1.
				if (days >= CRASH_STATE_LAST_DAYS) {
					CrashHelper.exitCrashState();
					m_isNormalState = true;
				} else {
					m_isNormalState = false;
				}
			}
		} else {
			CldComm.debugLog("----  2222");
			// 检查 crash bit flag.
			if ( CrashHelper.checkCrashFlag() ) {
				CrashHelper.enterCrashState();
				CrashHelper.reportStartCrash();
				m_isNormalState = false;
			} else {
				m_isNormalState = true;
			}
		}
		CldComm.debugLog("---- check crash status: " + (m_isNormalState ? "Normal Start" : "Mini Start"));
	}
	
	public static boolean isStartNormal() {
		return m_isNormalState;
	}
	
	public void makeCrashFlag() {
		CrashHelper.markCrashFlag();
	}
	
	
	public void removeCrashFlag() {
		CrashHelper.removeCrashFlag();
	}
	
	
	/**
	 * A crash within AUTO_REMOVE_CRASH_FLAG_SECS (30 by default) leaves the flag set for the next
	 * start; the removal is posted on the calling thread's Looper.
	 */
	public void makeAutoRemoveCrashFlag() {
		CldComm.debugLog("Mark Crash Flag");
		CrashHelper.markCrashFlag();
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
		    public void run(){
		    	CrashHelper.removeCrashFlag();
		    	CldComm.debugLog("Remove Crash Flag");
		    }
		}, AUTO_REMOVE_CRASH_FLAG_SECS * 1000);
	}
	
	
	
}
