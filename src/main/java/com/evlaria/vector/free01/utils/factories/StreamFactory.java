/*
 * Creates buffered file input and output streams, zip readers over any stream, and MD5 digests, so
 * callers get them through an injectable object. MonitoredInputStream wraps a stream and counts
 * the bytes handed to the caller.
 */
package com.evlaria.vector.free01.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory
{
		
	public static class MonitoredInputStream extends InputStream
	{
		private final InputStream _inputStream;
		
		/**
		 * The count grows by one per byte from read(), and by the returned count from the array
		 * reads.
		 */
		private int _bytesRead = 0;
		
		public MonitoredInputStream(InputStream inputStream) throws FileNotFoundException
		{
			super();
			_inputStream = inputStream;
		}
		
		@Override
		public int read() throws java.io.IOException 
		{
			int next = _inputStream.read();
			if (next != -1)
			{
				++_bytesRead;
			}
		        return next;
		}
		
		@Override
	   public int read(byte[] buffer) throws IOException
	   {
	       int n = _inputStream.read(buffer);
	       _bytesRead += n;
	       return n;
	   }
		
		@Override
	   public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	   {
	       int n = _inputStream.read(buffer, byteOffset, byteCount);
	       _bytesRead += n;
	       return n;
	   }
		
		@Override
		public void close() throws IOException
		{
		  // Closing the wrapper closes the wrapped stream, and with it the file below.
		  _inputStream.close();
		  super.close();
		}
	}
	
	@Inject
	public StreamFactory()
	{
	}
	
	public InputStream createFileInputStream(File file) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file));
	}
	
	public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file), bufferSize);
	}
	
	/**
	 * The counter wraps the buffered stream, so it counts bytes the caller receives, not bytes
	 * read from disk. bufferSize must be positive, or BufferedInputStream throws
	 * IllegalArgumentException.
	 */
	public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException
	{
			return new MonitoredInputStream(createFileInputStream(file, bufferSize));
	}

	public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException
	{
		// With append true, writes go to the end of an existing file; otherwise the file is
		// truncated.
		return new BufferedOutputStream(new FileOutputStream(file, append));
	}
	
	public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException
	{
		return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
	}
	
	public ZipInputStream createZipInputStream(InputStream is)
	{
	   return new ZipInputStream(is);
	}
	
	public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
	   // getInstance returns a new digest each call, so callers never share hashing state.
	   return MessageDigest.getInstance("MD5");
	}	
}
