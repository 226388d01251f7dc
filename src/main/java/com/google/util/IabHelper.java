/*
 * Wraps the Play Store billing service's AIDL interface for in-app items. startSetup binds the
 * service and reports whether billing is supported; launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync then call that service. Each of those three first claims the single async slot with
 * flagStartAsync and frees it with flagEndAsync before its listener runs, so only one operation
 * can be under way at a time. A purchase comes back through handleActivityResult, which the host
 * activity must pass its activity results to. Purchase data is accepted only when verifyPurchase
 * checks its RSA signature against the Base64 public key given to the constructor.
 */
package com.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (version 3). Each asynchronous result reaches
 * its listener through the main looper.
 */
public class IabHelper 
{
    /**
     * Response codes returned by the service itself; IabResult treats only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes the helper makes up for its own failures. All are negative, so none equals
     * BILLING_RESPONSE_RESULT_OK and isSuccess is false for each.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed as the item type to isBillingSupported, getBuyIntent and getPurchases, and given to
     * every Purchase built here, so only in-app items are handled.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The billing API version passed first to every service call in this class.
     */
    static final int API_VERSION = 3;
    static final String TAG = "IabHelper";

    Context mContext;
    String mSignatureBase64;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    /**
     * Kept so dispose can unbind; it is set back to null when bindService fails, so there is
     * nothing to unbind.
     */
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so every posted callback and posted query runs on the UI thread,
     * whichever thread made the call.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The async guard: true from flagStartAsync until flagEndAsync. mAsyncOperation names the
     * running operation for exception messages.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    /**
     * Set only when a buy intent has actually been started. A non-null mPurchaseListener marks a
     * purchase that is waiting for handleActivityResult.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener 
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener 
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener 
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener 
    {
        /**
         * Its arguments come in the opposite order from the purchase listener: the purchase first,
         * then the result.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation starts while another one is still under way. */
    public static class IabAsyncInProgressException extends Exception 
    {
        public IabAsyncInProgressException(String message) 
        {
            super(message);
        }
    }

    /**
     * Keeps the application context rather than the caller's, so the binding belongs to the
     * application rather than to one activity.
     */
    public IabHelper(Context ctx, String base64PublicKey) 
    {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the billing service; the listener hears whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) 
    {
        // One result object shared by both failure paths: a null binder and a failed bind.
        final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device.");
        mServiceConn = new ServiceConnection() 
        {
            public void onServiceConnected(ComponentName name, IBinder service) 
            {
                // asInterface can return null, which is treated like a failed bind.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) 
                {
                    listener.onIabSetupFinished(unavailable);
                    return;
                }
                try 
                {
                    // The service's code is passed on unchanged. For example, 3 becomes
                    // IabResult(3, "Error checking for billing v3 support."), which isFailure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support."));
                } 
                catch (RemoteException e) 
                {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            public void onServiceDisconnected(ComponentName name) 
            {
                // Only the service is dropped. mServiceConn stays so dispose can still unbind, and
                // no listener is called.
                mService = null;
            }
        };

        // setPackage makes the intent explicit, which bindService requires for service intents on
        // Android 5.0 and later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When the bind fails, the failure is posted rather than called directly. The listener
        // therefore always runs after startSetup returns, just as it does when the connection
        // succeeds.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) 
        {
            mServiceConn = null;
            mHandler.post(new Runnable() 
            {
                public void run() 
                {
                    listener.onIabSetupFinished(unavailable);
                }
            });
        }
    }

    /**
     * Refuses to dispose while the async flag is set. A pending purchase keeps that flag set, so
     * dispose throws until its result arrives or flagEndAsync is called.
     */
    public void dispose() throws IabAsyncInProgressException 
    {
        if (mAsyncInProgress) 
        {
            throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
        }
        if (mServiceConn != null) 
        {
            // Unbinds only when the bind succeeded. Clearing mPurchaseListener makes any later
            // handleActivityResult return false.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Asks the service for a buy intent and starts it; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException 
    {
        // Throws before any service call if another operation is under way. On success the flag
        // stays set until handleActivityResult frees it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try 
        {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle with no RESPONSE_CODE counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) 
            {
                result = new IabResult(response, "Unable to buy item");
            } 
            else 
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the intent is started so handleActivityResult can match the
                // returning result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The activity receives requestCode back in onActivityResult. It passes an empty
                // fill-in intent and no flag changes.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } 
        catch (SendIntentException e) 
        {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } 
        catch (RemoteException e) 
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On every failure path the listener is cleared and the flag is freed before the callback,
        // so the listener may start another operation at once.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Hands the buy intent's result to the purchase listener; false when it is not the result of a
     * purchase flow under way. Only a purchase whose signature verifies succeeds.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Results with a different request code, or arriving when no purchase is pending, are left
        // to the caller and do not touch the async flag.
        if (requestCode != mRequestCode || mPurchaseListener == null) 
        {
            return false;
        }
        // The listener is taken and cleared first, so a second result with the same code returns
        // false. The flag is freed before the listener runs.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked first, so RESULT_CANCELED with null data still yields
        // IABHELPER_USER_CANCELLED.
        if (resultCode == Activity.RESULT_CANCELED) 
        {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } 
        else if (data == null || resultCode != Activity.RESULT_OK
                || getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) 
        {
            // Reached for null data, for any result code other than OK or CANCELED, or for a
            // non-zero RESPONSE_CODE extra; a missing extra reads as OK.
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item.");
        } 
        else 
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // The signature is checked before any parsing. A missing data or signature extra
            // throws inside verifyPurchase and so counts as a failed check.
            if (!verifyPurchase(purchaseData, dataSignature)) 
            {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } 
            else 
            {
                try 
                {
                    // Throws JSONException only when the signed data is not a JSON object.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } 
                catch (JSONException e) 
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // On this path the listener is called exactly once, with a purchase only on success.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Lists the owned in-app items whose signatures verify. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException 
    {
        // The flag is set at call time, so a second call throws at once, even though the query
        // itself runs later on the main looper.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() 
        {
            public void run() 
            {
                // The listener always receives this inventory. After a JSONException it holds
                // whatever was added before the bad item.
                Inventory inv = new Inventory();
                IabResult result;
                try 
                {
                    result = queryPurchases(inv);
                } 
                catch (RemoteException e) 
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } 
                catch (JSONException e) 
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The flag is freed before the listener runs, so the listener can start the next
                // operation.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException 
    {
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) 
        {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        // The two lists are parallel: the signature at index i signs the data at index i.
        ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < purchaseDataList.size(); ++i) 
        {
            // Items that fail the check are logged and skipped, and the result stays OK. For
            // example, three items with one bad signature give an inventory of two and a success.
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) 
            {
                // Inventory is keyed by sku, so a later item with the same sku replaces the
                // earlier one.
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
            } 
            else 
            {
                Log.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseDataList.get(i));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Consumes the purchase through the service by its token. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException 
    {
        flagStartAsync("consume");
        mHandler.post(new Runnable() 
        {
            public void run() 
            {
                IabResult result;
                try 
                {
                    // The token comes from the purchase JSON's purchaseToken; the service's
                    // response code is passed on unchanged.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } 
                catch (RemoteException e) 
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + purchase);
                }
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** True when the data was signed by the key that pairs with the public key given at construction. */
    boolean verifyPurchase(String signedData, String signature) 
    {
        try 
        {
            // The public key is decoded again on every call. It must be a Base64 X.509
            // SubjectPublicKeyInfo encoding of an RSA key.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } 
        catch (Exception e) 
        {
            // Any exception here, such as bad Base64, a bad key or null input, counts as not
            // verified, so callers only ever see a boolean.
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    int getResponseCode(Bundle b) 
    {
        // A null bundle or an absent key gives OK. For example, RESPONSE_CODE 7 gives 7, and no
        // key gives 0.
        Object o = (b == null) ? null : b.get("RESPONSE_CODE");
        return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /**
     * The check and the set run on the calling thread; the name is kept for the next caller's
     * error message.
     */
    void flagStartAsync(String operation) throws IabAsyncInProgressException 
    {
        if (mAsyncInProgress) 
        {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Public so a caller can free the slot, for example after a purchase whose result will never
     * arrive.
     */
    public void flagEndAsync() 
    {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
