package com.weldaza.fma.util;

import android.os.Build;
import android.util.Log;

import com.weldaza.fma.Application;
import com.weldaza.fma.constants.LogConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	private static final String TAG = HttpUtil.class.getSimpleName();
	
	private static boolean ENABLE_SOAP_RESPONSE_DEBUG = true;
	
	public static final String UTF_8 = "UTF-8";
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public static final int HTTP_OK = HttpURLConnection.HTTP_OK;
    public static DefaultHttpClient httpClient;
    public static String USER_AGENT = null;
	
	private static final int MAX_LENGTH = 4000;
	
	/**
	 * Default connection timeout when connecting to the server
	 */
	private static final int CONNECTION_TIMEOUT = 20000;

	/**
	 * Default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data
	 */
	private static final int SO_TIMEOUT = 20000;

	private static final int SOCKET_BUFFER_SIZE = 8192;

	/** Guards the shared client's credentials, see execute. */
	private static final ReentrantReadWriteLock CREDENTIALS_LOCK = new ReentrantReadWriteLock();

	/**
	 * One client is shared by every caller and built on first use. Each call replaces the shared
	 * credentials, or clears them when either value is null, so they apply to every later request
	 * until the next call.
	 */
	protected synchronized static HttpClient getHttpClient(String username, String password) {
		if (httpClient == null) {
			if (USER_AGENT == null) {
				// The package name needs at least three dot-separated segments, or indexing [2]
				// throws.
				String appName = Application.PACKAGE_NAME.split("\\.")[2]; //Example: com.weldaza.ethos
				String appVersion = Application.APP_VERSION;
				String androidVersion = Build.VERSION.RELEASE;
				String userLang = Application.LOCALE;
				String deviceModel = getDeviceName();
				final String USER_AGENT_TEMPLATE = "%s/%s (Linux; Android %s; %s; %s) Mobile FMA";
				// Built once per process, so later changes to the locale or version do not reach
				// the header.
				USER_AGENT = String.format(USER_AGENT_TEMPLATE, appName, appVersion, androidVersion, userLang, deviceModel);
			}

			httpClient = createHttpClient(USER_AGENT);
			if (LogConstants.DEBUG) Log.d(TAG, "httpClient.getParams()=" + toString(httpClient.getParams()));
			if (LogConstants.DEBUG) Log.d(TAG, "httpClient.getConnectionManager()=" + httpClient.getConnectionManager());
		}

		if (username != null && password != null) {
			// allow this http client to authenticate using the passed in credentials.
			// TODO limit this to a certain domain
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(username, password));
		} else {
			httpClient.getCredentialsProvider().clear();
		}
		return httpClient;
	}
	
	/**
	 * Sends the request through the shared client with the given credentials (none when either is
	 * null). The client holds one set of credentials and each request replaces them, so a request
	 * that sets them never runs beside any other request, while requests without them may run
	 * together. Only sending is guarded; the response body is read after the lock is released.
	 */
	private static HttpResponse execute(HttpUriRequest request, String username, String password) throws IOException {
		Lock lock = username != null && password != null ? CREDENTIALS_LOCK.writeLock() : CREDENTIALS_LOCK.readLock();
		lock.lock();
		try {
			return getHttpClient(username, password).execute(request);
		} finally {
			lock.unlock();
		}
	}

    /** Returns the consumer friendly device name */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. When the model already starts with the manufacturer, the
        // manufacturer is not repeated.
        if (model.startsWith(manufacturer)) {
            return StringUtil.capitalize(model);
        } else {
            return StringUtil.capitalize(manufacturer) + " " + model;
        }
    }	

	/**
	 * Extracts the value of the Http Status Code from an HttpResponse.
	 * 
	 * @param httpResponse The response to extract from.
	 * @return The int value representing the response Status Code.
	 */
	protected static int getResponseCode(HttpResponse httpResponse) {
		return httpResponse.getStatusLine().getStatusCode();
	}
	
	public static JSONObject executeHttpGetJSONObjectRequest(String uri) throws IllegalStateException, IOException, JSONException {
		return executeHttpGetJSONObjectRequest(uri, null, null);
	}

	public static JSONObject executeHttpGetJSONObjectRequest(String uri, String username, String password) throws IllegalStateException, IOException,
			JSONException {
		return executeHttpGetJSONObjectRequest(uri, "GET", new ArrayList<NameValuePair>(), username, password);
	}

	public static JSONObject executeHttpGetJSONObjectRequest(String uri, String method, List<NameValuePair> params, String username, String password)
			throws IllegalStateException, IOException, JSONException {
		String response = executeHttpGetRequest(uri, method, params, username, password);
		if (LogConstants.DEBUG) Log.d(TAG, "request completed for uri: " + uri);
		if (LogConstants.DEBUG) Log.d(TAG, "response: " + response);
		return new JSONObject(response);
	}
	
	public static Object executeHttpGetJSONRequest(String uri) throws IllegalStateException, IOException, JSONException {
		return executeHttpGetJSONRequest(uri, null, null);
	}

	public static Object executeHttpGetJSONRequest(String uri, String username, String password) throws IllegalStateException, IOException,
			JSONException {
		return executeHttpGetJSONRequest(uri, "GET", username, password);
	}

	public static Object executeHttpGetJSONRequest(String uri, String method, String username, String password) throws IllegalStateException,
			IOException, JSONException {
		String response = executeHttpGetRequest(uri, method, new ArrayList<NameValuePair>(), username, password);
		// Only the first character decides the type. A body starting with '[' is parsed as a
		// JSONArray, anything else as a JSONObject.
		if (!response.startsWith("[")) {
			JSONObject json = new JSONObject(response);
			if (LogConstants.DEBUG) Log.d(TAG, "Debug: JSON Response= " + json);
			return json;
		}

		JSONArray json = new JSONArray(response);
		if (LogConstants.DEBUG) Log.d(TAG, "Debug: JSON Response= " + json);
		return json;
	}

	public static String executeHttpGetRequest(String uri, String method, List<NameValuePair> parameters, String username, String password)
			throws IllegalStateException, IOException {
		String returnString;

		// The method is matched case-insensitively. Anything other than POST becomes a GET built
		// from the uri alone, so parameters are dropped.
		if ("POST".equals(method.toUpperCase())) {
			HttpPost httpMethod = new HttpPost(uri);
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(parameters);
			httpMethod.setEntity(urlEncodedFormEntity);
			returnString = executeHttpGetRequest(httpMethod, username, password);
		} else {
			returnString = executeHttpGetRequest(uri, username, password);
		}

		return returnString;
	}
	
	/**
	 * Performs a GET HTTP method on the specified uri.
	 * 
	 * @param uri
	 * @param username
	 * @param password
	 * @return The content of the response returned from the server
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static String executeHttpGetRequest(String uri, String username, String password) throws IllegalStateException, IOException {
		HttpGet httpget = new HttpGet(uri);
		return executeHttpGetRequest(httpget, username, password);
	}

	public static String executeHttpGetRequest(HttpRequestBase httpmethod, String username, String password) throws IllegalStateException, IOException {
		String responseContent;
		HttpResponse httpResponse = execute(httpmethod, username, password);
		HttpEntity entity = httpResponse.getEntity();

		// The status code is looked at only when there is no body. Any response that has a body is
		// returned as content whatever its status.
		if (entity == null) {
			int responseCode = getResponseCode(httpResponse);
			throw new IOException("Unexpected HTTP server response (response code=" + responseCode + ")");
		}

		BufferedReader rd = null;
		try {
			try {
				// Lines are rejoined with LINE_SEPARATOR, so line endings are normalised and a
				// separator always follows the last line. For example, "a\r\nb" becomes "a\nb\n"
				// when the separator is "\n".
				rd = new BufferedReader(new InputStreamReader(entity.getContent()));
				StringBuilder resultString = new StringBuilder();
				String line = null;

				while ((line = rd.readLine()) != null) {
					resultString.append(line);
					resultString.append(LINE_SEPARATOR);
				}

				responseContent = resultString.toString();
			} catch (RuntimeException ex) {
				// In case of an unexpected exception you may want to abort the HTTP request in order to
				// shut down the underlying connection immediately.
				httpmethod.abort();
				// Only runtime failures abort the connection. An IOException still closes the
				// reader through the finally block.
				throw ex;
			}
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					Log.w(TAG, "Exception closing BufferedReader", e);
				}
			}
		}

		return responseContent;
	}

    /**
     * The caller must close the returned Reader. In the streaming branch it reads straight from
     * the open connection.
     */
    public static Reader executeHttpSoapRequest(final String uri, final String soapAction, final String soapRequestMessage) throws Exception {
		if (LogConstants.DEBUG) {
			Log.d(TAG, "SOAP request uri = " + uri);
		}
		if (LogConstants.DEBUG) {
			Log.d(TAG, "SOAP request action = " + soapAction);
		}
		if (LogConstants.DEBUG) {
			Log.d(TAG, "SOAP request message = " + soapRequestMessage);
		}

		HttpPost httpPost = new HttpPost(uri);

		StringEntity stringEntity = new StringEntity(soapRequestMessage, UTF_8);
		stringEntity.setContentType("text/xml");//Tell the contentType of the entity, otherwise the server doesn't know
		httpPost.setEntity(stringEntity);

        httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
		httpPost.setHeader("SOAPAction", soapAction);

		HttpResponse httpResponse = execute(httpPost, null, null);
		HttpEntity entity = httpResponse.getEntity();

		if (entity == null) {
			int responseCode = getResponseCode(httpResponse);
			throw new IOException("Unexpected HTTP server response (response code=" + responseCode + ")");
		}

		try {
			Reader inputReader = null;
			// TODO remove this once logging within string is working
			if (LogConstants.DEBUG && ENABLE_SOAP_RESPONSE_DEBUG) {
				// The whole body is read into memory so it can be both logged and returned.
				String responseStr = EntityUtils.toString(entity, UTF_8);
				inputReader = new StringReader(responseStr);
				if (LogConstants.DEBUG) Log.d(TAG, "SOAP response (" + (responseStr != null ? responseStr.length() : 0) + ") = ");

				logBigString(responseStr);
			} else {
				inputReader = new BufferedReader(new InputStreamReader(entity.getContent(), UTF_8));
			}
			return inputReader;
		} catch (RuntimeException ex) {
			// In case of an unexpected exception you may want to abort the HTTP request in order to
			// shut down the underlying connection immediately.
			httpPost.abort();
			throw ex;
		}
    }	

	public static String buildFullUri(String baseUri, String relativeApiMethodUri, List<NameValuePair> params) {
		return buildFullUri(baseUri, null, null, relativeApiMethodUri, params);
	}
	
	/**
	 * Names are appended as given and only values are URL-encoded. A '?' is added before the first
	 * parameter only when the relative uri has none. For example, "/c" with a=1 and b="x y" gives
	 * "/c?a=1&b=x+y". baseUri and relativeApiMethodUri are joined with no separator.
	 */
	public static String buildFullUri(String baseUri, String username, String password, String relativeApiMethodUri, List<NameValuePair> params) {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(baseUri); //base URI
		stringBuilder.append(relativeApiMethodUri); //relative URI to the particular Web service API method
		if (params != null && params.size() > 0) { //Add query string parameters if exist
			boolean firstTime = true;
			for (NameValuePair pair : params) {
				if (firstTime && !relativeApiMethodUri.contains("?")) {
					firstTime = false;
					stringBuilder.append('?');
				} else {
					stringBuilder.append('&');
				}
				stringBuilder.append(pair.getName());
				stringBuilder.append('=');
				try {
					stringBuilder.append(URLEncoder.encode(pair.getValue(), UTF_8));
				} catch (UnsupportedEncodingException e) {
					new RuntimeException("Unexpected exception", e);//Shouldn't happen
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Used only for debug logging.
	 */
	private static String toString(HttpParams httpParams) {
		StringBuilder stringBuilder = new StringBuilder();
		if (httpParams != null) {
			stringBuilder.append("connectionTimeout=");
			stringBuilder.append(HttpConnectionParams.getConnectionTimeout(httpParams));
			stringBuilder.append("-");

			stringBuilder.append("soTimeout=");
			stringBuilder.append(HttpConnectionParams.getSoTimeout(httpParams));

			stringBuilder.append("userAgent=");
			stringBuilder.append(httpParams.getParameter(CoreProtocolPNames.USER_AGENT));
		}
		return stringBuilder.toString();
	}

    /**
     * With redirects off, a 3xx response comes back as an ordinary response and its body is
     * returned as content.
     */
    private static DefaultHttpClient createHttpClient(String userAgent) {
        HttpParams params = new BasicHttpParams();

        // Turn off stale checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Default connection and socket timeout of 20 seconds.
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT); 
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

        // Don't handle redirects -- return them to the caller.
        HttpClientParams.setRedirecting(params, false);

        //set the specified user agent in the params
        HttpProtocolParams.setUserAgent(params, userAgent);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http and https are registered, so other schemes cannot be executed.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));      
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A thread-safe connection manager is needed because the single client is shared across
        // threads.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(manager, params);
    }
    
    /**
     * Log entries are limited in length, so the text is logged in chunks of MAX_LENGTH characters.
     * For example, 9000 characters give chunks of 4000, 4000 and 1000, and exactly 4000 gives one
     * chunk.
     */
    public static void logBigString(String responseString) {
		String remainder = responseString;
		if (responseString != null) {
			while (remainder.length() > MAX_LENGTH) {
                if (LogConstants.DEBUG) Log.d(TAG, remainder.substring(0, MAX_LENGTH));
				remainder = remainder.substring(MAX_LENGTH);
			 }
		}
        if (LogConstants.DEBUG) Log.d(TAG, remainder);
	}
}
