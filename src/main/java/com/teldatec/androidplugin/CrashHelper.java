/*
 * Persists crash bookkeeping in the shared preferences behind CldComm. RobustCrashFlag marks a run
 * in progress, and RobustCrashStartDate holds the epoch second at which crash state began, where 0
 * means not in crash state. Each report method sends a string to the Unity object Main, method
 * UmengDebugEvent, ten seconds after the call.
 */
package com.teldatec.androidplugin;

import android.os.Handler;

import com.unity3d.player.UnityPlayer;

class CrashHelper {
	
	
	public static void reportStartCrash() {
		String reportData = "CrashInStart";
		Handler h = new Handler();
        // The 10000 ms delay runs on the calling thread's Looper; the Handler constructor throws
        // if that thread has none.
        h.postDelayed(new Runnable(){
            public void run(){
        		UnityPlayer.UnitySendMessage("Main", "UmengDebugEvent", reportData);
            }
        }, 10000);
	}
	
	public static void reportInnerCrash() {
		String reportData = "CrashInStartAgain";
		Handler h = new Handler();
        h.postDelayed(new Runnable(){
            public void run(){
        		UnityPlayer.UnitySendMessage("Main", "UmengDebugEvent", reportData);
            }
        }, 10000);
	}
	

	public static void markCrashFlag() {
		CldComm.sharedPrefsEditor().putBoolean("RobustCrashFlag", true).commit();
	}
	
	
	public static boolean checkCrashFlag() {
		return CldComm.sharedPrefs().getBoolean("RobustCrashFlag", false);
	}
	
	public static void removeCrashFlag() {
		CldComm.sharedPrefsEditor().putBoolean("RobustCrashFlag", false).commit();
	}
	
	public static boolean isInCrashState() {
		long date = CldComm.sharedPrefs().getLong("RobustCrashStartDate", 0);
		return (date != 0);
	}
	
	public static void enterCrashState() {
		long date = System.currentTimeMillis() / 1000;
		CldComm.sharedPrefsEditor().putLong("RobustCrashStartDate", date).commit();
	}
	
	public static void exitCrashState() {
		CldComm.sharedPrefsEditor().putLong("RobustCrashStartDate", 0).commit();
	}
	
	// 既处于crash状态多少天。
	public static int daysCrashState() {
		long crashStartDate = CldComm.sharedPrefs().getLong("RobustCrashStartDate", 0);
        // Days are counted by dividing seconds by 86400, so a start of 100000 is day 1 and a
        // current 300000 is day 3, giving 2. A start date in the future returns 1000, which passes
        // any threshold.
        long startDay = crashStartDate / (60*60*24);
        long today = (System.currentTimeMillis()/1000) / (60*60*24);
        if (startDay <= today)
        	return (int)(today - startDay);
        else
        	return 1000;
	}
	
	
}
