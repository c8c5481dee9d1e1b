/*
 * Races one network path of a request: it resolves the owner's host through HostResolver, claims
 * addresses not yet tried in the owner's shared mIPTested set, and opens an HTTP(S) connection to
 * a claimed address until one yields a response code. Claiming happens under the owner's lock, so
 * a competing attempt on the other path never uses the same address. Whatever the outcome, run
 * ends by handing this attempt to owner.onConnect. The owner then reads the getters and may call
 * readResponse, closeStream or disconnect.
 */
package com.akamai.android.sdk.net;

import android.text.TextUtils;

import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

class ConnectionAttempt implements Runnable
{

	private boolean winner;

	/**
	 * Set when the secondary path (multiPath 2) gets a 204 whose Akamai-Multi-Path response header
	 * contains "abort".
	 */
	private boolean abortByGhost;

	private URLConnection connection;

	protected final int dnsType;

	protected final String label;

	private final AkaURLConnection owner;

	private IOException exception;

	/**
	 * False after a response code was obtained; true after a failure or when no address was left
	 * to try, and printed as "error" by toString.
	 */
	private boolean done = false;

	private String server;

	/**
	 * 1 marks the primary path and any other value the secondary, as pathName shows; it is also
	 * sent in the Akamai-Multi-Path request header.
	 */
	private final int multiPath;

	/**
	 * Counts addresses this attempt claimed from a result flagged IPv6; secondaryAttempts counts
	 * the others.
	 */
	private int primaryAttempts;

	private int secondaryAttempts;

	private int bytesRead = 0;
	private long firstByteTime = 0;

	ConnectionAttempt(AkaURLConnection owner, int dnsType, String label, int multiPath)
	{
		this.owner = owner;
		this.dnsType = dnsType;
		this.label = label;
		this.multiPath = multiPath;
	}

	/**
	 * Builds this.connection from the owner's settings for one resolved address; for plain HTTP
	 * the URL carries the IP and the Host header carries the domain, while HTTPS keeps the domain
	 * in the URL.
	 */
	private void configureConnection(boolean isSecure, String server, String domain) throws IOException
	{
		String newUrl = this.owner.mUrlString;
		if (!isSecure)
		{
			// For http request, use IP as host name
			if (server.contains(":"))
			{
				// An IPv6 literal must be bracketed in a URL, so 2001:db8::1 becomes
				// [2001:db8::1].
				server = "[" + server + "]";
			}
			// Only the first occurrence of the domain is replaced, and replaceFirst reads the
			// domain as a regular expression.
			newUrl = this.owner.mUrlString.replaceFirst(domain, server);
		}

		if (this.owner.mProxy == null)
		{
			this.connection = AkaHttpUtils.createUrl(newUrl, isSecure).openConnection();
		}
		else
		{
			this.connection = AkaHttpUtils.createUrl(newUrl, isSecure).openConnection(this.owner.mProxy);
		}

		if (!isSecure)
		{
			this.connection.setRequestProperty("Host", domain); // Keep the original host name
		}
		else if (this.owner.pinsSocketToIp())
		{
			// For SSL, we need to verify certificate is for domain name not IP
			HostPinnedSocketFactory socketFactory = new HostPinnedSocketFactory(server, domain);
			((HttpsURLConnection) this.connection).setSSLSocketFactory(socketFactory);
		}

		// Pass primary/fallback flag to server
		this.connection.setRequestProperty("Akamai-Multi-Path", Integer.toString(this.multiPath));

		// -1 means unset, leaving the connection's default timeout in place.
		if (this.owner.mConnectTimeout != -1)
		{
			this.connection.setConnectTimeout(this.owner.mConnectTimeout);
		}
		if (this.owner.mReadTimeout != -1)
		{
			this.connection.setReadTimeout(this.owner.mReadTimeout);
		}

		this.connection.setDoInput(this.owner.getDoInput());
		this.connection.setDoOutput(this.owner.getDoOutput());

		// A fixed length takes precedence over chunking; with neither set, no streaming mode is
		// chosen.
		if (this.owner.mFixedContentLength >= 0)
		{
			((HttpURLConnection) this.connection).setFixedLengthStreamingMode(this.owner.mFixedContentLength);
		}
		else if (this.owner.mChunkLength > 0)
		{
			((HttpURLConnection) this.connection).setChunkedStreamingMode(this.owner.mChunkLength);
		}

		((HttpURLConnection) this.connection).setRequestMethod(this.owner.mRequestMethod);

		if (this.owner.mRequestHeaders != null && this.owner.mRequestHeaders.size() > 0)
		{
			for (Map.Entry<String, String> entry : this.owner.mRequestHeaders.entrySet())
			{
				this.connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		((HttpURLConnection) this.connection).setInstanceFollowRedirects(false);

		// Getting the output stream connects, so the request properties set above go out with the
		// body.
		if (this.owner.mRequestMethod.equals("POST") && this.owner.mPostData != null)
		{
			OutputStream httpPostOutputStream = this.connection.getOutputStream();

			httpPostOutputStream.write(this.owner.mPostData);
			httpPostOutputStream.flush();
			httpPostOutputStream.close();
		}

		AkaHttpUtils.addCookies(connection, owner.getURL(), false);
	}

	/**
	 * Text for toString: the last exception, or "No distinct IP" when no address was ever claimed,
	 * else empty.
	 */
	private String describeError()
	{
		if (this.exception != null)
		{
			return this.exception.toString();
		}
		else
		{
			if (TextUtils.isEmpty(this.server))
			{
				return "No distinct IP";
			}
			else
			{
				return "";
			}
		}
	}

	private String pathName()
	{
		return this.multiPath == 1 ? "PRIMARY" : "SECONDARY";
	}

	// Reads the response body until it ends or more than maxReadSize bytes were read
	protected void readResponse(int maxReadSize)
	{
		InputStream in = null;
		try {
			in = new BufferedInputStream(this.connection.getInputStream());
			int n;
			int total = 0;
			boolean first = true;
			byte[] buf = new byte[2048];

			// Chunks may be shorter than the 2048-byte buffer; only the first non-empty read sets
			// firstByteTime.
			while ((n = in.read(buf)) != -1) {
				if (first) {
					this.firstByteTime = AnaUtils.getCurrentUTCTimeInMillis();
					first = false;
				}

				total += n;
				this.bytesRead = total;
				// The cap is checked after counting, so it can be overshot: with full 2048-byte
				// reads and maxReadSize 4096, totals go 2048, 4096, 6144 and reading stops with
				// bytesRead 6144.
				if (total > maxReadSize)
					break;

			}
		} catch (Exception ignore) {
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception ignore)
			{
			}
		}
	}

	protected void setWinner(boolean b)
	{
		this.winner = b;
	}

	protected boolean isAbortByGhost()
	{
		return this.abortByGhost;
	}

	protected boolean isWinner()
	{
		return this.winner;
	}

	protected int getMultiPath()
	{
		return this.multiPath;
	}

	protected IOException getException()
	{
		return this.exception;
	}

	protected URLConnection getConnection()
	{
		return this.connection;
	}

	protected boolean isDone()
	{
		return this.done;
	}

	protected String getServer()
	{
		return this.server;
	}

	protected int getBytesRead() {
		return bytesRead;
	}

	protected long getFirstByteTime() { return firstByteTime; }

	/**
	 * Any exception from disconnect is swallowed, so the call is harmless on a connection that
	 * never connected.
	 */
	protected void disconnect()
	{
		if (this.connection != null)
		{
			try
			{
				((HttpURLConnection) this.connection).disconnect();
			}
			catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * Failures from getInputStream, such as on an error status, are ignored.
	 */
	protected void closeStream()
	{
		if (this.connection != null)
		{
			try
			{
				InputStream in = connection.getInputStream();
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * Returns 0 instead of throwing when the connection is null or the call fails; the connection
	 * itself reports -1 for an unknown length.
	 */
	protected int getContentLength()
	{
		int len = 0;
		try
		{
			len = connection.getContentLength();
		}
		catch (Exception ignore)
		{
		}
		return len;
	}

	public int getPrimaryAttempts()
	{
		return this.primaryAttempts;
	}

	public int getSecondaryAttempts()
	{
		return this.secondaryAttempts;
	}

	public void run()
	{
		try
		{
			String domain = this.owner.getURL().getHost();

			HostResolver resolver = new HostResolver(this, domain);
			resolver.resolve();

			// Pass 0 tries the addresses the resolver already has; pass 1 waits for its later
			// result, so addresses that arrive late still get a try.
			for (int iteration = 0; iteration < 2; iteration++)
			{
				List<String> addresses;
				boolean ipv6;

				if (iteration == 0)
				{
					addresses = resolver.getAddresses();
					ipv6 = resolver.isFirstIpv6();
				}
				else
				{
					addresses = resolver.awaitResult();
					ipv6 = resolver.isLateIpv6();

					if (addresses.isEmpty())
					{
						// No point in making another try
						this.done = true;
						return;
					}
				}

				// Addresses are tried in the resolver's order, one at a time.
				for (String addr : addresses)
				{
					// Address claimed by this attempt in this step; empty when another attempt has it
					String firstUntestedAddr = "";
					synchronized (this.owner)
					{
						// Make sure IP address hasn't been tried before, like as primary
						// Connection and fallback are racing for their respective addresses
						if (!this.owner.mIPTested.contains(addr))
						{
							this.owner.mIPTested.add(addr);
							if (ipv6)
							{
								this.primaryAttempts++;
							}
							else
							{
								this.secondaryAttempts++;
							}
							firstUntestedAddr = addr;
						}
					}

					// This address was already claimed, by this or the competing attempt
					if (TextUtils.isEmpty(firstUntestedAddr))
					{
						// The second pass gives up here, while the first moves on to the next
						// address.
						if (iteration == 1)
						{
							// This is the last iteration, stop
							this.done = true;
							return;
						}
						continue;
					}

					try
					{
						this.server = firstUntestedAddr;

						// A failure here or in getResponseCode records the exception and moves to
						// the next address; a later success clears it.
						configureConnection(this.owner.mIsSecureRequest, this.server, domain);

						// When this method returns we will know whether a TCP connection
						// Was established successfully
						int responseCode = ((HttpURLConnection) this.connection).getResponseCode();

						// We've successfully established a connection. There was no exception
						this.exception = null;

						this.done = false;

						if (this.multiPath == 2 && responseCode == HttpURLConnection.HTTP_NO_CONTENT)
						{
							String headerValue = this.connection.getHeaderField("Akamai-Multi-Path");
							if (headerValue != null && headerValue.toLowerCase().contains("abort"))
							{
								this.abortByGhost = true;
								this.done = true;
							}
						}

						// Stop at the first address that answers; the rest stay unclaimed for the
						// competing attempt.
						return;
					}
					catch (IOException e)
					{
						this.exception = e;
						this.done = true;
					}
				}
			}
		}
		catch (IOException e)
		{
			this.exception = e;
			this.done = true;
		}
		finally
		{
			// Runs on every exit, including the early returns, so the owner hears about this
			// attempt exactly once per run.
			this.owner.onConnect(this);
		}
	}

	@Override
	public String toString()
	{
		return "type: " + pathName() + ", server: " + this.server + ", winner: " + this.winner + ", abortByGhost: " + this.abortByGhost + ", error: " + this.done + ", exception: " + describeError();
	}

	// This socket factory is designed for SSL connections in which IP addresses are used as hostnames
	static class HostPinnedSocketFactory extends SSLSocketFactory
	{
		/**
		 * One default factory is shared by all instances and does the real socket and TLS work.
		 */
		private static final SSLSocketFactory defaultFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

		private final String ip;
		private final String host;

		HostPinnedSocketFactory(String ip, String host)
		{
			this.ip = ip;
			this.host = host;
		}

		/**
		 * Hostname checks still use the domain from the URL, while the TCP socket goes to the
		 * pinned IP.
		 */
		@Override
		public Socket createSocket(String hostString, int port) throws IOException, UnknownHostException
		{
			// Prevent other requests without using hostname,
			// especially when this socket factory is reused for redirect URLs
			if (!hostString.equals(this.host))
			{
				return defaultFactory.createSocket(hostString, port);
			}

			// Create socket to IP address
			return defaultFactory.createSocket(this.ip, port);
		}

		@Override
		public Socket createSocket(String hostString, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException
		{
			return createSocket(hostString, port);
		}

		/**
		 * getHostName turns the address back into a name so the domain match in
		 * createSocket(String, int) can apply.
		 */
		@Override
		public Socket createSocket(InetAddress address, int port) throws IOException
		{
			return createSocket(address.getHostName(), port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
		{
			return createSocket(address.getHostName(), port);
		}

		/**
		 * The passed socket is not layered over; it is closed when autoClose is set and a fresh
		 * socket is created by host name.
		 */
		@Override
		public Socket createSocket(Socket plainSocket, String hostString, int port, boolean autoClose) throws IOException
		{
			if (autoClose)
			{
				plainSocket.close();
			}

			return createSocket(hostString, port);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}

			// Two factories are equal only when both the pinned IP and the domain match.
			if (obj instanceof HostPinnedSocketFactory)
			{
				HostPinnedSocketFactory hostPinnedSocketFactory = (HostPinnedSocketFactory) obj;
				return this.ip.equals(hostPinnedSocketFactory.ip) && this.host.equals(hostPinnedSocketFactory.host);
			}

			return false;
		}

		@Override
		public String[] getDefaultCipherSuites()
		{
			return defaultFactory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites()
		{
			return defaultFactory.getSupportedCipherSuites();
		}
	}
}
