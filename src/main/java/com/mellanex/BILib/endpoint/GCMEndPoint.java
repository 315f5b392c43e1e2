package com.mellanex.BILib.endpoint;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.HashMap;

public class GCMEndPoint extends BILibBaseEndPoint 
{
	HashMap<String, String> mParams = new HashMap<String, String>()		
	{
		{
			put("type", "gcm_register");
			put("ts", String.valueOf(System.currentTimeMillis()/1000));
		}
	};
	
	public GCMEndPoint(Context context, String appToken, String regId, String appUID, String saltKey)
	{
		/*
		 * Set up the URI for staging
		 */
		setStagingInfo("http://staging.tracking.example", "", "v1", "gcm");

		/*
		 * Set up the URI
		 */
		setProdInfo("http://tracking.example", "", "v1",	"gcm");
		
		/*
		 * Add a nonce to the parameters
		 */
		addNonce(mParams);
		
		/*
		 * The registration id, and its SHA-1 salted with the salt key so that the server can
		 * check it; the salt key itself is not sent.
		 */
		mParams.put("reg_id", regId);
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((regId + saltKey).getBytes("UTF-8"));
			StringBuilder hash = new StringBuilder();
			for(byte b : digest)
			{
				hash.append(String.format("%02x", b));
			}
			mParams.put("reg_hash", hash.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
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
