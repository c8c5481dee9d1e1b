package com.akamai.android.sdk.net;

import java.io.IOException;

/**
 * Supplies a DNS response for a host: its records of the given family (DnsConfig.TYPE_A or
 * TYPE_AAAA), asked of the given DNS server.
 */
interface ResponseSource
{
	DnsConfig.DnsResponse getResponse(String host, int family,String dnsServer) throws IOException;
}
