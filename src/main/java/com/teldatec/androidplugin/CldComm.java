/*
 * Static helper layer over one Activity. The constructor stores itself in sCldComm, and most
 * static methods reach the Activity through that field. UI helpers (alert, toast, appUpdate) pass
 * their argument through a CldRunnable and post it with runOnUiThread. Other methods read device
 * identifiers, SIM or locale country, manifest meta-data, package version and signatures, and a
 * bundled XML channel file. Failures mostly end in a logged stack trace and a fallback such as
 * null, 0, -1 or "unknown". getDeviceToken persists its identifier in the default
 * SharedPreferences, which sharedPrefs also exposes to the crash helpers.
 */
package com.teldatec.androidplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CldComm {
	/**
	 * Holds the last constructed instance; static helpers dereference it, so calling them before
	 * any constructor has run throws NullPointerException.
	 */
	private static CldComm sCldComm;
	public static String sLogTag = "PandaWord";
	/**
	 * Cache for getMMChannel; it stays null until a channel value is parsed, so each call without
	 * one reads the file again.
	 */
	public static String sMMChannel;
	/**
	 * Read only by debugToast; it starts false and changes only through enableDebugMode.
	 */
	private static boolean sIsDebugMode;

	private Activity mActivity;
	/**
	 * Set by appUpdate and read only when Update now is pressed, so a later appUpdate call made
	 * before the press changes where that button leads.
	 */
	public String mUpdateUrl = null;
	
	private static final String CHANNEL_FILE = "mmiap.xml";
	// What getMacAddress reports from Android 6 on, the same on every device.
	private static final String PLACEHOLDER_MAC = "02:00:00:00:00:00";
	
	//构造函数
	public CldComm(Activity activity)
    {
		mActivity = activity;
		sCldComm = this;
    }
	
	//打印日志
	public static void debugLog(String logText) {
		Log.i(sLogTag, logText);
	}
	
	//弹出Alert
	public static void alert(String msg) {
		// Dialogs must be built on the UI thread, so the message is carried in the runnable's
		// mParam and shown from runOnUiThread; the OK button has no listener and only dismisses
		// the dialog.
		CldRunnable rn = new CldRunnable() {
			public void run() {
				String alertMsg = (String)mParam;
				
				AlertDialog.Builder alertInstance = new AlertDialog.Builder(sCldComm.mActivity);
		        alertInstance.setMessage(alertMsg);
		        alertInstance.setNeutralButton("OK", null);
				Log.d(sLogTag, "Showing alert dialog: " + alertMsg);
		        alertInstance.create().show();
			}
		};
		rn.setParam(msg);

		sCldComm.mActivity.runOnUiThread(rn);
	}
	
	/*	设置Debug标签*/
	public static void enableDebugMode(boolean enable) {
		sIsDebugMode = enable;
	}

	/*	debug调试用，显示Toast*/
	public static void debugToast(String msg) {
		// Shows nothing unless enableDebugMode(true) was called earlier.
		if (sIsDebugMode) {
			toast(msg);
		}
	}
	
	/*	显示Toast*/
	public static void toast(String text) {
		CldRunnable rn = new CldRunnable() {
			public void run() {
				String showText = (String)mParam;
				Toast.makeText(sCldComm.mActivity, showText, Toast.LENGTH_SHORT).show();
			}
		};
		rn.setParam(text);
		sCldComm.mActivity.runOnUiThread(rn);
	}

	
	public static void appUpdate(String lastVerMsg, String updateUrl) {
		// The message reaches the UI thread in a one-element array that run() unpacks, while the
		// URL goes through mUpdateUrl instead.
		String[] mix = new String[1];
		mix[0] = lastVerMsg;
		sCldComm.mUpdateUrl = updateUrl; 
		
		CldRunnable rn = new CldRunnable() {
			public void run() {
				String [] mixStr = (String[])mParam;
				String lastVerMsg = mixStr[0];

				AlertDialog.Builder alertInstance = new AlertDialog.Builder(sCldComm.mActivity);
				alertInstance.setMessage(lastVerMsg);
				alertInstance.setTitle("Version Update");
				alertInstance.setPositiveButton("Update now", new android.content.DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	CldComm.urlView(sCldComm.mUpdateUrl);
		            }
		        });
				// Later and cancelling both close the dialog without opening the URL.
				alertInstance.setNegativeButton("Later", new android.content.DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
				alertInstance.setOnCancelListener(new OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
		            }
		        });
				alertInstance.create().show();
			}
		};
		rn.setParam(mix);
		sCldComm.mActivity.runOnUiThread(rn);
	}
	
	//SharedPreferences 存取
	public static SharedPreferences sharedPrefs() {
		// Returns the app's default preferences for the Activity; getDeviceToken and the crash
		// helpers share this store.
		return PreferenceManager.getDefaultSharedPreferences(sCldComm.mActivity);
	}
	
	public static Editor sharedPrefsEditor() {
		// Each call returns a new Editor, so a put and its commit must be chained on the same
		// returned object, as the callers do.
		return sharedPrefs().edit();
	}
	
	//获取现在时间
	public static long getTimeValue() {
		// 现在时间
		Date date = new Date();
		// Whole seconds since the epoch: for example, 1234567 ms becomes 1234.
		long timeValue =  date.getTime() / 1000;
		return timeValue;
	}
	
	//深度连接
	public static void urlView(String url) {
        // Any failure, such as no app handling the URI, is logged under tag game123 and swallowed,
        // so callers see no error.
        try {
        		Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                sCldComm.mActivity.startActivity(it);
        }catch(Exception e) {
                Log.e("game123","urlView exceptiton:" + e.getMessage());
        }
	}
	
	public static void mailTo(String url, boolean vip) {
        try {
        	Uri.parse(url);
            // Yields -1 if the package lookup fails, which then shows as V-1 in the subject.
            int verCode = getAppVersionCode();
            // The first call may compute an identifier and persist it under AppDeviceID.
            String playId = "PlayID : " + getDeviceToken();
            String vCodeStr = Integer.toString(verCode);
            // With version 12, vip true makes the subject end in "V12 VIP", and vip false makes it
            // end in "V12 " with a trailing space.
            String vipMark = " ";
            if (vip){
            	vipMark = " VIP";
        	}
            Intent it = new Intent(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_EMAIL,new String[]{url});
            it.putExtra(Intent.EXTRA_SUBJECT, "From Word Panda Farm V"+ vCodeStr + vipMark);
            it.putExtra(Intent.EXTRA_TEXT, playId);
            // The message/rfc822 type limits the chooser to apps that handle email.
            it.setType("message/rfc822");
            sCldComm.mActivity.startActivity(Intent.createChooser(it, "Choose Email Client"));
        }catch(Exception e) {
        	Log.e("game123","mailTo exceptiton:" + e.getMessage());
        }
	}
	
	public static void share(String text, String url, String imagePath){
        try{
        	Intent it = new Intent(Intent.ACTION_SEND);
        	it.setType("text/plain");
        	
        	it.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
        	it.putExtra(Intent.EXTRA_SUBJECT, "Word Panda Farm"); 
        	// The body is the text and the URL joined by a newline: for example, "Hi" and "u" give
        	// "Hi\nu".
        	it.putExtra(Intent.EXTRA_TEXT,text  + "\n" + url);
        	sCldComm.mActivity.startActivity(Intent.createChooser(it, "Share with"));
        }catch(Exception e) {
                Log.e("game123","share exceptiton:" + e.getMessage());
        }       
    }

	/**
	 * Returns JSON with "mac" and "device_id"; device_id falls back from IMEI to MAC (unless it is
	 * the placeholder) to ANDROID_ID, and any exception yields null.
	 */
	public String getDeviceInfo()
	{
		Context context = mActivity;
		try	{
			JSONObject jobj = new JSONObject();
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			// The mac key gets the raw value before any fallback, so it can hold the placeholder;
			// a null value leaves the key out, because JSONObject.put with null removes it.
			String mac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			jobj.put("mac", mac);
			// An empty or null IMEI is replaced by the MAC, then an empty or placeholder MAC by ANDROID_ID.
			imei = TextUtils.isEmpty(imei) ? mac : imei;
			imei = TextUtils.isEmpty(imei) || PLACEHOLDER_MAC.equals(imei) ? Secure.getString(context.getContentResolver(), Secure.ANDROID_ID) : imei;
			jobj.put("device_id", imei);
			return jobj.toString();
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Once an identifier is cached, the device is never queried again, so later calls return the
	 * same value even if the device-derived one changes. getDeviceInfo2 runs only when the stored
	 * value is missing or empty, and its result is committed synchronously.
	 */
	public static String getDeviceToken() {
		String deviceToken = CldComm.sharedPrefs().getString("AppDeviceID", null);
		if (!TextUtils.isEmpty(deviceToken))
		{
			return deviceToken;
		}else{
			deviceToken = sCldComm.getDeviceInfo2();
			CldComm.sharedPrefsEditor().putString("AppDeviceID", deviceToken).commit();
			return deviceToken;
		}
	}
	
	
	/**
	 * Follows the same fallback chain as getDeviceInfo but returns the bare identifier;
	 * getUniquePsuedoID is reached only when a lookup throws.
	 */
	public String getDeviceInfo2() {
		Context context = mActivity;

		try {
			TelephonyManager telephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyMgr.getDeviceId();
			imei = TextUtils.isEmpty(imei) ? ((WifiManager) context
					.getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress() : imei;
			imei = TextUtils.isEmpty(imei) || PLACEHOLDER_MAC.equals(imei) ? Secure.getString(
					context.getContentResolver(), Secure.ANDROID_ID) : imei;
			return imei;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getUniquePsuedoID();
	}
	/**
	 * The UUID's high 64 bits come from the hash of the 15-character prefix and its low 64 bits
	 * from the hash of SERIAL, each int hash sign-extended to a long; a 12-character BRAND, for
	 * example, contributes the digit 2.
	 */
	public static String getUniquePsuedoID() 
	{
	    // Fallback ID built only from the device build information;
	    // different devices may produce the same value.
	    String m_szDevIDShort = "88" +
	            (Build.BOARD.length()%10) + (Build.BRAND.length()%10) +
	            (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) +
	            (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) +
	            (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) +
	            (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) +
	            (Build.TAGS.length()%10) + (Build.TYPE.length()%10) +
	            (Build.USER.length()%10) ; // 13 digits
	        String serial = null;
	        try 
	        {
	            // SERIAL is read by reflection; if the field is missing or null, the catch path
	            // hashes the literal "serial", so all such devices with equal build digits get the
	            // same UUID.
	            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
	            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();                
	        } 
	        catch (Exception e) 
	        {
	            // String needs to be initialized
	            serial = "serial"; // some value
	        }
	        // Combine the values into an identifier using the UUID class
	        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	} 
	
	
	public static int getIMSICode() {
		Context context = sCldComm.mActivity;
		TelephonyManager tm;
		try {
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			// The first five characters of the subscriber ID are parsed as an int, so 12345678901
			// gives 12345; a null, short or non-numeric ID throws, and the method returns 0.
			return Integer.parseInt(imsi.substring(0, 5));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static String getCountryIso() {
		Context context = sCldComm.mActivity;
		TelephonyManager teleMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String cur_ctry_flag = "";
		if (teleMgr != null)
			cur_ctry_flag = teleMgr.getSimCountryIso();
		// An empty SIM country falls back to the locale's country, as does a missing
		// TelephonyManager; the result is upper-cased and trimmed, so "us" becomes "US", and it
		// can still be empty.
		if (cur_ctry_flag.equals(""))
			cur_ctry_flag = context.getResources().getConfiguration().locale
					.getCountry();
		cur_ctry_flag = cur_ctry_flag.toUpperCase().trim();
		return cur_ctry_flag;
	}
	
	public static int getCurCountryNo() 
	{        
		// Maps the code to 1 through 18 in the order listed; any other code, including an empty
		// one, gives 0.
		String cur_ctry_flag = getCountryIso();
        if (cur_ctry_flag.equals("US"))
            return 1;               // US
        else if (cur_ctry_flag.equals("AU"))
            return 2;               // AU 
        else if (cur_ctry_flag.equals("GB"))
        	return 3;               // GB 
        else if (cur_ctry_flag.equals("CA"))
        	return 4;               // CA 
        else if (cur_ctry_flag.equals("CN"))
        	return 5;               // CN 
        else if (cur_ctry_flag.equals("FR"))
        	return 6;               // FR 
        else if (cur_ctry_flag.equals("IT"))
            return 7;               // IT
        else if (cur_ctry_flag.equals("DE"))
        	return 8;               // DE 
        else if (cur_ctry_flag.equals("ES"))
        	return 9;               // ES 
        else if (cur_ctry_flag.equals("NL"))
        	return 10;               // NL 
        else if (cur_ctry_flag.equals("RU"))
            return 11;               // RU 
        else if (cur_ctry_flag.equals("KP"))
        	return 12;               // KP 
        else if (cur_ctry_flag.equals("JP"))
        	return 13;               // JP 
        else if (cur_ctry_flag.equals("HU"))
        	return 14;               // HU 
        else if (cur_ctry_flag.equals("PT"))
        	return 15;               // PT 
        else if (cur_ctry_flag.equals("AR"))
            return 16;               // AR 
        else if (cur_ctry_flag.equals("HK"))
        	return 17;               // HK 
        else if (cur_ctry_flag.equals("TW"))
        	return 18;               // TW 
        return 0;                   // UNKNOWN  
	}
	public static String getLangCode() {
		Context context = sCldComm.mActivity;
		// Returns the locale's country code, not its language, upper-cased and trimmed.
		String cur_lang_code = context.getResources().getConfiguration().locale.getCountry();
		cur_lang_code = cur_lang_code.toUpperCase().trim();
		return cur_lang_code;
	}
	
	public static String getDeviceType() {
		String deviceType = android.os.Build.DEVICE;
		return deviceType;
	}
	
	public static String getUMengKey() {
		return getMetaDataByName("umeng_key");
	}
	
	public static String getUMengChannel() {
		// Delegates to getUMengChannel2, so no country suffix is added.
		return getUMengChannel2();
	}
	
	public static String getUMengChannel1() {
		String cntryIso = getCountryIso();
		if( cntryIso.equals("") )
		{
			return getUMengChannel2();
		}
		// Appends an underscore and the country, so channel abc in GB gives "abc_GB"; missing
		// meta-data gives "unknown_GB".
		return getUMengChannel2() + "_" + cntryIso;
	} 
	
	public static String getUMengChannel2() {
		return getMetaDataByName("umeng_channel");
	}

	public static String getUMengSwitchStr() {
		return getMetaDataByName("umeng_switch");
	}
	
	public static String getUMengOfflineStr() {
		return getMetaDataByName("umeng_offline");
	}
	
	/**
	 * Any meta-data value is returned through toString, so an integer 5 comes back as "5"; a
	 * missing key or package gives "unknown".
	 */
	public static String getMetaDataByName(String variable) {
		Activity act = sCldComm.mActivity; 
		PackageManager pm = act.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = pm.getApplicationInfo(act.getPackageName(),PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data.
			if (appInfo.metaData == null) return "unknown";
			Object value = appInfo.metaData.get(variable);
			if (value == null) return "unknown";
			return value.toString();
		}catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return "unknown";
	}
	
	public static String getPackName() {
		Activity activity = sCldComm.mActivity;
		String pName = activity.getPackageName();
		return pName;
	}
	
	public static int getAppVersionCode() {
		Activity activity = sCldComm.mActivity;
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo( activity.getPackageName(),0);
			return pi.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return -1;
	}	
	
	public static String getAppVersionName() {
		Activity activity = sCldComm.mActivity;
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo( activity.getPackageName(),0);
			return pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return "unknown";
	}
	
	public void printSignature() {
		
		try
		{
			// Queries a fixed package name rather than this app's own, takes its first signing
			// certificate and logs it via parseSignature; a missing package or an empty signature
			// array ends in a printed stack trace.
			PackageInfo mPackageInfo=mActivity.getPackageManager().getPackageInfo("com.teldatec.bubblebear", 
			PackageManager.GET_SIGNATURES);
			
			Signature[] signs=mPackageInfo.signatures;
			
			Signature sign=signs[0];
			
			parseSignature(sign.toByteArray());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}		
	}
	
	public void printHashKey(String pkgName) {
	    try {
	        PackageInfo info = mActivity.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
	        // Logs one Base64 SHA digest per signature; Base64.DEFAULT ends each value with a
	        // newline.
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	}
	
	public void parseSignature(byte[] signature) {        
        try 
        {            
        	// Parses the bytes as an X.509 certificate and logs its public key description and
        	// decimal serial number; malformed bytes raise CertificateException, which is printed.
        	CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");            
        	X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(new ByteArrayInputStream(signature));
        	String pubKey = cert.getPublicKey().toString();
        	
        	String signNumber = cert.getSerialNumber().toString();
        	
        	Log.d(sLogTag,"pubKey:" + pubKey);            
        	Log.d(sLogTag,"signNumber:" + signNumber);
        	
        } catch (CertificateException e) 
        {
        	e.printStackTrace();            
        }    
	}

	
	public String getResFileContent(String fname, Context context) {
		// fname is resolved through the class loader of the context's class, so it names a
		// classpath resource; a missing resource or a read error returns null.
		ClassLoader cLoader = context.getClass().getClassLoader();
		InputStream stream = cLoader.getResourceAsStream(fname);
		if(stream==null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		try {
			// Lines are joined without separators.
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
		} catch (IOException e) {
			return null;	
		}
		return sb.toString();
	}
	
	/**
	 * After a value has been parsed once, calls return the static cache without reading the file.
	 */
	public String getMMChannel() {
		if(sMMChannel != null) {
			return sMMChannel;
		}
		String channel = null;
		String content = getResFileContent(CHANNEL_FILE,mActivity);
		if(content != null) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				byte[] byteArr = content.getBytes();
				ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);
				xpp.setInput(bis, "utf-8");
				int event = xpp.getEventType();
				// Walks every event to the end of the document, so with several channel elements
				// the last one's text wins; nextText stops on the matching end tag before next()
				// continues.
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("channel".equals(xpp.getName())) {
							channel = xpp.nextText();
						}
					}
					event = xpp.next();
				}
				
			} catch (XmlPullParserException e) {
				// A parse or read error discards any value found so far and leaves the cache null.
				channel = null;
			} catch (IOException e) {
				channel = null;
			}
			sMMChannel = channel;
		}
		return sMMChannel;
	}
	
	public static String getExtLibVersion() {
		return "";
	}

}
