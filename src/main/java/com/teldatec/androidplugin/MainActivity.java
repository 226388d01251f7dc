/*
 * Hosts the Unity player and ties the plugin's Android services to its lifecycle. onCreate builds
 * the shared helpers once and starts billing setup. Billing results come back through
 * onActivityResult. A close-system-dialogs receiver is registered on each resume and unregistered
 * on each pause.
 */
package com.teldatec.androidplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity 
{
	public static InAppBilling 	sInAppBilling;
	public static CldComm		sCldComm;
	public static CldInit 		sCldInit;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		sCldComm = new CldComm(this);
    	CldRobustHelper robustHelper = new CldRobustHelper(this);
    	robustHelper.makeAutoRemoveCrashFlag();
    	sCldInit = new CldInit(this);
    	sCldComm.enableDebugMode(false);
    
		// The InAppBilling constructor stores this activity statically, and startSetup reads it to
		// build the billing helper, so construction must come first.
		sInAppBilling = new InAppBilling(this);
		sInAppBilling.startSetup();
	
		CLDSdkHelper.setup(this);

	}
    
    @Override
    protected void onPause()
    {
        unregisterHomeKeyReceiver(this);

        super.onPause();
    }
    
        
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);

        // False means billing was never set up or the helper did not handle this request.
        if (!sInAppBilling.handleActivityResult(requestCode, resultCode, data))
        {
             //do what you want to handle
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        registerHomeKeyReceiver(this);
    }
    

    
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	

    private static HomeWatcherReceiver mHomeKeyReceiver = null;
    private static void registerHomeKeyReceiver(Context context)
    {
        mHomeKeyReceiver = new HomeWatcherReceiver();
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeKeyReceiver, homeFilter);
    }
    private static void unregisterHomeKeyReceiver(Context context)
    {
        // The null check covers a pause that comes before any resume has registered the receiver.
        if (null != mHomeKeyReceiver)
        {
            context.unregisterReceiver(mHomeKeyReceiver);
        }
    }

    public void addView(View view, ViewGroup.LayoutParams params){
    	mUnityPlayer.addView(view, params);
    }
}
