/*
 * Holds the DNS record types and lookup status codes used by HostResolver, and loads the DNS
 * lookup implementation by reflection.
 */
package com.akamai.android.sdk.net;

class DnsConfig
{
	static int TYPE_A = 1;
	static int TYPE_AAAA = 28;
	
	static int STATUS_FOUND = 0;
	static int STATUS_EMPTY = 4;
	static int STATUS_NOT_FOUND = 3;
	
	/**
	 * Created once at class initialization; it is null when the class cannot be loaded or
	 * instantiated, and HostResolver then treats every lookup as empty.
	 */
	static final ResponseSource dnsWrapper = createDnsWrapper();
	
	private static ResponseSource createDnsWrapper()
	{
		try
		{
			return (ResponseSource)(Class.forName("com.akamai.android.sdk.net.DNSWrapperImpl")).newInstance();
		}
		catch(Exception ex)
		{
		}
		
		return null;
	}
	
	static class DnsRecord
	{
		String address;
		long ttlSeconds;
		
		DnsRecord(String address, long ttl)
		{
			this.address = address;
			this.ttlSeconds = ttl;
		}
	}
	
	static class DnsResponse
	{
		/**
		 * records is null when the response has no answer; status then tells found, empty and
		 * not-found apart.
		 */
		DnsRecord[] records;
		int status; 
	}
}
