package com.mellanex.BILib.endpoint;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * The base class for all BILib EndPoints. This class provides logic for creating a URI to
 * our API Endpoints for both Staging and Production servers. Each implementing class can override
 * the default values by setting their own URI information.
 */
public class BILibBaseEndPoint
{
	/**
	 * The TAG for logging purposes
	 */
	private static final String TAG = "BILib::BILibBaseEndPoint";

	/**
	 * Production server's host
	 */
	private String mProdHost		= null;

	/**
	 * Production server's port
	 */
	private String mProdPort		= null;

	/**
	 * Production server's service
	 */
	private String mProdService		= null;

	/**
	 * Production server's action
	 */
	private String mProdAction		= null;

	/**
	 * Staging server's host
	 */
	private String mStaHost			= null;

	/**
	 * Staging server's port
	 */
	private String mStaPort			= null;

	/**
	 * Staging server's service
	 */
	private String mStaService		= null;

	/**
	 * Staging server's action
	 */
	private String mStaAction		= null;

	/**
	 * URI parameters
	 */
	private HashMap<String, String> mParams	= new HashMap<String, String>();

	/**
	 * The latitude
	 */
	private double mLat				= 0.000000;

	/**
	 * The longitude
	 */
	private double mLon				= 0.000000;

	/**
	 * Should this be encoded as a POST
	 */
	private boolean	mIsPost			= false;

	/**
	 * Only subclasses construct endpoints. Each one sets its staging info, production info and
	 * params in its own constructor.
	 */
	protected BILibBaseEndPoint()
	{
	}

	/**
	 * Makes this Endpoint a POST request instead of a GET
	 * @param isPost
	 */
	public void setIsPost(boolean isPost)
	{
		// Read only when a request is built, so it can change any time before
		// toStagingHttpRequest() or toProductionHttpRequest().
		mIsPost = isPost;
	}

	/**
	 * Set the lat / lon
	 * @param lat The latitude of the user
	 * @param lon The longitude of the user
	 */
	public void setLatLon(double lat, double lon)
	{
		mLat = lat;
		mLon = lon;

		// Writes into whichever map is current. Called after setParams it adds to the subclass
		// map; called before, the values are lost when setParams swaps the map. String.valueOf
		// gives "51.5" for 51.5 but "1.0E-5" for 0.00001.
		mParams.put("lat", String.valueOf(mLat));
		mParams.put("lon", String.valueOf(mLon));
	}

	/**
	 * Sets the staging server's information.
	 * Once this is set, the URI can be requested by calling
	 * getStagingUri().
	 * @param host The staging server's API host
	 * @param port THe staging server's port
	 * @param service The staging server's service
	 * @param action THe staging server's action
	 */
	protected void setStagingInfo(String host, String port, String service, String action)
	{
		/*
		 * Set up the URI for staging
		 */
		mStaHost = host;
		mStaPort = port;
		mStaService = service;
		mStaAction = action;
	}

	/**
	 * Sets the production server's information.
	 * Once this is set, the URI can be requested by calling
	 * getProductionUri().
	 * @param host The production server's API host
	 * @param port THe production server's port
	 * @param service The production server's service
	 * @param action THe production server's action
	 */
	protected void setProdInfo(String host, String port, String service, String action)
	{
		/*
		 * Set up the URI
		 */
		mProdHost = host;
		mProdPort = port;
		mProdService = service;
		mProdAction = action;
	}

	/**
	 * Sets the parameters.  This should generally be called during the
	 * constructor of the child class.
	 * @param params
	 */
	protected void setParams(HashMap<String, String> params)
	{
		/*
		 * Set the member variable
		 */
		this.mParams = params;

	}

	/**
	 * Adds a random nonce to the parameters
	 * @param params
	 */
	protected void addNonce(HashMap<String, String> params)
	{
		try
		{
			// On NoSuchAlgorithmException the nonce key is left out and construction carries on.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			long nonce = Math.abs(sr.nextLong());
			params.put("nonce", String.valueOf(nonce));
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds all parameters in the param list to the URI
	 * @return The URI with parameters appended
	 */
	private StringBuilder addUrlParams(StringBuilder url)
	{
		/*
		 * Append all params
		 */

		for (String key : mParams.keySet()) 
		{
			try 
			{
				// Only the value is percent-encoded with Uri.encode; keys go in as they are, so
				// they must already be URL-safe. Pairs come out in HashMap order, which is
				// unspecified.
				url.append(key+"="+Uri.encode(mParams.get(key)) + "&");
			} 
			catch (Exception e) 
			{
				Log.e(getClass().getSimpleName(), "Error encoding the UTF8 params.");
			}
		}

		// Drops the trailing "&", so "a=1&b=2&" becomes "a=1&b=2". With no params this removes the
		// "?" appended by toHttpRequest instead.
		url.deleteCharAt(url.length() - 1);

		return url;
	}

	/**
	 * Gets the Staging Uri for the stream.  If not properly implemented, this will return null and
	 * log an error to the log.
	 * @return The URI
	 */
	public URI getStagingUri()
	{
		/*
		 * Set up the URL
		 */
		StringBuilder url = new StringBuilder();
		url.append(mStaHost);

		if(null != mStaPort && mStaPort.length() > 0)
		{
			url.append(":");
			url.append(mStaPort);
		}

		url.append("/");
		url.append(mStaService);
		url.append("/");
		url.append(mStaAction);

		/*
		 * Try the URI creation.
		 */
		URI uri = null;
		try
		{
			// URI.create throws IllegalArgumentException on bad syntax; that is logged and null is
			// returned.
			uri = URI.create(url.toString());
		}
		catch(Exception e)
		{
			Log.e(getClass().getSimpleName(), "Error parsing URI");
		}

		return uri;
	}

	/**
	 * Gets the Production URI for the stream.  If not properly implemented, this will return null and
	 * log an error to the log.
	 * @return The URI
	 */
	public URI getProductionUri()
	{
		/*
		 * Set up the URL
		 */
		StringBuilder url = new StringBuilder();
		url.append(mProdHost);

		// Same port rule as the staging URI.
		if(null != mProdPort && mProdPort.length() > 0)
		{
			url.append(":");
			url.append(mProdPort);
		}

		url.append("/");
		url.append(mProdService);
		url.append("/");
		url.append(mProdAction);

		/*
		 * Try the URI creation.
		 */
		URI uri = null;
		try
		{
			uri = URI.create(url.toString());
		}
		catch(Exception e)
		{
			Log.e(getClass().getSimpleName(), "Error parsing URI");
		}

		return uri;
	}



	/**
	 * Returns the request as an HttpUriRequest that can be used with Apache's HttpClient
	 * @return The UriRequest
	 */
	private HttpUriRequest toHttpRequest(URI uri)
	{
		/*
		 * Actual URI
		 */
		HttpUriRequest request = null;

		// POST sends the params as a form body and leaves the URI unchanged; GET puts them in the
		// query string.
		if(mIsPost)
		{
			HttpPost httppost = new HttpPost(uri);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();

			for (String key : mParams.keySet()) 
			{
				nvps.add(new BasicNameValuePair(key, mParams.get(key)));
			}

			try
			{
				httppost.setEntity(new UrlEncodedFormEntity(nvps));
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}

			request = httppost;
		}
		else
		{
			/*
			 * Set up the URL
			 */
			StringBuilder url = new StringBuilder(uri.toString());
			url.append("/?");
			StringBuilder builder = addUrlParams(url);

			/*
			 * Try the URI creation.
			 */
			try
			{
				URI newuri = URI.create(builder.toString());
				request = new HttpGet(newuri);
			}
			catch(Exception e)
			{
				Log.e(getClass().getSimpleName(), "Error parsing URI");
			}
		}

		return request;
	}

	/**
	 * Gets the staging request as an HttpUriRequest that can be called by Apache's HttpClient
	 * @return The URI Request
	 */
	public HttpUriRequest toStagingHttpRequest()
	{
		// Params are read at this point, so setLatLon and setReferrer must be called before
		// building the request.
		return toHttpRequest(getStagingUri());
	}

	/**
	 * Gets the production request as an HttpUriRequest that can be called by Apache's HttpClient
	 * @return The URI Request
	 */
	public HttpUriRequest toProductionHttpRequest()
	{
		return toHttpRequest(getProductionUri());
	}
	
	public void setReferrer(String referrer)
	{
		// A null referrer is ignored, leaving any earlier "source" value in place.
		if(null != referrer)
		{
			/*
			 * Stored as it is: the query or the form body encodes it when the request is built
			 */
			mParams.put("source", referrer);
		}
	}
}
