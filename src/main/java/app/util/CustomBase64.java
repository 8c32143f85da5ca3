/*
 * Adds a character substitution on top of Base64Codec. encode produces ordinary Base64, then swaps
 * each character for the one at the same index in the custom alphabet. decode reverses the swap
 * and then decodes. Padding '=' is copied through unchanged.
 */
package app.util;

import java.io.IOException;

public class CustomBase64 {

	String STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	/**
	 * Paired with the standard alphabet by position, so 'A' (index 0) maps to 'B' and back.
	 */
	String CUSTOM_ALPHABET = "B9ZjMzCnDOEy3dGpbIJ6kLS+T0HUP4YxcQofVth7WliAmea/rNgsFwu8v2RKq51X";

	public String decode(String src) {
		char[] baseTable = STANDARD_ALPHABET.toCharArray();
		char[] derivativeTable = CUSTOM_ALPHABET.toCharArray();

		String decode_string = "";

		// A character that is neither in the custom table nor '=' is silently dropped.
		for (int i = 0; i < src.length(); i++) {
			for (int j = 0; j < derivativeTable.length; j++) {
				if (src.charAt(i) == derivativeTable[j]) {
					decode_string += baseTable[j];
					break;
				} else if (src.charAt(i) == '=') {
					decode_string += '=';
					break;
				}
			}
		}

		byte[] decodedBytes = null;
		try {
			decodedBytes = Base64Codec.decode(decode_string);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new String(decodedBytes);
	}

	public String encode(String src) {

		String str = src;
		String encoded = null;


		byte[] bytes = str.getBytes();

		try {
			encoded = Base64Codec.encodeBytes(bytes, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}


		char[] srcTable = STANDARD_ALPHABET.toCharArray();
		char[] derivativeTable = CUSTOM_ALPHABET.toCharArray();

		String encode_string = "";

		for (int i = 0; i < encoded.length(); i++) {
			for (int j = 0; j < srcTable.length; j++) {
				if (encoded.charAt(i) == srcTable[j]) {
					encode_string += derivativeTable[j];
					break;
				} else if (encoded.charAt(i) == '=') {
					encode_string += '=';
					break;
				}
			}
		}

		return encode_string;
	}


}
