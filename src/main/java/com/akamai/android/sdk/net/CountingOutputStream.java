/*
 * Passes writes through to a wrapped stream while keeping a running total of the bytes written.
 * When built with keepBytes the wrapped stream must be a ByteArrayOutputStream, so the written
 * bytes can be read back.
 */
package com.akamai.android.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CountingOutputStream extends OutputStream
{
	private final OutputStream out;
	private long count = 0;
	private boolean keepBytes;
	
	public CountingOutputStream(OutputStream out, boolean keepBytes)
	{
		this.out = out;
		this.keepBytes = keepBytes;
	}
	
	public long getCount()
	{
		return this.count;
	}
	
	/**
	 * Returns null when keepBytes is false. When it is true, a wrapped stream that is not a
	 * ByteArrayOutputStream fails the cast with ClassCastException.
	 */
	public byte[] toByteArray()
	{
		byte[] bytes = null;
		
		if (this.keepBytes)
		{
			ByteArrayOutputStream byteArrayStream = (ByteArrayOutputStream)this.out;
			return byteArrayStream.toByteArray();
		}
		
		return bytes;
	}

	@Override
	public void close() throws IOException
	{
		this.out.close();
	}

	@Override
	public void flush() throws IOException
	{
		this.out.flush();
	}

	@Override
	public void write(int oneByte) throws IOException
	{
		this.out.write(oneByte);
		this.count++;
	}
	
	@Override
	public void write(byte[] buffer) throws IOException
	{
		// Delegates so that the bytes are counted once, in the three-argument write.
		this.write(buffer, 0, buffer.length);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		this.out.write(buffer, offset, count);
		// The parameter count shadows the field; this.count is the running total. Example: a total
		// of 100 plus a write of 20 gives 120.
		this.count += count;
	}
}
