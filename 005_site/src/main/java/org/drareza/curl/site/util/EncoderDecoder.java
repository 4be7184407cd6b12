/*
 * Converts byte arrays and short arrays to and from Base64 text, one string per array. Each short
 * is packed as two bytes, high byte first, so encode(Short[]) and decodeToShortArray undo each
 * other.
 */
package org.drareza.curl.site.util;

import java.util.Base64;

public class EncoderDecoder {

	public static String[] encode(byte[][] valueArrays) {
		Base64.Encoder encoder = Base64.getEncoder();
		String[] encodedArrays = new String[valueArrays.length];
		
		for(int i = 0; i < valueArrays.length; i++) {
			encodedArrays[i] = encoder.encodeToString(valueArrays[i]);
		}
		
		return encodedArrays;
	}

	public static String[] encode(Short[][] valueArrays) {
		String[] encodedArrays = new String[valueArrays.length];
		
		for(int i = 0; i < valueArrays.length; i++) {
			encodedArrays[i] = encode(valueArrays[i]);
		}
		
		return encodedArrays;
	}	
	
	public static String encode(Short[] values) {
		Base64.Encoder encoder = Base64.getEncoder();
		byte[] bytes = new byte[values.length * 2];
		
		for(int i = 0; i < values.length; i++) {
			short s = values[i];
			// The low byte goes second and the high byte first. For example, 0x1234 becomes the
			// bytes 0x12 then 0x34.
			bytes[i*2+1] = (byte)(s & 0x00ff);
			s >>= 8;
			bytes[i*2] = (byte)(s & 0x00ff);
		}
		
		return encoder.encodeToString(bytes);
	}
	
	public static byte[][] decodeToByteArrays(String[] values){

		Base64.Decoder decoder = Base64.getDecoder();
		byte[][] byteArrays = new byte[values.length][];
		
		for(int i = 0; i < values.length; i++) {
			byteArrays[i] = decoder.decode(values[i]);
		}
		
		return byteArrays;	
	}
	
	public static Short[][] decodeToShortArrays(String[] values){
		Short[][] shortArrays = new Short[values.length][];
		
		for(int i = 0; i < values.length; i++) {
			shortArrays[i] = decodeToShortArray(values[i]);
		}
		
		return shortArrays;	
	}
	
	public static Short[] decodeToShortArray(String value){
		Base64.Decoder decoder = Base64.getDecoder();
		byte[] byteArray = decoder.decode(value);
		Short[] shortArray = new Short[byteArray.length/2];
	
		for(int i = 0; i < byteArray.length/2; i++) {
			short s = 0;
			
			// Masking with 0x00ff stops a negative byte from sign-extending. For example, the
			// bytes 0xFF and 0x01 rebuild 0xFF01. Integer division drops a trailing odd byte.
			s |= (byteArray[i*2] & 0x00ff);
			s <<= 8;
			s |= (byteArray[i*2+1] & 0x00ff);

			shortArray[i] = s;
		}

		return shortArray;
	}
}
