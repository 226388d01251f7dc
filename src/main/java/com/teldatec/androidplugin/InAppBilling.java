package com.teldatec.androidplugin;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.util.IabHelper;
import com.google.util.IabResult;
import com.google.util.Inventory;
import com.google.util.Purchase;
import com.unity3d.player.UnityPlayer;

/**
 * Unity-facing billing bridge. All state is static, so the most recent constructor call sets the
 * activity that every later call uses.
 */
public class InAppBilling
{
	public static boolean sIsLastIAPAdsAndOK;
	public static String sCurSku;
	private static IabHelper mHelper;
	private static boolean mIsIabReady;
	private static Activity sActivity;
	private static InAppBilling sInAppBilling;

	public final static int IABPaySuccess = 0;
	public final static int IABPayFailed = 1;
	public final static int IABPayCancel = 2;

	public final static boolean sIsIABTest = false;
	public static String sLogTag = "InAppBilling";
	
	
	static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhdthvszh7bcTd3qMP1FAXcgaD2q+FAwnZcDZ/h6OU/MfDfw4g7GzdEuHUgmJxpwz5f+OlFVTMW5YfFq8yJ36dKW5264+rmdYRY95bFRISHYyJMUcR4PpU/oaJDzR5xP65XyX68+bGJ62EQ5s+epGPvFQYtH2v15i/p2kVEHoHPEsCkSOx7BOCJlWopO6lqj5IT0aWwm9C9tnAfC/aRH3gwoM7RPA/po/2QDMtcJPz8rJbnHohsP7p7Qsu/aja2u8rBj1/f8DCc2c1/SXlKuT0PbXLTjl46RSY9mrhSpDScxvf+FUdbBbkH+DER8Dq/N45yZ0AHf3VeZSFLtZBpFLHQIDAQAB";

	public InAppBilling(Activity activity)
	{
		sInAppBilling = this;
		sActivity = activity;
	}
	
	public static InAppBilling getInAppBilling()
	{
		return sInAppBilling;
	}
	
	public static IabHelper getIabHelper()
	{
		return mHelper;
	}
	
	/** Reads the developer payload of a purchase; every purchase is accepted. */
	private static boolean verifyDeveloperPayload(Purchase p)
	{
		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */
		p.getDeveloperPayload();

		return true;
	}
	
	/**
	 * Returns false if setup never ran or the helper was disposed, leaving the caller to handle
	 * the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper == null)
		{
			return false;
		}

		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public static boolean getIsLastIAPAdsAndOK()
	{
		return sIsLastIAPAdsAndOK;
	}
	
	/**
	 * Sends "sku|code" to the Unity object "Main". For example, sku "coins" with IABPayFailed
	 * sends "coins|1". Every result also clears sIsLastIAPAdsAndOK.
	 */
	public static void handlePayResult(int iapResult,String sku,int response)
	{
		sIsLastIAPAdsAndOK = false;
		
		UnityPlayer.UnitySendMessage("Main","HandleIAPPaidResult",sku + "|" + iapResult);
	}
	
	
	// Listener that's called when we finish querying the items and subscriptions we own
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
	   	public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	   	{
	   		if (mHelper == null)
	   		{
	   			return;
	   		}

            if (result.isFailure()) 
            {
                Log.e(sLogTag,"Failed to query inventory: " + result);
                return;
            }

           	// Every owned purchase is consumed here, so an item bought earlier but never consumed
           	// is reported to Unity as a success after the next setup.
           	List<Purchase> purchases = inventory.getAllPurchases();
           	
           	int purchaseCount = purchases.size();
           	
           	for (int i=0;i<purchaseCount;i++)
           	{
        	    Purchase purchase = purchases.get(i);
        	    
        	    if (!verifyDeveloperPayload(purchase))
        	    	continue;

    			try
    			{
    				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    			}
    			catch (IabHelper.IabAsyncInProgressException e)
    			{
    				// A failed consume is only printed. The purchase stays owned and shows up
    				// again in the next inventory query.
    				e.printStackTrace();
    			}	
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}	
           	}
           	
           	Log.d(sLogTag, "Initial inventory query finished; enabling main UI.");
	    }
	};
	
	// Called when consumption is complete
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
	    public void onConsumeFinished(Purchase purchase, IabResult result) 
	    {
	        // if we were disposed of in the meantime, quit.
	    	if (mHelper == null)
	    	{
	    		return;
	    	}

            if (result.isSuccess()) 
            {
        	   // A success reports the sku carried by the purchase itself.
        	   handlePayResult(IABPaySuccess,purchase.getSku(),IabHelper.BILLING_RESPONSE_RESULT_OK);

            } 
            else 
            {
                CldComm.debugToast("Error consume: " + result);
                // Failure reports sCurSku, the last item passed to purchaseItem. For consumes
                // started by the inventory query, this may be null or a different item.
                handlePayResult(IABPayFailed,sCurSku,result.getResponse());
                
                Log.e(sLogTag, "consume error");
            }
	    }
	};

    // Called when the billing setup has finished
	  private static IabHelper.OnIabSetupFinishedListener mGotSetupListener = new IabHelper.OnIabSetupFinishedListener()
	  {
	        public void onIabSetupFinished(IabResult result) 
	        {
	            if (!result.isSuccess())
	            {
	            	// Clears mHelper, so purchaseItem shows the start-up failure message until
	            	// startSetup runs again.
	            	dispose();
	            	CldComm.debugToast("Problem setting up in-app billing: " + result);
	            	Log.e(sLogTag, "Problem setting up in-app billing: " + result);
	                return;
	            }
	            
	            // purchaseItem refuses while this is false. Only startSetup resets it.
	            mIsIabReady = true;

	            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
	            
	            // have we been disposed of in the meantime? If so, quit.
	            if (mHelper == null) 
	            {
	            	return;
	            }
	            
	            // query all with mGotInventoryListener
	            try 
	            {
	            	mHelper.queryInventoryAsync(mGotInventoryListener);
	            } 
	            catch (Exception e) 
	            {
	                e.printStackTrace();
	            }
	        }	    	
	  };
	  
	  /**
	   * Reads sActivity, so the constructor must have run first. A helper from an earlier call is
	   * replaced here, not disposed.
	   */
	  public static void startSetup()
	  {
		  mIsIabReady = false;
		  // Create the helper, passing it our context and the public key to verify signatures with
		  mHelper = new IabHelper(sActivity,base64EncodedPublicKey);

		  mHelper.startSetup(mGotSetupListener);  
	  }
	  
	  public static void dispose()
	  {
		  // destroy in app billing
	      if (mHelper != null) 
	      {
	  	    try
	  	    {
	  	    	mHelper.dispose();	
	  	    }
	  	    catch (IabHelper.IabAsyncInProgressException e)
	  	    {
	  	    	e.printStackTrace();
	  	    }
	  	    catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
	  	    finally
	  	    {
	  	    	// Runs even when dispose throws, so callbacks that arrive later see null and
	  	    	// return.
	  	    	mHelper = null;
	  	    }
	      }  		
	  }
	  
	  public static void purchaseItem(String item)
	  {
		  if (mHelper == null)
		  {
			  CldComm.debugToast("In App Purchase start up failed. Please restart for a try.");
			  return;
		  }
		  
		  if (!mIsIabReady)
		  {
			  Log.i("game123","in app billing is not setup finish or setup fail");
			  CldComm.toast("Purchase failed, please try again later");
			  return;
		  }
		  
		  // Recorded so that failure callbacks without a Purchase can still name the item.
		  sCurSku = item;
		    
    	  // flagEndAsync and then runUiThread
		  IABRunnable purchaseRun = new IABRunnable()
		  {
			  public void run()
			  {	
				  String sku = (String)mParam;
	              // Clears the helper's pending async state so a new flow can start after an
	              // earlier one never finished.
	              mHelper.flagEndAsync();
				  
	              Log.d(sLogTag, "purchase for " + sku);
	              CldComm.debugToast("purchase for " + sku);
	              
		          try 
		          {
		        	  // The result returns through onActivityResult with request code 1001. The
		        	  // empty string is the developer payload that the purchase carries back.
		        	  mHelper.launchPurchaseFlow(sActivity, sku, 1001, mPurchaseFinishedListener, "");
		          } 
		          catch (IabHelper.IabAsyncInProgressException e){
		              // When the launch throws, no listener fires, and Unity gets no result for
		              // this item.
		              e.printStackTrace();
		          }
	              catch (Exception e) 
		          {
		        	e.printStackTrace();
		          }
			  }
		  };                                        
           
		  purchaseRun.setParam(item);
		           
		  // The launch is posted to the UI thread, so this method returns before the flow starts.
		  sActivity.runOnUiThread(purchaseRun);
	  }

	  
	  // Callback for when a purchase is finished
	  private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	  {
		    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		    {
		        Log.d(sLogTag, "Purchase finished: " + result + ", purchase: " + purchase);
		        
		        // if we were disposed of in the meantime, quit.
		        if (mHelper == null)
		        {
		        	return;
		        }

		        // A user cancel also arrives here and is reported as IABPayFailed. IABPayCancel is
		        // never sent.
		        if (result.isFailure()) 
		        {
		            CldComm.toast("Purchase not finished. Please try again later.");
	                handlePayResult(IABPayFailed,sCurSku,result.getResponse());
		            
		            Log.e(sLogTag,"Error purchasing: " + result);
		            return;
		        }
		        
		        if (!verifyDeveloperPayload(purchase)) 
		        {
		        	handlePayResult(IABPayFailed,sCurSku,result.getResponse());
		        	
		        	CldComm.toast("Purchase not finished. Please try again later.");
		            Log.e(sLogTag,"Error purchasing. Authenticity verification failed.");
		            return;
		        }

		        String sku = purchase.getSku();
		        Log.d(sLogTag, "purchase for " + sku + " success");
		        CldComm.debugToast("purchase for " + sku + " success");
					   
            	Log.d(sLogTag, "purchase for " + sku + " success, wait consume");

			    // Unity hears of the success only after the consume completes, in
			    // mConsumeFinishedListener.
			    try 
			    {
				 mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					   
			    } 
			    catch (IabHelper.IabAsyncInProgressException e)
			    {
				   e.printStackTrace();
			    }
			    catch (Exception e) 
			    {
		        	e.printStackTrace();
		        }		                    
		    }
		};
 
		public static void urlView(String url)
		{
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
			// Throws ActivityNotFoundException if no installed app can view the URI.
			sActivity.startActivity(intent);
		}
		
		public static void mailTo(String url)
		{
			Uri uri = Uri.parse(url);
			// Expects a mailto: URI. Throws ActivityNotFoundException if no app handles it.
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			
			sActivity.startActivity(intent);
		}
}
