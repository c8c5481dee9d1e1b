/*
 * Resolves one host name for a ConnectionAttempt by racing an AAAA (IPv6) and an A (IPv4) lookup,
 * each served from a static DNS cache or by a ResolveTask on AkaURLConnection.executor. resolve
 * blocks until the first non-empty answer arrives or both lookups come back empty; that answer is
 * what getAddresses returns. A later non-empty answer for the other family becomes the late result
 * that awaitResult returns. Every lookup reports through onResult, which updates done, finished,
 * completedCount and error under the instance lock, while v6Lock lets a fresh IPv4 answer wait
 * briefly for IPv6. Answers are written back to the cache asynchronously.
 */
package com.akamai.android.sdk.net;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Resolves host names. Unlike {@link InetAddress#getAllByName}, this class
 * allows the hostnames to be resolved asynchronously.
 */
class HostResolver
{
	/**
	 * First non-empty answer; null when both lookups failed or before resolve finished.
	 */
	private List<String> addresses;
	private List<String> lateAddresses;
	
	private final ConnectionAttempt attempt;
	private final String hostname;
		
	/**
	 * Shared by all resolvers: localCache serves dnsType 1 and remoteCache every other type. The
	 * argument is only the map's initial capacity, and this code never removes entries.
	 */
	private static final DnsCache localCache = new DnsCache(10);
	private static final DnsCache remoteCache = new DnsCache(10);
	
	private boolean firstIsIpv6;
	private boolean lateIsIpv6;
	
	/**
	 * Set when a late answer or a failed lookup arrives, or on the platform resolver path;
	 * awaitResult waits on it.
	 */
	private transient volatile boolean finished;
	/**
	 * Set by the first non-empty answer or by the second failed lookup; resolve waits on it.
	 */
	private transient volatile boolean done;
	
	/**
	 * Counts only lookups that produced no addresses; reaching 2 means both families failed.
	 */
	private int completedCount = 0;
	/**
	 * First lookup error recorded; awaitResult throws it when no late answer exists.
	 */
	private IOException error;
	
	/**
	 * Set when the AAAA lookup answered empty, so an IPv4 answer need not wait for IPv6.
	 */
	private boolean ipv6Empty;
	private final Object v6Lock = new Object();
	
	public HostResolver(ConnectionAttempt attempt, String host)
	{
		super();
		
		this.attempt = attempt;
		hostname = host;
	}
	
	public void resolve() throws IOException
	{
		List<String> results = new ArrayList<String>();
		
		// For every dnsType other than 1, the attempt's label is the DNS server to query.
		String dns = attempt.label;
		
		// DNS type 1: the device's local DNS
		if (attempt.dnsType == 1)
		{
			dns = VocAccelerator.getInstance().getNetUtils().getLocalDns();
			// With no local DNS server or below API 21, the platform resolver answers
			// synchronously. finished is set without a late answer or error, so awaitResult then
			// returns an empty list at once.
			if (dns.isEmpty() || Build.VERSION.SDK_INT < 21)
			{
				InetAddress[] result = InetAddress.getAllByName(hostname);
				
				if(result != null)
				{
					for (InetAddress addr: result)
					{
						results.add(addr.getHostAddress());
					}
				}
				
				this.addresses = results;
				
				this.finished = true;
				
				return;
			}
		}
		
		List<String> localAAAA = null;
		List<String> localA = null;
		
		// This is thread safe
		
		DnsCache cache;
		if (attempt.dnsType == 1)
		{
			cache = HostResolver.localCache;
		}
		else
		{
			cache = HostResolver.remoteCache;
		}
		// lookup returns null on a miss or an expired entry. It returns an empty list for a cached
		// empty answer, and always for AAAA when the device has no IPv6.
		localAAAA = cache.lookup(this.hostname, DnsConfig.TYPE_AAAA);
		localA = cache.lookup(this.hostname, DnsConfig.TYPE_A);
		
		if (localAAAA == null)
		{
			AkaURLConnection.executor.submit(new ResolveTask(dns, DnsConfig.TYPE_AAAA));
		}
		else
		{
			// A cache hit is fed through onResult as a completed task on this thread, so cached
			// and fresh answers share the same race logic; an empty cached AAAA list also sets
			// ipv6Empty.
			ResolveTask task = new ResolveTask(dns, DnsConfig.TYPE_AAAA);
			task.addresses = localAAAA;
			task.status = localAAAA.isEmpty() ? DnsConfig.STATUS_EMPTY : DnsConfig.STATUS_FOUND;
			this.onResult(task);
		}
		
		if (localA == null)
		{
			AkaURLConnection.executor.submit(new ResolveTask(dns, DnsConfig.TYPE_A));
		}
		else
		{
			ResolveTask task = new ResolveTask(dns, DnsConfig.TYPE_A);
			task.addresses = localA;
			task.status = localA.isEmpty() ? DnsConfig.STATUS_EMPTY : DnsConfig.STATUS_FOUND;
			this.onResult(task);
		}
		synchronized(this)
		{
			// Loops to absorb spurious wakeups and ignores interrupts. Lookup errors are not
			// thrown here; awaitResult throws them.
			while (!this.done)
			{
				try
				{
					this.wait();
				}
				catch (InterruptedException ignore)
				{
				}
			}
		}
	}
	
	// Takes the result of a ResolveTask; the first non-empty result becomes the
	// primary one, a later one is kept as the late result.
	void onResult(ResolveTask task)
	{
		boolean isIpv6 = task.family == DnsConfig.TYPE_AAAA;
		if (!task.addresses.isEmpty())
		{
			// An IPv4 answer waits up to 25 ms unless AAAA is already known to be empty. Example:
			// A answers at 0 ms and AAAA at 10 ms; the AAAA thread wins, wakes this thread through
			// v6Lock, and IPv4 becomes the late answer.
			if (!isIpv6)
			{
				boolean done;
				synchronized(this)
				{
					done = this.done;
				}
				
				if (!done)
				{
					// Give the IPv6 result a short head start
					synchronized (this.v6Lock)
					{
						if (!this.ipv6Empty)
						{
							try
							{
								this.v6Lock.wait(25);
							}
							catch (InterruptedException ignore)
							{
							}
						}
					}
				}
			}
			
			// This local done means only that this task became the first answer; it shadows the
			// field.
			boolean done = false;
			
			synchronized(this)
			{
				if (!this.done)
				{
					this.done = true;
					this.firstIsIpv6 = isIpv6;
					this.addresses = task.addresses;
					this.notifyAll();
					done = true;
				}
			}
			
			// lateAddresses are protected by 'this'
			if (!done)
			{
				synchronized (this)
				{
					this.lateAddresses = task.addresses;
					this.lateIsIpv6 = isIpv6;
					this.finished = true;
					this.notifyAll();
				}
			}
			else if (isIpv6)
			{
				// Wakes an IPv4 answer that is still waiting, so it stops waiting and becomes the
				// late result.
				synchronized (this.v6Lock)
				{
					this.v6Lock.notifyAll();
				}
			}
		}
		else
		{
			// Only an AAAA answer with STATUS_EMPTY releases the IPv4 waiter; an AAAA error or
			// not-found leaves it to wait the full 25 ms.
			if (isIpv6 && task.status == DnsConfig.STATUS_EMPTY)
			{
				synchronized (this.v6Lock)
				{
					this.ipv6Empty = true;
					this.v6Lock.notifyAll();
				}
			}
			
			synchronized (this)
			{
				this.completedCount++;
				
				// A failure also sets finished. Example: AAAA returns addresses and A fails with
				// an error; awaitResult then throws that error, since no late answer exists.
				this.finished = true;
				
				if (this.error == null && task.error != null)
				{
					this.error = task.error;
				}
				
				// Both families failed, so resolve returns with addresses null.
				if (this.completedCount == 2)
				{
					this.done = true;
				}
				
				this.notifyAll();
			}
		}
	}
	
	// Returns the first successful result without waiting
	public List<String> getAddresses()
	{
		List<String> result;
		// An empty list means no lookup produced addresses.
		if (this.addresses == null)
		{
			result = new ArrayList<String>(0);
		}
		else
		{
			result = this.addresses;
		}
		
		return result;
	}
	
	public boolean isFirstIpv6()
	{
		return this.firstIsIpv6;
	}
	
	public boolean isLateIpv6()
	{
		return this.lateIsIpv6;
	}
	
	// Waits for the late result; throws the first lookup error if there is none
	public List<String> awaitResult() throws IOException
	{
		// lateAddresses is protected by 'this'
		synchronized(this)
		{
			// Returns as soon as finished is set, which a failed lookup can do before the other
			// lookup's answer is in.
			while (!this.finished)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ignore)
				{
				}
			}
		}
		
		List<String> result;
		
		if (this.lateAddresses == null)
		{
			if (this.error != null)
			{
				throw this.error;
			}
			
			result = new ArrayList<String>(0);
		}
		else
		{
			result = this.lateAddresses;
		}
		
		return result;
	}
	
	/**
	 * Resolves a single address family on a background thread and caches
	 * the result.
	 */
	private class ResolveTask implements Runnable
	{
		/**
		 * DNS server passed to the wrapper, with the queried record type beside it.
		 */
		final String dnsServer;
		final int family;
		List<String> addresses;
		IOException error;
		/**
		 * Stays -1 when the wrapper returned records; it is set from the response only when
		 * records is null.
		 */
		int status = -1;
		
		ResolveTask(String dnsServer, int family)
		{
			this.dnsServer = dnsServer;
			this.family = family;
		}
		
		/**
		 * The store runs later on a VocAccelerator task, so the cache may be updated after
		 * onResult has already used this answer.
		 */
		private void cacheResult(long ttl)
		{
			VocAccelerator.getInstance().submitTask(new Runnable()
			{
				@Override
				public void run()
				{
					DnsCache cache;
					
					if (attempt.dnsType == 1)
					{
						cache = HostResolver.localCache;
					}
					else
					{
						cache = HostResolver.remoteCache;
					}
					
					cache.store(HostResolver.this.hostname, family, addresses, ttl);
				}
			});
		}
		
		@Override
		public void run()
		{
			// A fresh list before any lookup, so onResult always sees a non-null list, even after
			// an error.
			this.addresses = new ArrayList<String>(2);
			try
			{
				ResponseSource w = DnsConfig.dnsWrapper;
				if (w != null)
				{
					DnsConfig.DnsResponse r = w.getResponse(HostResolver.this.hostname, this.family, this.dnsServer);

					if (r.records != null)
					{
						// Caches for the largest TTL among the records. Example: TTLs of 30 and
						// 300 seconds cache for 300,000 ms. An empty records array leaves
						// Long.MIN_VALUE, so nothing is cached.
						long ttlSec = Long.MIN_VALUE;
						for(DnsConfig.DnsRecord record: r.records)
						{
							this.addresses.add(record.address);
							
							if (record.ttlSeconds > ttlSec)
							{
								ttlSec = record.ttlSeconds;
							}
						}
						
						if (ttlSec > 0)
						{
							long ttlMs = TimeUnit.SECONDS.toMillis(ttlSec);
							this.cacheResult(ttlMs);
						}
					}
					else
					{
						// Not-found becomes an UnknownHostException kept as this task's error.
						// Empty is cached for 10 seconds. Any other status just yields no
						// addresses.
						this.status = r.status;
						if( this.status == DnsConfig.STATUS_NOT_FOUND )
						{
							throw new UnknownHostException("Unable to resolve host: " + HostResolver.this.hostname);
						}
						else if (this.status == DnsConfig.STATUS_EMPTY)
						{
							long ttlMs = DnsCache.emptyTtlMillis;
							this.cacheResult(ttlMs);
						}
					}
				}
				else
				{
					// No DNS wrapper available
		            AkaURLConnection.multiPathEnabled = false;
				}
			}
			catch (IOException ee)
			{
				this.error = ee;
			}
			finally
			{
				// Always reports back, even after an error, so the resolver's count of finished
				// lookups can reach 2.
				HostResolver.this.onResult(this);
			}
		}
	}
	
	private static class DnsCache
	{
		private final ConcurrentHashMap<DnsCacheKey, DnsCacheEntry> entries;
		static final long emptyTtlMillis = TimeUnit.SECONDS.toMillis(10);
		
		DnsCache(int maxSize)
		{
			this.entries = new ConcurrentHashMap<DnsCacheKey, DnsCacheEntry>(maxSize);
		}
		
		List<String> lookup(String host, int family)
		{
			// Without IPv6 support, AAAA always looks like a cached empty answer and is never
			// queried.
			if (family == DnsConfig.TYPE_AAAA && !VocAccelerator.getInstance().getNetUtils().isIPv6Supported())
			{
				return new ArrayList<String>();
			}
			else
			{
				long now = System.currentTimeMillis();
				
				List<String> result = null;
				DnsCacheKey lookup = new DnsCacheKey(host, family);
				DnsCacheEntry entry = this.entries.get(lookup);
				
				// An entry is still valid at its exact expiry millisecond.
				if (entry != null && entry.expiresAt >= now)
				{
					result = entry.addresses;
				}
				
				return result;
			}
		}
		
		/**
		 * Overwrites any entry for the same host and family; expiry is the current time plus ttl
		 * milliseconds.
		 */
		void store(String host, int family, List<String> addresses, long ttl)
		{
			DnsCacheKey store = new DnsCacheKey(host, family);
			DnsCacheEntry entry = new DnsCacheEntry(addresses, System.currentTimeMillis() + ttl);
			this.entries.put(store, entry);
		}
		
		/**
		 * Hashmap key
		 */
		private class DnsCacheKey
		{
			String host;
			int family;
			
			DnsCacheKey(String host, int family)
			{
				this.host = host;
				this.family = family;
			}
			
			@Override
			public boolean equals (Object obj)
			{
				boolean equal = false;
				
				if (obj != null && obj instanceof DnsCacheKey)
				{
					DnsCacheKey compare = (DnsCacheKey)obj;
					if (this.host.equals(compare.host) && this.family == compare.family)
					{
						equal = true;
					}
				}
				
				return equal;
			}
			
			@Override
			public int hashCode()
			{
				// Built from the same host and family that equals compares, so equal keys hash
				// alike.
				return (this.host + "/" + this.family).hashCode();
			}
		}
		
		/**
		 * Hashmap value
		 */
		private class DnsCacheEntry
		{
			List<String> addresses;
			long expiresAt;
			
			DnsCacheEntry(List<String> addresses, long expires)
			{
				this.addresses = addresses;
				this.expiresAt = expires;
			}
		}
	}
}
