package org.drareza.curl.module.common;

import java.nio.ByteBuffer;

public class Converter {

	/**
	 * This method convert a series of bytes to an array of longs.
	 * 
	 * @param bytes
	 *            an array of bytes
	 * @return an array of longs, one for every 8 bytes; trailing bytes are ignored
	 */
	public static long[] bytesToLong(byte[] bytes) {
		// Reads big-endian, the ByteBuffer default. For example, 20 bytes give 2 longs and the
		// last 4 bytes are dropped.
		long[] result = new long[bytes.length / 8];
		byte[] specNum = new byte[8];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < 8; j++) {
				specNum[j] = bytes[i * 8 + j];
			}
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.put(specNum);
			buffer.flip();
			result[i] = buffer.getLong();
		}
		return result;

	}

	/**
	 * Convert an array of Long to bytes array
	 * @param x long buffer
	 * @return array of bytes which represent numbers
	 */
	public static byte[] longToBytes(long[] x) {
		// Each long becomes 8 big-endian bytes, so 1L ends in 00 01, and bytesToLong reverses
		// this.
		int size = x.length * 8;
		byte[] res = new byte[size];
		for (int i = 0; i < x.length; i++) {
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.putLong(x[i]);

			for (int j = 0; j < 8; j++) {
				res[i * 8 + j] = buffer.get(j);
			}
		}
		return res;
	}

}
