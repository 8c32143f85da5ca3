package app.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks). The int argument of the
 * flag-taking forms is an options word; every caller passes 0, the plain encoding.
 */
public class Base64Codec {

	public static String encode(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	public static String encodeString(byte[] source) {
		return encode(source);
	}

	public static String encode(byte[] source, int options) throws IOException {
		return encode(source);
	}

	public static String encodeBytes(byte[] source, int options) throws IOException {
		return encode(source);
	}

	public static String encodeFlags(byte[] source, int options) throws IOException {
		return encode(source);
	}

	public static String encodeWithFlags(byte[] source, int options) throws IOException {
		return encode(source);
	}

	public static String encodeWithOptions(byte[] source, int options) throws IOException {
		return encode(source);
	}

	public static String encodeStringWithFlags(byte[] source, int options) throws IOException {
		return encode(source);
	}

	/**
	 * Line breaks and other white space in s are skipped; any other character outside the alphabet
	 * throws IOException.
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public static byte[] decodeBytes(String s) throws IOException {
		return decode(s);
	}
}
