/*
 * Wraps a connection's response stream so that every read is counted and reported to the
 * AkaURLConnection, and every IOException is recorded on the connection before it is rethrown. The
 * first byte read fires onUserReadStart once, and the end of the stream or close fires
 * onReadComplete once with the byte total. When the connection asks for foreground caching and the
 * stream supports mark, the constructor marks the start. If the reader reached the end within the
 * size limit, close rewinds to that mark and hands the stream to AnaDownloadManager on its
 * foreground cache executor, and that task then closes the stream.
 */
package com.akamai.android.sdk.net;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;
import java.io.InputStream;

class CachingInputStream extends InputStream
{
	private InputStream stream;
	private boolean eof;
	/**
	 * One-shot guards: each notification reaches the connection at most once, however many reads,
	 * end-of-stream hits or close calls happen.
	 */
	private boolean readStartReported;
	private boolean readCompleteReported;
	private AkaURLConnection connection;

	/**
	 * Sum of the counts returned by the read methods; close compares it with the cache limit and
	 * passes it to the download manager.
	 */
	private long bytesRead = 0;
	private boolean closed;
	
	public CachingInputStream(InputStream stream, AkaURLConnection connection)
	{
		this.stream = stream;
		
		// Marks only when the stream supports it, because close later calls reset, which needs a
		// mark.
		if (this.stream.markSupported())
		{
			if (connection.shouldForegroundCache())
			{
				// Mark one byte past the largest size that is cached in the foreground
				this.stream.mark(3000001);
			}
		}

		this.connection = connection;
	}

    /**
     * Called both at end of stream and from close. The flag makes the second call a no-op, so the
     * byte total is reported once, using whatever bytesRead was at the first call.
     */
    private void notifyReadComplete()
    {
        if (!readCompleteReported)
        {
            readCompleteReported = true;
            if (connection != null)
            {
                connection.onReadComplete(bytesRead);
            }
        }
    }
    
    /**
     * Runs on the foreground cache thread after close has reset the stream. The stream, now back
     * at the mark, is read again by the download manager, with the original byte count as the
     * expected size.
     */
    private void saveToForegroundCache(String id, AkaResponseHeaderParser rspHeader) throws IOException
    {
    	Logger.dd( "AkaInpStream: Foreground caching: saving url: "+connection.mUrlString );
    	
    	AnaDownloadManager aDownloadManager = AnaDownloadManager.getInstance(connection.mAccelerator.getAppContext());
    	aDownloadManager.downloadFromInputStream(connection.mUrlString, stream, id, rspHeader, this.bytesRead);
    }
	
	/**
	 * Example: 2,999,999 bytes qualifies, while 0 bytes (nothing read) or 3,000,000 bytes does
	 * not. It is always false when mark is unsupported, since no mark was set then.
	 */
	private boolean isWithinCacheLimit(long bytesRead)
	{
		return (bytesRead > 0 && bytesRead < 3000000L && stream.markSupported());
	}
	
    /**
     * Used on the caching cleanup paths, where a failed close should not replace the exception or
     * result already being handled, so any exception is swallowed.
     */
    private void closeStream()
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            	
            }
        }
    }
	
    private void notifyReadStart()
    {
        if (!readStartReported)
        {
            readStartReported = true;
            if (connection != null)
            {
                connection.onUserReadStart(AnaUtils.getCurrentUTCTimeInMillis());
            }
        }
    }
    
	@Override
	public int available() throws IOException
	{
		try
		{
			return stream.available();
		}
		catch(IOException ex)
		{
			connection.updateException(ex);
			throw ex;
		}
	}

	@Override
	public void close() throws IOException
	{
		// Reports completion even when the caller closes before reaching the end of the stream.
		notifyReadComplete();
        if (closed)
        {
            return;
        }
		
		boolean isMarked = true;
		
		// Set before any work, so a repeated close returns early instead of submitting a second
		// cache job for the same stream.
		closed = true;
		
		if (connection.shouldForegroundCache())
		{
			if (!isWithinCacheLimit(bytesRead))
			{
				Logger.dd( "AkaInpStream: Foreground caching, outside bounds, skip: " + bytesRead );
				
				isMarked = false;
			}
			
			// Caches only a body that was read to the end and fits the limit; every other case
			// closes the stream at once in the else branch below.
			if (isMarked && eof)
			{
				try
				{
					// rewind to the mark so the whole content can be cached
					stream.reset();
					
					AnaDownloadManager aDownloadManager = AnaDownloadManager.getInstance(connection.mAccelerator.getAppContext());
					
					// The stream is left open here; the submitted task owns it from now on and
					// closes it in its finally block, whatever the outcome.
					aDownloadManager.getForegroundCacheHandler().submit(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								VocService vocService = VocService.createVocService(connection.mAccelerator.getAppContext());
								// Skips caching unless the service registration is active and the
								// response headers allow a download.
								if( (vocService.getRegistrationStatus().isActive()))
								{
									String id = connection.mAccelerator.getFeedManager().getIdByUrl(connection.mUrlString);									
									AkaResponseHeaderParser rspHeader = new AkaResponseHeaderParser(connection.getResponseHeaders(true));
									if( rspHeader.canDownload() )
									{									
										saveToForegroundCache(id, rspHeader);
									}
									else
									{
										Logger.dd( "AkaInpStream: Foreground caching: Content not downloadable, url: " + connection.mUrlString );
									}
								}
								else
								{
									Logger.dd( "AkaInpStream: Foreground caching, not registered, skip" );
								}
							}
							catch (Exception ee)
							{
								Logger.e("AkaInpStream: Foreground caching: ex: " + ee);
							}
							finally
							{
								closeStream();
							}
						}
					});
				}
				catch (Exception ex)
				{
					// A failed reset, for example a mark already invalidated, ends caching, and
					// the stream is closed quietly.
					Logger.dd( "AkaInpStream: Foreground caching: inpstrm reset ex: " + ex);
					closeStream();
				}
			}
			else
			{
				Logger.dd( "AkaInpStream: InpStrm isMarked: " + isMarked + ", isEOF: " + eof);
				// Unlike closeStream, this close lets an IOException reach the caller.
				stream.close();
			}
		}
		else
		{
			Logger.dd( "AkaInpStream: Foreground caching, shouldForegroundCache: false, url: "+connection.mUrlString );
			stream.close();
		}
	}

	@Override
	public void mark(int readlimit)
	{
		// Replaces the mark set in the constructor, so a later caching reset in close rewinds to
		// this position rather than to the start.
		stream.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		return stream.markSupported();
	}

	@Override
	public int read() throws IOException
	{
		int ch;

		try
		{
			ch = stream.read();
			
			if (ch == -1)
			{
                eof = true;
                notifyReadComplete();
			}
            else
            {
                // Only real bytes are counted; -1 marks end of stream instead.
                bytesRead++;
                notifyReadStart();
            }

			return ch;
		}
		catch(IOException ex)
		{
			connection.updateException(ex);
			throw ex;
		}
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		try
		{
			// Goes through the three-argument read so counting, end-of-stream and read-start
			// notification all happen there.
			return read(b, 0, b.length);
		}
		catch(IOException ex)
		{
			connection.updateException(ex);
			throw ex;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int count;

		try
		{
			count = stream.read(b, off, len);
			
			// A count of 0, as for len 0, adds nothing but still counts as the start of reading.
			if (count == -1)
			{
                eof = true;
                notifyReadComplete();
			}
            else
            {
                bytesRead += count;
                notifyReadStart();
            }

			return count;
		}
		catch(IOException ex)
		{
			connection.updateException(ex);
			throw ex;
		}
	}

	@Override
	public synchronized void reset() throws IOException
	{
		try
		{
			stream.reset();
		}
		catch(IOException ex)
		{
			connection.updateException(ex);
			throw ex;
		}
	}

	@Override
	public long skip(long byteCount) throws IOException
	{
		try
		{
			return stream.skip(byteCount);
		}
		catch(IOException ex)
		{
			connection.updateException(ex);
			throw ex;
		}
	}
}
