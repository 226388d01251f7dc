/*
 * Robolectric tests of InAppBilling's purchase path against UnpaidBillingService, the billing
 * service that startGame registers for the bind. Outcomes are read from what reached Unity, as
 * messages logged under the "Unity" tag, and from the latest toast. A purchase is driven either by
 * idling the main looper or by handing the activity a result directly.
 */
package com.teldatec.androidplugin;

import static com.teldatec.androidplugin.UnityHost.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

	/** What the plug-in sent to Unity's objects, as "object method message". */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * The purchase-screen switch is set statically on the service, so it is reset after each test
	 * to keep tests apart.
	 */
	@After
	public void closePurchaseScreen() {
		UnpaidBillingService.setShowPurchaseScreen(false);
	}

	@Test
	public void unpaidPurchaseReportsFailureToUnity() {
		startGame();
		InAppBilling.purchaseItem("coins_100");
		shadowOf(Looper.getMainLooper()).idle();

		// Unity hears the sku followed by "|1" for this failure, along with a retry toast.
		assertEquals(List.of("Main HandleIAPPaidResult coins_100|1"), unityMessages());
		assertEquals("Purchase not finished. Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyIsRefused() {
		UnpaidBillingService.setShowPurchaseScreen(true);
		MainActivity activity = startGame();
		InAppBilling.purchaseItem("gems");
		// With the purchase screen on, an intent sender was started for the buy intent, so a
		// purchase is pending.
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());

		// The signature was not made with the key the plug-in holds, so verification fails and
		// Unity hears the same failure as an unpaid purchase.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\",\"purchaseToken\":\"t1\",\"developerPayload\":\"\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vYm9keQ==");
		// 1001 must be the request code the purchase used, because results with any other code are
		// ignored.
		activity.onActivityResult(1001, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("Main HandleIAPPaidResult gems|1"), unityMessages());
		assertEquals("Purchase not finished. Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledPurchaseIsRefusedAndOtherResultsAreLeftAlone() {
		UnpaidBillingService.setShowPurchaseScreen(true);
		MainActivity activity = startGame();
		InAppBilling.purchaseItem("gems");

		// Request code 7 does not match the pending purchase, so nothing reaches Unity and the
		// purchase stays pending until the cancel with 1001 arrives.
		activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(), unityMessages());

		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("Main HandleIAPPaidResult gems|1"), unityMessages());
	}

	@Test
	public void purchaseBeforeSetupFinishesIsTurnedAway() {
		startGame();
		// A second setup starts just before the purchase. The purchase is refused with a toast
		// while setup is unfinished, and nothing reaches Unity.
		InAppBilling.startSetup();
		InAppBilling.purchaseItem("gems");

		assertEquals("Purchase failed, please try again later", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), unityMessages());
	}

	@Test
	public void withoutBillingServiceSetupFailsAndPurchaseIsTurnedAway() {
		// The activity starts without startGame, so no billing service is registered for the bind.
		// Setup fails and the helper is dropped.
		Robolectric.buildActivity(MainActivity.class).create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		CldComm.enableDebugMode(true);
		InAppBilling.purchaseItem("gems");

		assertEquals(null, InAppBilling.getIabHelper());
		assertEquals("In App Purchase start up failed. Please restart for a try.", ShadowToast.getTextOfLatestToast());
	}
}
