/*
 * Turns bytes into uppercase hex text, two digits a byte, and back; the tests compare what a
 * printer was sent through it.
 */
package com.valleria.api;

// Hex text of bytes, two digits a byte with no separators, and back
class HexString
{
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	static String bufferToHex(byte[] buffer)
	{
		return bufferToHex(buffer, 0, buffer.length);
	}

	static String bufferToHex(byte[] buffer, int offset, int length)
	{
		StringBuilder hex = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++)
		{
			// The mask clears the sign bits the shift keeps: byte 0xFF shifts to -1, and & 0x0F
			// makes 15, digit F.
			hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]);
			hex.append(DIGITS[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	static byte[] hexToBuffer(String hex)
	{
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return buffer;
	}

	static String stringToHex(String text)
	{
		return bufferToHex(text.getBytes());
	}
}
