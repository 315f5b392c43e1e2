package com.mellanex.BILib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mellanex.BILib.BIUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * This is the network processing class.  It runs in its own thread and handles
 * any outgoing HTTP requests that will be sent.
 */
public class BILibNetwork 
{
	/**
	 * The TAG for logging purposes
	 */
	private static final String TAG = "BILib::BILibNetwork";
	
	/**
	 * The status code reported to callbacks when a request could not be completed,
	 * e.g. when there is no network.
	 */
	public static final int STATUS_CODE_NO_NETWORK = 1000;
	
	/**
	 * How the app can receive notification about the network status
	 */
	public interface BILibNetworkCallback
	{
		/**
		 * If the request was successful, this method is called.
		 * @param url
		 * @param statusCode
		 */
		public void onRequestSuccess(String url, int statusCode);
		
		/**
		 * If the request failed, this method is called
		 * @param url
		 * @param statusCode
		 */
		public void onRequestFailed(String url, int statusCode);
	}
	
	/**
	 * The object that gets place in the queue
	 */
    private class QueueObject
    {
    	/**
    	 * The request object that will be made of the server
    	 */
    	private HttpUriRequest 			mRequest	 = null;
    	
    	/**
    	 * An optional callback object that will tell the caller of the request
    	 * the status even when it has completed.
    	 */
    	private BILibNetworkCallback 	mCallback	 = null;
    	
    	/**
    	 * Constructor
    	 * @param uriRequest
    	 * @param callback
    	 */
    	public QueueObject(HttpUriRequest uriRequest, BILibNetworkCallback callback)
    	{
    		// QueueObject is an inner class, so each queued object keeps the BILibNetwork that
    		// queued it reachable.
    		mRequest = uriRequest;
    		mCallback = callback;
    	}
    	
    	/**
    	 * Getter for the uri request
    	 * @return The request object
    	 */
    	public HttpUriRequest getRequest()
    	{
    		return mRequest;
    	}
    	
    	/**
    	 * Getter for the callback
    	 * @return The callback object
    	 */
    	public BILibNetworkCallback getCallback()
    	{
    		return mCallback;
    	}
    }
	
	/**
	 * Idle time, in milliseconds, after which connections are closed on termination.
	 */
	private static final int TIME_IDLE			= 10;
	
	/**
	 * The HTTP connection timeout
	 */
	private static final int TIMEOUT_CONNECT	= 5000;
	
	/**
	 * The HTTP response timeout
	 */
	private static final int TIMEOUT_RESPONSE	= 30000;
	
	/**
	 * The size of the socket buffer for each connection.
	 */
	private static final int SOCKET_BUFFER_SIZE	= 16384;
	
	/**
	 * The Maximum number of connections per route.
	 */
	private static final int MAX_CONN_PER_ROUTE	= 30;
	
	/**
	 * The Maximum number of total connections allowed
	 */
	private static final int MAX_TOTAL_CONN		= 50;
	
	/**
	 * The queue that will hold the data coming in
	 */
	private static final LinkedBlockingQueue<QueueObject> mHttpRequestQueue = new LinkedBlockingQueue<QueueObject>();
	
	/**
	 * The network processing thread
	 */
	private static Thread		mThread			= null;
	
	/**
	 * The Runnable object that is being used in processing
	 */
	private static volatile RequestQueueRunnable	mRunnable		= null;
	
	/**
	 * The runnable that processes the request queue.
	 */
	private static class RequestQueueRunnable implements Runnable
	{
		/**
		 * Cleared by onTerminate() and checked only at the top of the loop, so a request already
		 * taken still runs.
		 */
		private volatile boolean mIsRunning = true;
		
		/**
		 * Weak reference so that the network object is not kept alive by the thread
		 */
		WeakReference<BILibNetwork> mNetwork = null;
		
		/**
		 * The constructor that will create this runnable object
		 */
		public RequestQueueRunnable(BILibNetwork network)
		{
			// The queue and thread are static and shared by every instance, but this worker uses
			// the client and connectivity manager of the instance that called submit().
			mNetwork = new WeakReference<BILibNetwork>(network);			
		}
		
		@Override
		public void run() 
		{
			/*
			 * The network will continue to execute requests
			 * so long as there are requests on the queue
			 */
			
			while(mIsRunning)
			{
				/*
				 * No more requests exist, so nullify the thread; submit() checks the thread
				 * under the same lock, so a request queued meanwhile starts a new one
				 */
				synchronized(mHttpRequestQueue)
				{
					// This thread is the only consumer, so a non-empty queue here means the take()
					// below returns at once.
					if(mHttpRequestQueue.size() == 0)
					{
						mThread = null;
						break;
					}
				}

				/*
				 * Create a request and pull it off the queue
				 */
				QueueObject queueObject = null;
				
				/*
				 * Now, process the request
				 */
				try 
				{
					queueObject = mHttpRequestQueue.take();
					HttpUriRequest uriRequest = queueObject.getRequest();
					// Stays 1000 both when there is no connection and when execute throws, so
					// callbacks cannot tell these two apart.
					int statusCode = STATUS_CODE_NO_NETWORK;
					
					// A null request is dropped without firing its callback.
					if(null != uriRequest && null != mNetwork.get().mConnectivityManager)
					{
						/*
						 * Check if we have an active connection. If we do, send the request.
						 */
						boolean doExecute = false;
						NetworkInfo info  = mNetwork.get().mConnectivityManager.getActiveNetworkInfo();
						if (info != null && info.isConnected()) 
						{
							doExecute = true;
						}
						
						// The developer header is added at send time from a static field, so
						// setDeveloperId must run before the worker reaches this request.
						if(doExecute)
						{
							/*
							 * Insert the custom developer ID, so that we know where the request is coming from
							 */
							uriRequest.addHeader("X-R2-Developer", mDeveloperId);
	
							HttpResponse response = null;
							long startTime = System.currentTimeMillis();
							try 
							{
								response = mNetwork.get().mHttpClient.execute(uriRequest);
								StatusLine stat = response.getStatusLine();
								statusCode = stat.getStatusCode();
								// Reading the body to its end hands the connection back to the pool
								EntityUtils.consume(response.getEntity());
							}
							catch (ClientProtocolException e) 
							{
								e.printStackTrace();
							} 
							catch (IOException e) 
							{
								e.printStackTrace();
							}
	
							if(BIUtil.getDebugLevel() > 0)
							{
								long endTime = System.currentTimeMillis();
								// The round-trip time covers executing the request and reading the
								// body to its end.
								long rt = endTime - startTime;
								Log.d(TAG, "Call to " + uriRequest.getURI().toString());
								Log.d(TAG, "Status: " + statusCode);
								Log.d(TAG, "Round-Trip: " + rt + "ms");
							}
						}
						else
						{
							statusCode = STATUS_CODE_NO_NETWORK;
							Log.e(TAG, "Network failure");
						}
																
						/*
						 * Ok, all done with the download.  If we had a callback, fire it
						 */
						BILibNetworkCallback callback = queueObject.getCallback();
						if(null != callback)
						{	
							// Only 200 counts as success. Any other code, including 201 or 204,
							// goes to onRequestFailed.
							if(statusCode == HttpStatus.SC_OK)
							{
								callback.onRequestSuccess(uriRequest.getURI().toString(), statusCode);
							}
							else
							{
								callback.onRequestFailed(uriRequest.getURI().toString(), statusCode);
							}
						}
					// if httprequest != null
					}
				}
				catch (InterruptedException e) 
				{
					// An interrupt does not stop the loop; only onTerminate() or an empty queue
					// ends the thread.
					Log.e(TAG, "Network processing thread has been interrupted!");
					e.printStackTrace();
				}
				catch(Exception e)
				{
					// Any other exception from one request is logged, and the loop moves on to the
					// next request.
					Log.e(TAG, "Exception caught");
					e.printStackTrace();
				}
			}
		}
		
		public void onTerminate()
		{
			mIsRunning = false;
		}
	}
	
	/**
	 * The developer ID that will be sent with every request.
	 */
	private static String mDeveloperId = null;

	/**
	 * All the networking requests go through the client.  Having this object saves significant
	 * overhead by pooling the connections.
	 */
	HttpClient 						mHttpClient			= null;
	
	/**
	 * We have the CM in order to check for network state
	 */
	private ConnectivityManager 	mConnectivityManager		= null;
	
	/**
	 * Network-wide callback; not used by this class.
	 */	
	private static BILibNetworkCallback 	mCallback		= null;
	
	/**
	 * Constructor makes sure our HTTP client is created and that we
	 * can handle the thread processing.
	 * @throws IllegalArgumentException
	 */
	public BILibNetwork(Context context) throws IllegalArgumentException
	{
		/*
		 * Set up all the parameters, like connection limits
		 * and the scheme.
		 */
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// At most 30 connections to any single route and 50 in total across the pool.
		ConnPerRouteBean beans = new ConnPerRouteBean(MAX_CONN_PER_ROUTE);
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONN);
		ConnManagerParams.setMaxConnectionsPerRoute(params, beans);
		
		if(BIUtil.getDebugLevel() > 0)
		{
			Log.d(TAG, "Connection Manager Settings::\n=============");
			Log.d(TAG, "HTTP Version: " + HttpVersion.HTTP_1_1);
			Log.d(TAG, "Max Total Hosts: " + MAX_CONN_PER_ROUTE);
			Log.d(TAG, "Max Total Connections: " + MAX_TOTAL_CONN);			
		}
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		/*
		 * For SSL support. The https scheme uses the default socket factory.
		 */
		try 
		{
			KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new FakeSSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		/*
		 * Create the client
		 */
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		mHttpClient = new DefaultHttpClient(cm, params);
		
		/*
		 * Set up extra parameters
		 */
		mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_CONNECT);
		// Timeouts are in milliseconds: 5000 (5 s) to connect and 30000 (30 s) of socket
		// inactivity while reading.
		mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_RESPONSE);
		// 16384 bytes is a 16 KiB buffer per socket.
		mHttpClient.getParams().setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, SOCKET_BUFFER_SIZE);
		
		if(BIUtil.getDebugLevel() > 0)
		{
			Log.d(TAG, "HTTP Client::\n============");
			Log.d(TAG, "Connection timeout: " + TIMEOUT_CONNECT);
			Log.d(TAG, "Resonse timeout: " + TIMEOUT_RESPONSE);
			Log.d(TAG, "Socket buffer size: " + SOCKET_BUFFER_SIZE);
		}
		
		/*
		 * Get the connectivity manager
		 */
		mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * The developer's ID needs to be sent with all requests
	 * @param developerId
	 */
	public void setDeveloperId(String developerId)
	{
		mDeveloperId = developerId;
	}
	
	/**
	 * Inserts an uri request into the queue for execution
	 * @param uriRequest the request to be added
	 */
	public void queue(HttpUriRequest uriRequest)
	{
		// Queuing alone sends nothing; submit() must be called to start the worker.
		queue(uriRequest, null);
	}
	
	/**
	 * Inserts an uri request into the queue for execution.  When the caller uses ths method, they are
	 * requiring a callback regarding the status of their request
	 * @param uriRequest The uri request to be added
	 * @param callback The callback that will be fired
	 */
	public void queue(HttpUriRequest uriRequest, BILibNetworkCallback callback)
	{
		QueueObject newobject = new QueueObject(uriRequest, callback);
		// The queue is unbounded, so add() never blocks or rejects.
		mHttpRequestQueue.add(newobject);
	}

	/**
	 * Begins the thread processing and starts the requests being sent.
	 */
	public void submit()
	{
		synchronized(mHttpRequestQueue)
		{
			// A worker that has finished but whose reference was not cleared counts as absent, so
			// a new worker is started.
			if(null == mThread || !mThread.isAlive())
			{
				mRunnable = new RequestQueueRunnable(this);
				mThread = new Thread(mRunnable);
				mThread.start();
			}
		}
	}
	
	/**
	 * On terminate, close all the connections so that we aren't leaking
	 * memory from our connection pool
	 */
	public void onTerminate()
	{
		if(null != mRunnable)
		{
			// Stops the worker after its current request. Anything still queued stays in the
			// static queue until a later submit().
			mRunnable.onTerminate();
		}
		// Closes connections idle longer than 10 ms, then shuts the connection manager down.
		mHttpClient.getConnectionManager().closeIdleConnections(TIME_IDLE, TimeUnit.MILLISECONDS);
		mHttpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * A socket factory that trusts every certificate.
	 */
	private class FakeSSLSocketFactory extends SSLSocketFactory 
	{
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public FakeSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException 
	    {
	        super(truststore);

	        TrustManager tm = new X509TrustManager() 
	        {
	            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	            {
	            }

	            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	            {
	            }

	            public X509Certificate[] getAcceptedIssuers() 
	            {
	                return null;
	            }
	        };

	        sslContext.init(null, new TrustManager[] { tm }, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException 
	    {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException 
	    {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
}
