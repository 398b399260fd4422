package com.valleria.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Stand-in for the Bluetooth thermal printer, which is a device and not rebuilt here. It keeps
 * every byte written to its output stream and answers every write, also one of no bytes, with a
 * reply on its input stream: the status byte 0x80 (ready) unless answerWith has set another
 * reply for the writes that follow. It does not read the commands.
 */
public class StandInPrinter
{
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final ArrayDeque<Byte> replies = new ArrayDeque<Byte>();
	private byte[] reply = { (byte) 0x80 };

	private final InputStream input = new InputStream()
	{
		@Override
		public int available()
		{
			synchronized (replies)
			{
				return replies.size();
			}
		}

		@Override
		public int read() throws IOException
		{
			byte[] one = new byte[1];
			read(one, 0, 1);
			return one[0] & 0xFF;
		}

		// Waits, as a device's stream does, until a reply is there
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			if (length == 0)
			{
				return 0;
			}
			synchronized (replies)
			{
				while (replies.isEmpty())
				{
					try
					{
						replies.wait();
					}
					catch (InterruptedException e)
					{
						throw new InterruptedIOException();
					}
				}
				int count = 0;
				while (count < length && !replies.isEmpty())
				{
					buffer[offset + count++] = replies.poll();
				}
				return count;
			}
		}
	};

	private final OutputStream output = new OutputStream()
	{
		@Override
		public void write(int value)
		{
			write(new byte[] { (byte) value }, 0, 1);
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
		{
			synchronized (replies)
			{
				written.write(buffer, offset, length);
				for (byte b : reply)
				{
					replies.add(b);
				}
				replies.notifyAll();
			}
		}
	};

	public OutputStream getOutputStream()
	{
		return output;
	}

	public InputStream getInputStream()
	{
		return input;
	}

	// Sets the reply to the writes that follow; no bytes means no reply
	public void answerWith(byte... newReply)
	{
		synchronized (replies)
		{
			reply = newReply.clone();
		}
	}

	// All bytes written so far
	public byte[] received()
	{
		synchronized (replies)
		{
			return written.toByteArray();
		}
	}
}
