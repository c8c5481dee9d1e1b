package com.akamai.android.sdk.net.webkit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles WebView GET requests itself through HttpURLConnection. Returning null leaves a request
 * to the WebView's standard loading.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AkaWebViewL21Client extends WebViewClient	
{
	// MIME types, besides images, that are served through a lazily fetched response
	private static HashSet<String> allowedMimeTypes;
	static
	{
		allowedMimeTypes = new HashSet<String>();
		allowedMimeTypes.add("text/plain");
		allowedMimeTypes.add("text/xml");
		allowedMimeTypes.add("text/css");
		allowedMimeTypes.add("application/pdf");
		allowedMimeTypes.add("application/zip");
		allowedMimeTypes.add("application/json");
		allowedMimeTypes.add("application/x-font");
	}

	/**
	 * Reason phrases used when the server sends none. A 2xx code missing here, with no server
	 * phrase, is left to the WebView.
	 */
	private static HashMap<Integer, String> statusMessages;
	static
	{
		statusMessages = new HashMap<Integer, String>();
		statusMessages.put(200, "OK");
		statusMessages.put(201, "Created");
		statusMessages.put(202, "Accepted");
		statusMessages.put(203, "Non-Authoritative Information");
		statusMessages.put(204, "No Content");
		statusMessages.put(205, "Reset Content");
		statusMessages.put(206, "Partial Content");
		statusMessages.put(207, "Multi-Status");
		statusMessages.put(208, "Already Reported");
		statusMessages.put(226, "IM Used");
	}

	CookieManager cookieManager;

	// Use the default cookie handler, or install one that accepts all cookies
	public AkaWebViewL21Client()
	{
		// Installing a default cookie handler affects every HttpURLConnection in the process.
		CookieHandler cookieHandler = java.net.CookieHandler.getDefault();
		if (cookieHandler instanceof CookieManager)
		{
			this.cookieManager = (CookieManager) cookieHandler;
		}
		else
		{
			this.cookieManager = new CookieManager();
			this.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			java.net.CookieHandler.setDefault(this.cookieManager);
		}
	}

	// Decides whether a request is a simple, non-CORS request for an image or one of the allowed MIME types
	private boolean isSimpleCorsRequest(Map<String, String> headers, String mimeType)
	{
		// A null header map is treated as not simple.
		if (headers == null)
		{
			return false;
		}

		// Any of these headers marks a CORS request.
		if (headers.containsKey("Origin") || headers.containsKey("Access-Control-Request-Headers") || headers.containsKey("Access-Control-Request-Method"))
		{
			return false;
		}

		if (mimeType.startsWith("image/") || allowedMimeTypes.contains(mimeType))
		{
			return true;
		}

		return false;
	}

	// Adds cookies from the cookie store if it hasn't expired.
	private void addCookies(Map<String, String> headers, String url)
	{
		try
		{
			URI uri = new URI(url);
			CookieStore store = this.cookieManager.getCookieStore();
			List<HttpCookie> list = store.get(uri);
			StringBuilder cookieHeader = new StringBuilder();
			for (HttpCookie cookie : list)
			{
				if (cookie.hasExpired())
				{
					continue;
				}

				// Pairs accumulate, e.g. a=1 and b=2 give "a=1; b=2; ". With no unexpired cookie,
				// no Cookie header is set.
				cookieHeader.append(String.format("%s=%s; ", cookie.getName(), cookie.getValue()));
				headers.put("Cookie", cookieHeader.toString());
			}
		}
		catch (Exception ex)
		{
			// An invalid URL leaves the headers unchanged.
			Logger.d("AkaWebViewL21Client Failed to construct URI ", ex);
		}
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
	{
		String method = request.getMethod();

		// A null or empty method is treated as GET.
		if (!TextUtils.isEmpty(method) && !method.equalsIgnoreCase("GET"))
		{
			return null;
		}

		// Derive MIME from URL
		String mimeType = "";
		String url = request.getUrl().toString();
		String extension = AkaHttpUtils.getFileExtensionFromUrl(url);

		if (extension != null)
		{
			// The lookup may return null; the emptiness check below covers null too.
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		if (TextUtils.isEmpty(mimeType))
		{
			if (extension != null && extension.equals("js"))
			{
				mimeType = "application/x-javascript";
			}

			if (extension != null && extension.equals("json"))
			{
				mimeType = "application/json";
			}
		}

		// Without a MIME type, or for range requests, leave the request to the standard behavior
		if (TextUtils.isEmpty(mimeType) || (request.getRequestHeaders() != null && request.getRequestHeaders().containsKey("Range")))
		{
			return null;
		}

		// Simple requests get a response that fetches the resource only when its data is read
		if (isSimpleCorsRequest(request.getRequestHeaders(), mimeType))
		{
			return new CookieAwareResponse(request, mimeType);
		}

		// Otherwise fetch the resource now and hand the response to the WebView
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = (HttpURLConnection) new URL(url).openConnection();

			for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet())
			{
				urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
			}

			Context context = VocAccelerator.getInstance().getAppContext();
			if (context != null)
			{
				urlConnection.setRequestProperty("X-Requested-With", context.getPackageName());
			}

			urlConnection.connect();

			int statusCode = urlConnection.getResponseCode();
			// "text/html; charset=ISO-8859-1" gives the MIME type text/html and the encoding
			// ISO-8859-1, unless a Content-Encoding header is present.
			mimeType = urlConnection.getContentType();
			String encoding = urlConnection.getContentEncoding();

			if (!TextUtils.isEmpty(mimeType))
			{
				if (TextUtils.isEmpty(encoding))
				{
					encoding = charsetOf(mimeType);
				}
				mimeType = mimeType.split(";")[0];
			}

			if (TextUtils.isEmpty(encoding))
			{
				encoding = "UTF-8";
			}

			if (statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) // Only 2xx responses are handled here
			{
				urlConnection.disconnect();
				return null;
			}

			String message = null;
			if (!TextUtils.isEmpty(urlConnection.getResponseMessage()))
			{
				message = urlConnection.getResponseMessage();
			}
			else
			{
				message = AkaWebViewL21Client.statusMessages.get(statusCode);
			}

			if (TextUtils.isEmpty(message)) // Unknown status code, defer everything to the standard WebViewClient
			{
				urlConnection.disconnect();
				return null;
			}

			Map<String, String> headers = AkaHttpUtils.convertToWebViewHeaders(urlConnection.getHeaderFields(), false);
			addCookies(headers, url);
			// The WebView takes over the stream; the connection is disconnected only on failure or
			// when the request is left to the WebView.
			return new WebResourceResponse(mimeType, encoding, urlConnection.getResponseCode(), message, headers, urlConnection.getInputStream());
		}
		catch (Exception ex)
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
			Logger.e("AkaWebViewL21Client: Unable to process request: " + request.getUrl(), ex);
		}

		return null;
	}

	// The charset parameter of a content type: "text/html; charset=ISO-8859-1" gives ISO-8859-1,
	// and a type without one gives null.
	private static String charsetOf(String contentType)
	{
		String encoding = null;
		for (String part : contentType.split(";"))
		{
			part = part.trim();
			if (part.toLowerCase(Locale.ENGLISH).startsWith("charset="))
			{
				encoding = part.substring("charset=".length());
			}
		}
		return encoding;
	}

	// Response whose data is fetched only when the WebView reads it
	private class CookieAwareResponse extends WebResourceResponse
	{
		private WebResourceRequest request;

		public CookieAwareResponse(WebResourceRequest request, String mimeType)
		{
			// The data is supplied through getData, not through the constructor.
			super(mimeType, "UTF-8", null);
			this.request = request;
		}

		@Override
		public InputStream getData()
		{
			// Every call returns a new stream, and each stream fetches the resource on its own.
			return new LazyFetchStream(request, this);
		}

		@Override
		public String getEncoding()
		{
			String encoding = super.getEncoding();
			return TextUtils.isEmpty(encoding) ? "UTF-8" : encoding;
		}

		@Override
		public Map<String, String> getResponseHeaders()
		{
			// Cookies are added again on every call.
			Map<String, String> headers = super.getResponseHeaders();
			if (headers == null)
			{
				headers = new HashMap<String, String>();
			}

			addCookies(headers, request.getUrl().toString());
			return headers;
		}
	}

	// Delegating stream that opens the connection to the server on the first read
	// And fills in the response's MIME type, encoding and headers
	private class LazyFetchStream extends InputStream
	{
		private WebResourceRequest	request;
		private InputStream delegate;
		private boolean fetched;
		private WebResourceResponse response;

		public LazyFetchStream(WebResourceRequest request, WebResourceResponse response)
		{
			this.request = request;
			this.fetched = false;
			this.response = response;
		}

		/**
		 * fetched is set only after success, so after a non-IO failure every read tries again and
		 * returns -1.
		 */
		private void ensureFetched() throws IOException
		{
			try
			{
				if (!fetched)
				{
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(this.request.getUrl().toString()).openConnection();

					for (Map.Entry<String, String> entry : this.request.getRequestHeaders().entrySet())
					{
						urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
					}

					Context context = VocAccelerator.getInstance().getAppContext();
					if (context != null)
					{
						urlConnection.setRequestProperty("X-Requested-With", context.getPackageName());
					}

					// The response's MIME type, encoding and headers change here, at the first
					// read, not when the response is created.
					// Split as the eager path does: "text/css; charset=UTF-8" gives text/css and UTF-8.
					String contentType = urlConnection.getContentType();
					String encoding = urlConnection.getContentEncoding();
					if (!TextUtils.isEmpty(contentType) && TextUtils.isEmpty(encoding))
					{
						encoding = charsetOf(contentType);
					}
					response.setMimeType(TextUtils.isEmpty(contentType) ? contentType : contentType.split(";")[0]);
					response.setEncoding(encoding);
					response.setResponseHeaders(AkaHttpUtils.convertToWebViewHeaders(urlConnection.getHeaderFields(), false));
					delegate = urlConnection.getInputStream();
					fetched = true;
				}
			}
			catch (Exception e)
			{
				if (e instanceof IOException) // Other exceptions leave the stream empty
				{
					throw e;
				}
			}
		}

		@Override
		public int available() throws IOException
		{
			if (fetched && delegate != null)
			{
				return delegate.available();
			}

			// Before the fetch this reports 0.
			return super.available();
		}

		@Override
		public void close() throws IOException
		{
			// Closing before the fetch does nothing, and a later read still fetches.
			if (fetched && delegate != null)
			{
				delegate.close();
			}
		}

		@Override
		public void mark(int readLimit)
		{
			if (fetched && delegate != null)
			{
				delegate.mark(readLimit);
			}
		}

		@Override
		public boolean markSupported()
		{
			if (fetched && delegate != null)
			{
				return delegate.markSupported();
			}

			return super.markSupported();
		}

		@Override
		public int read() throws IOException
		{
			this.ensureFetched();

			if (fetched && delegate != null)
			{
				return delegate.read();
			}

			return -1;
		}

		@Override
		public int read(byte[] buffer) throws IOException
		{
			this.ensureFetched();
			if (fetched && delegate != null)
			{
				return delegate.read(buffer);
			}
			return -1;
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
		{
			this.ensureFetched();
			if (fetched && delegate != null)
			{
				return delegate.read(buffer, byteOffset, byteCount);
			}

			return -1;
		}

		@Override
		public synchronized void reset() throws IOException
		{
			if (fetched && delegate != null)
			{
				delegate.reset();
			}
		}

		@Override
		public long skip(long byteCount) throws IOException
		{
			if (fetched && delegate != null)
			{
				return delegate.skip(byteCount);
			}

			// Before the fetch, the base skip discards data through read, so skipping also
			// triggers the fetch.
			return super.skip(byteCount);
		}
	}
}
