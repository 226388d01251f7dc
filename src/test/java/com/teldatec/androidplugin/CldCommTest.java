/*
 * Robolectric tests of CldComm's static helpers: toasts, alert and update dialogs, link, mail and
 * share intents, device and country facts, manifest values and the signature log. They also cover
 * InAppBilling's link helpers and CldInit's game config. Each test begins with startGame, so the
 * activity and MainActivity.sCldComm exist and the device has an ANDROID_ID. Started activities
 * are read back from the application's shadow, and toasts and dialogs from Robolectric's shadows.
 */
package com.teldatec.androidplugin;

import static com.teldatec.androidplugin.UnityHost.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CldCommTest {

	private Application app;

	/**
	 * Runs before each test, so every test starts with a freshly started game.
	 */
	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		startGame();
	}

	/**
	 * Returns and removes the next activity intent started through the application, or null when
	 * there is none.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * While debug mode is off, debugToast shows nothing, so the count stays at 1 from "Hi". Debug
	 * mode is switched off again at the end so it does not carry into later tests.
	 */
	@Test
	public void toastsShowAndDebugToastsOnlyInDebugMode() {
		CldComm.toast("Hi");
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());

		CldComm.debugToast("hidden");
		assertEquals(1, ShadowToast.shownToastCount());
		CldComm.enableDebugMode(true);
		CldComm.debugToast("shown");
		assertEquals("shown", ShadowToast.getTextOfLatestToast());
		CldComm.enableDebugMode(false);
	}

	@Test
	public void alertShowsTheMessage() {
		CldComm.alert("Hello");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage());
		// The alert has a single neutral button labelled OK.
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void appUpdateOpensTheLatestUrlOnUpdateNowAndLaterJustCloses() {
		// Two updates are requested; the positive button opens the second URL, so the latest
		// call's URL wins.
		CldComm.appUpdate("Version 2", "https://example.com/old");
		CldComm.appUpdate("Version 2", "https://example.com/app");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version Update", shadowOf(dialog).getTitle());

		// The negative button starts nothing. idle runs anything the click posted.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted());

		// The negative click dismissed the dialog, so it is shown again before the positive button
		// is clicked.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/app", view.getDataString());
	}

	@Test
	public void linksAndSharingStartTheirIntents() {
		CldComm.urlView("https://example.com/");
		assertEquals("https://example.com/", nextStarted().getDataString());

		// The mail intent arrives wrapped in a chooser as EXTRA_INTENT. true appends "VIP" to the
		// subject; false leaves a trailing space. The body carries the device token after "PlayID
		// : ".
		CldComm.mailTo("help@example.com", true);
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("From Word Panda Farm V1 VIP", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("PlayID : " + CldComm.getDeviceToken(), mail.getStringExtra(Intent.EXTRA_TEXT));
		CldComm.mailTo("help@example.com", false);
		mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("From Word Panda Farm V1 ", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The share text is the title and the URL joined by a newline.
		CldComm.share("Play", "https://example.com/app", "");
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Play\nhttps://example.com/app", share.getStringExtra(Intent.EXTRA_TEXT));

		// InAppBilling's helpers start their intents directly, without a chooser; mailTo takes a
		// whole mailto URI as its data.
		InAppBilling.urlView("https://example.com/");
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		InAppBilling.mailTo("mailto:help@example.com");
		Intent sendTo = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
		assertEquals("mailto:help@example.com", sendTo.getDataString());
	}

	@Test
	public void deviceTokenIsKeptInPreferences() throws Exception {
		// The device_id in the device info JSON equals the token and is saved under AppDeviceID.
		// Once that preference is set, the token is read from it.
		String info = MainActivity.sCldComm.getDeviceInfo();
		String deviceId = new JSONObject(info).getString("device_id");
		assertEquals(deviceId, CldComm.getDeviceToken());
		assertEquals(deviceId, CldComm.sharedPrefs().getString("AppDeviceID", null));

		CldComm.sharedPrefsEditor().putString("AppDeviceID", "kept").commit();
		assertEquals("kept", CldComm.getDeviceToken());
	}

	@Test
	public void imsiCodeIsTheFirstFiveDigitsOrZeroWithoutSim() {
		// With no subscriber id the code is 0; otherwise it is the first five digits, so
		// "310260000000000" gives 31026.
		assertEquals(0, CldComm.getIMSICode());
		shadowOf(telephony()).setSubscriberId("310260000000000");
		assertEquals(31026, CldComm.getIMSICode());
	}

	@Test
	public void countryComesFromTheSimBeforeTheLocale() {
		// With no SIM country the locale's US is used, giving number 1. A SIM country of "tw" is
		// upper-cased to TW, giving 18 and the channel suffix; an unlisted "zz" gives 0.
		assertEquals("US", CldComm.getCountryIso());
		assertEquals(1, CldComm.getCurCountryNo());
		shadowOf(telephony()).setSimCountryIso("tw");
		assertEquals("TW", CldComm.getCountryIso());
		assertEquals(18, CldComm.getCurCountryNo());
		assertEquals("googleplay_TW", CldComm.getUMengChannel1());
		shadowOf(telephony()).setSimCountryIso("zz");
		assertEquals(0, CldComm.getCurCountryNo());
	}

	@Test
	public void appFactsComeFromTheManifestAndChannelFile() {
		// Version and channel values come from the test manifest. A missing key reads as
		// "unknown".
		assertEquals("com.teldatec.androidplugin", CldComm.getPackName());
		assertEquals(1, CldComm.getAppVersionCode());
		assertEquals("1.0", CldComm.getAppVersionName());
		assertEquals("googleplay", CldComm.getUMengChannel());
		assertEquals("unknown", CldComm.getUMengKey());
		assertEquals("0000000000", MainActivity.sCldComm.getMMChannel());

		// a manifest with no meta-data at all
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		// With no meta-data at all, the channel falls back to "unknown" instead of failing.
		assertEquals("unknown", CldComm.getUMengChannel());
	}

	@Test
	public void printSignatureLogsTheCertificateSerialNumber() throws Exception {
		// Installs a package under that name signed with the test certificate. printSignature must
		// log that certificate's serial number.
		PackageInfo game = new PackageInfo();
		game.packageName = "com.teldatec.bubblebear";
		byte[] cert = Files.readAllBytes(Paths.get(getClass().getResource("/signing-cert.der").toURI()));
		game.signatures = new Signature[] {new Signature(cert)};
		shadowOf(app.getPackageManager()).installPackage(game);

		MainActivity.sCldComm.printSignature();
		assertTrue(ShadowLog.getLogsForTag(CldComm.sLogTag).stream()
				.anyMatch(item -> item.msg.equals("signNumber:15580382711774993216")));
	}

	@Test
	public void gameConfigReturnsTheSavedValueOrTheDefault() {
		// A saved value is read back; a key never saved returns the default that was passed in.
		CldInit.saveSingleCfgToIOS("level", "7");
		assertEquals("7", CldInit.getGameConfig("level", "1"));
		assertEquals("on", CldInit.getGameConfig("music", "on"));
	}
}
