package com.mellanex.BILib.endpoint;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;

public class InstallTrackEndPoint extends BILibBaseEndPoint 
{
	/**
	 * As in ClickTrackEndPoint, this map hides the base class map until setParams hands it over.
	 * ts is fixed at construction, in whole seconds.
	 */
	HashMap<String, String> mParams = new HashMap<String, String>()		
	{
		{
			put("type", "install");
			put("user_action", "installed");
			put("ts", String.valueOf(System.currentTimeMillis()/1000));
			put("p_id", "1");
		}
	};
	
	public InstallTrackEndPoint(Context context, String appUID, String appToken)
	{
		/*
		 * Set up the URI for staging
		 */
		setStagingInfo("http://staging.tracking.example", "", "v1", "track");

		/*
		 * Set up the URI
		 */
		setProdInfo("http://tracking.example", "", "v1",	"track");
		
		/*
		 * Add a nonce to the parameters
		 */
		addNonce(mParams);
		
		/*
		 * Gather the information from the phone
		 */
		WifiManager wman = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(null != wman)
		{
			WifiInfo winfo = wman.getConnectionInfo();
			if(null != winfo)
			{
				String mac = winfo.getMacAddress();
				if(null != mac && mac.length() > 0)
				{
					// Same normalisation as the click event: "aa:bb:cc:dd:ee:ff" becomes
					// "aabbccddeeff".
					mac = mac.replace(":", "").replace(" ", "");
					mParams.put("p_uid", mac);
				}
			}
		}
		
		TelephonyManager tman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String devid = tman.getDeviceId();
		// A null or empty device ID leaves android_device_id out rather than sending an empty
		// value.
		if(null != devid && devid.length() > 0)
		{						
			mParams.put("android_device_id", devid);
		}	
		
		/*
		 * We store the android ID and the developer's ID so that it can be matched later as well.
		 */
		mParams.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));		
		mParams.put("app_uid", appUID);
		mParams.put("app_token", appToken);
		
		/*
		 * Set the parameters
		 */
		setParams(mParams);
	}
}
