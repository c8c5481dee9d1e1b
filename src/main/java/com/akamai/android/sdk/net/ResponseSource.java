package com.akamai.android.sdk.net;

import java.io.IOException;

/**
 * Supplies a DNS response for a host, with the lookup bounded by the given timeout.
 */
interface ResponseSource
{
	DnsConfig.DnsResponse getResponse(String host, int timeout,String dnsSespObjectName) throws IOException;
}
