package com.valleria.api;

import java.io.ByteArrayOutputStream;

// Growing buffer that the printer commands are put together in
class ByteBuffer
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	void appendByte(byte value)
	{
		bytes.write(value);
	}

	// Appending null adds nothing
	void appendBytes(byte[] values)
	{
		if (values != null)
		{
			bytes.write(values, 0, values.length);
		}
	}

	byte[] getBuffer()
	{
		// toByteArray returns a copy, so later appends don't change an array already returned.
		return bytes.toByteArray();
	}
}
