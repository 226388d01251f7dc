/*
 * Tests MainActivity's start-up and lifecycle. Creating the activity logs the analytics setup. The
 * home-key receiver logs only between resume and pause. Added views end up inside the UnityPlayer.
 * A crash flag is set at each start and removed 30 seconds later. A start that finds the flag
 * still set is not normal and reports to Unity. Crash state ends only when a day has passed and no
 * flag is left.
 */
package com.teldatec.androidplugin;

import static com.teldatec.androidplugin.UnityHost.startGame;
import static com.teldatec.androidplugin.InAppBillingTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * True when any line under CldComm's log tag reports the home key.
	 */
	private static boolean loggedHomeKey() {
		return ShadowLog.getLogsForTag(CldComm.sLogTag).stream().anyMatch(item -> item.msg.equals("Home key pressed"));
	}

	private static void pressHomeKey() {
		// Sends the system-dialog broadcast with reason "homekey", then idles so a registered
		// receiver gets it.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startMakesThePartsAndWatchesTheHomeKeyWhileResumed() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
		assertTrue(ShadowLog.getLogsForTag(CldComm.sLogTag).stream()
				.anyMatch(item -> item.msg.equals("Analytics setup, key: unknown, channel: googleplay")));

		pressHomeKey();
		// Nothing is logged before resume, and nothing after pause: the receiver listens only
		// while the activity is resumed. The log is cleared first so the earlier line does not
		// count.
		assertFalse(loggedHomeKey());
		controller.resume();
		pressHomeKey();
		assertTrue(loggedHomeKey());

		ShadowLog.clear();
		controller.pause();
		pressHomeKey();
		assertFalse(loggedHomeKey());

		View view = new View(controller.get());
		controller.get().addView(view, new ViewGroup.LayoutParams(10, 10));
		// addView places the new view inside the UnityPlayer, not directly in the activity's own
		// layout.
		assertTrue(view.getParent() instanceof UnityPlayer);
	}

	@Test
	public void crashFlagIsRemovedThirtySecondsAfterStart() {
		startGame();
		assertTrue(CldRobustHelper.isStartNormal());
		assertTrue(CrashHelper.checkCrashFlag());

		// The flag is still set at 29 seconds and gone at exactly 30.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertTrue(CrashHelper.checkCrashFlag());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(CrashHelper.checkCrashFlag());
	}

	@Test
	public void startsThatFindTheFlagAreMiniStartsAndReportToUnity() {
		startGame();
		// the process dies before the flag is removed
		startGame();
		// The second start finds the first start's flag still set, because no time passed. Within
		// 10 seconds Unity gets CrashInStart; a third start adds CrashInStartAgain.
		assertFalse(CldRobustHelper.isStartNormal());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(List.of("Main UmengDebugEvent CrashInStart"), unityMessages());

		startGame();
		assertFalse(CldRobustHelper.isStartNormal());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(List.of("Main UmengDebugEvent CrashInStart", "Main UmengDebugEvent CrashInStartAgain"), unityMessages());
	}

	@Test
	public void crashStateEndsOnlyADayLaterWithNoNewFlag() {
		startGame();
		// Backdates the crash start date by one day, in seconds, to match the stored format.
		long yesterday = System.currentTimeMillis() / 1000 - 24 * 60 * 60;
		CldComm.sharedPrefsEditor().putLong("RobustCrashStartDate", yesterday).commit();

		CldRobustHelper.sCldRobustHelper.initHelper();
		// A day has passed, but this start's flag is still set, so the start is not normal. Once
		// the flag is removed, the next initHelper ends crash state.
		assertFalse("the flag of this start is still set", CldRobustHelper.isStartNormal());

		CldRobustHelper.sCldRobustHelper.removeCrashFlag();
		CldRobustHelper.sCldRobustHelper.initHelper();
		assertTrue(CldRobustHelper.isStartNormal());
		assertFalse(CrashHelper.isInCrashState());

		CrashHelper.enterCrashState();
		CldRobustHelper.sCldRobustHelper.initHelper();
		// Re-entering crash state on the same day keeps initHelper from calling the start normal.
		assertFalse("the same day stays in crash state", CldRobustHelper.isStartNormal());

		CldRobustHelper.sCldRobustHelper.makeCrashFlag();
		assertTrue(CrashHelper.checkCrashFlag());
	}
}
