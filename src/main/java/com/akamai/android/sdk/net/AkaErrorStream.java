/*
 * Decorates an InputStream for one AkaURLConnection. Both read methods pass the call through and
 * then report to the connection, while skip, available and close only pass it through.
 */
package com.akamai.android.sdk.net;

import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an error response. Reads pass straight through; the first byte read is reported as
 * the read start and a failing read as the connection's last exception, so the stats row that
 * disconnect() reports for a response without an input stream carries both. AkaURLConnection
 * hands one out only when the platform connection has an error body.
 */
class AkaErrorStream extends InputStream
{
    private final InputStream stream;
    private final AkaURLConnection connection;
    /**
     * Set on the first read that returns data, so onUserReadStart is called at most once per
     * stream.
     */
    private boolean readStartReported;

    AkaErrorStream(InputStream stream, AkaURLConnection connection)
    {
        this.stream = stream;
        this.connection = connection;
    }

    private int afterRead(int count)
    {
        // End of stream (-1) and zero-length reads report nothing, so an empty body never records
        // a read start.
        if (count > 0 && !readStartReported)
        {
            readStartReported = true;
            connection.onUserReadStart(AnaUtils.getCurrentUTCTimeInMillis());
        }
        return count;
    }

    @Override
    public int read() throws IOException
    {
        try
        {
            int ch = stream.read();
            // A byte read counts as 1, and end of stream stays -1.
            afterRead(ch == -1 ? -1 : 1);
            return ch;
        }
        catch (IOException ex)
        {
            // The exception is recorded on the connection and then rethrown unchanged, so the
            // caller still sees it.
            connection.updateException(ex);
            throw ex;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        try
        {
            return afterRead(stream.read(b, off, len));
        }
        catch (IOException ex)
        {
            connection.updateException(ex);
            throw ex;
        }
    }

    @Override
    public long skip(long byteCount) throws IOException
    {
        // These methods are not wrapped, so failures from skip, available and close are not
        // recorded on the connection.
        return stream.skip(byteCount);
    }

    @Override
    public int available() throws IOException
    {
        return stream.available();
    }

    @Override
    public void close() throws IOException
    {
        stream.close();
    }
}
