/*
 * Static helpers that copy a run of bytes into a new array and render bytes as hex text.
 */
package org.lansalor.ttcp.util;

public class ByteArrayUtils {
	public static byte[] sub(byte[] source, int start, int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = source[start + i];
		}
		return result;
	}

	public static String toHexString(byte[] array) {
		StringBuffer result = new StringBuffer();
		for (byte b : array) {
			// Negative bytes print unsigned, so -1 gives "ff"; every byte, including the last,
			// gets a trailing space.
			result.append(String.format("%02x", b));
			result.append(' ');
		}
		return result.toString();
	}
}
