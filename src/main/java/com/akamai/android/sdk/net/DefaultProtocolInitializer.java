/*
 * Installs a JVM-wide URL stream handler factory so that http and https URLs open through
 * AkaURLStreamHandler, after storing the platform's default handlers in StreamHandlerConfig. If
 * either default handler is unavailable or the factory cannot be installed, nothing is enabled and
 * URL keeps its built-in handlers.
 */
package com.akamai.android.sdk.net;

import com.akamai.android.sdk.Logger;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * 
 * Installs a URL stream handler factory for the http and https protocols.
 *
 */
class DefaultProtocolInitializer 
{
    /**
     * Set only after the factory is in place, so later init calls return early; a failed attempt
     * leaves it false, and the next call tries again.
     */
    static boolean initialized;

    static URLStreamHandler httpHandler;
    static URLStreamHandler httpsHandler;

    static synchronized void init() 
    {
    	Logger.dd( "AkaDefProtocolInit: def protocol init" );
        if (initialized) return;
        
        // Get default handlers
        httpHandler = AkaHttpUtils.getDefaultHandler(false);
        httpsHandler = AkaHttpUtils.getDefaultHandler(true);
        
	    // Abort if either default handler is missing and let the Android
	    // implementation do its thing
	    if (httpsHandler == null || httpHandler == null) 
	    {
	        return;
 		}
	    
	    try
	    {
			// Set up the URLStreamHandlerFactory
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() 
			{
				@Override
			    public URLStreamHandler createURLStreamHandler(String protocol) 
				{
					// Returning null for any other protocol makes URL fall back to its own handler
					// for that protocol.
					if( !protocol.equals("http") && !protocol.equals("https"))
					{
						return null;
					}
					return new AkaURLStreamHandler(protocol.equals("https"));
			    }
			});
			
			initialized = true;
			// The default handlers are published and the feature enabled only after the factory
			// was accepted.
			StreamHandlerConfig.httpHandler = httpHandler;
			StreamHandlerConfig.httpsHandler = httpsHandler;
			StreamHandlerConfig.enabled = true;
	    }
	    catch (Throwable ex)
	    {
	    	initialized = false;
	    	Logger.dd( "AkaDefProtocolInit: TP monitoring will not work" );
	    }
    }
}
