package com.mirerio.mix;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends ad requests and parses the server responses.
 * 
 */
class AdResponseParser {
	protected String		objId		= null;
	protected String		failUrl		= "";
	protected String		impInfoUrl	= null;
	protected long			updateTime;
	protected String		actId		= null;
	protected StringBuilder	htmlBody	= null;
	protected String		pluType		= "-1";

	private static String getJsonString(final String json, final String key) {
		JSONObject jsonObj;
		String value = "";

		try {
			jsonObj = new JSONObject(json);
			value = jsonObj.isNull(key) ? "" : jsonObj.getString(key);

		} catch (JSONException e) {
			Logger.warn("Json parse error, Json content:", json, e.toString());
		}
		return value;
	}

	/**
	 * Send request to the ad server.
	 * 
	 * @param url
	 *            : request url.
	 * @param useMaximSdk
	 *            : not used.
	 * @return : HttpResponse.
	 */
	protected static HttpResponse get(final String url, final boolean useMaximSdk) {
		return doRequest(url, true);
	}

	/**
	 * Send request, and don't need to know server response, just send request to
	 * server.
	 * 
	 * @param url
	 *            : request url.
	 */
	protected static void sendRequest(final String url) {
		doRequest(url, false);
	}

	private static HttpResponse doRequest(final String url, final boolean needResponse) {
		HttpResponse response = null;
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(url);

		try {
			if (needResponse) {
				response = httpClient.execute(httpGet);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Logger.warn("Can't connect to AdNexa server.");
					response = null;
				}

			} else {
				httpClient.execute(httpGet);
			}
		} catch (Exception e) {
			Logger.warn("An error occured while sending request. " + e);
			response = null;
		} finally {
			// Only a response handed back is still read; the rest of the client's connections close here.
			if (response == null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return response;
	}

	/**
	 * Try to parse the Header, and get the global arguments of ads. The
	 * arguments parsed include ids, plugin type, Error close Url, report
	 * feedback url, update time, etc.
	 * 
	 * @param response
	 *            : HttpResponse, which may include update time, param
	 *            information will be read from here.
	 * @return : If sucessfully parsed header
	 */
	protected final boolean parseHeaders(final HttpResponse response) {
		boolean result = false;

		try {
			// Read objID
			Header head = response.getFirstHeader("G-ObjID");
			if (head != null) {
				this.objId = head.getValue().trim();
			}

			// Read update date
			head = response.getFirstHeader("G-UpdateTime");
			if (head != null) {
				String updateTimeStr = head.getValue().trim();
				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = simpleDate.parse(updateTimeStr);
				this.updateTime = date.getTime();
			}

			// Read G-FailUrl
			head = response.getFirstHeader("G-FailUrl");
			if (head != null)
				this.failUrl = head.getValue().trim();

			// Read G-ImpInfoUrl
			head = response.getFirstHeader("G-ImpInfoUrl");
			if (head != null) {
				this.impInfoUrl = head.getValue().trim();
			}

			// Read G-ActID.
			head = response.getFirstHeader("G-ActID");
			if (head != null) {
				this.actId = head.getValue().trim();
			}

			// Plugin type, "-1" when the header is missing.
			head = response.getFirstHeader("G-PluType");
			if (head != null) {
				this.pluType = head.getValue().trim();

			} else {
				this.pluType = "-1";
			}

			// PluStyle header: width and height are parsed but not used.
			head = response.getFirstHeader("G-PluStyle");
			if (head != null) {
				getJsonString(head.getValue().trim(), "width");
				getJsonString(head.getValue().trim(), "height");
			}

			result = true;
			Logger.info("Parse header response successfully.");

		} catch (Exception e) {
			Logger.warn("An error occured while parsing header response.", e.toString());
			result = false;
		}
		return result;
	}

	/**
	 * Parse and generate ad html content.
	 * 
	 * @param response
	 *            : HttpResponse object.
	 * @return : If parse success
	 */
	protected final boolean parseBody(final HttpResponse response) {
		boolean isSuccess = false;

		try {
			String strBody = null;
			String pluginImg = null;
			String materialImg = null;
			String closeImg = null;

			Header head = response.getFirstHeader("G-FailUrl");
			if (head != null)
				this.failUrl = head.getValue().trim();

			strBody = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (strBody == null || strBody.equals("")) {
				return false;
			}

			String htmlStr = getJsonString(strBody, "html");
			String imgsStr = getJsonString(strBody, "imgs");

			HttpResponse imgResponse = doRequest(getJsonString(imgsStr, "plugin_img"), true);
			if (imgResponse != null) {
				pluginImg = EntityUtils.toString(imgResponse.getEntity(), "UTF-8");

			} else {
				return false;
			}

			imgResponse = doRequest(getJsonString(imgsStr, "material_img"), true);
			if (imgResponse != null) {
				materialImg = EntityUtils.toString(imgResponse.getEntity(), "UTF-8");

			} else {
				return false;
			}

			imgResponse = doRequest(getJsonString(imgsStr, "close_img"), true);
			if (imgResponse != null) {
				closeImg = EntityUtils.toString(imgResponse.getEntity(), "UTF-8");

			} else {
				return false;
			}

			htmlBody = new StringBuilder(htmlStr);

			// Fill pluginImage
			int lastIndex = htmlBody.indexOf("[[[plugin_img]]]");
			htmlBody.replace(lastIndex, lastIndex + 16, pluginImg);

			// Fill material image
			lastIndex = htmlBody.indexOf("[[[material_img]]]");
			htmlBody.replace(lastIndex, lastIndex + 18, materialImg);

			// Fill close button image
			lastIndex = htmlBody.indexOf("[[[close_img]]]");
			htmlBody.replace(lastIndex, lastIndex + 15, closeImg);

			isSuccess = true;

		} catch (Exception e) {
			Logger.warn("An error occured while parsing body response.", e.toString());
			isSuccess = false;
		}
		return isSuccess;
	}
}
