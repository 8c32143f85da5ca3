package app.util;

public class Base64Encoder {

	private static final byte[] ALPHABET  = new byte[]{
		(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
		(byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
		(byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
		(byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
		(byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
		(byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
		(byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
		(byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '-', (byte) '_',
	};



	/**
	 * Encodes len bytes of src starting at p. With padding false, trailing '=' are cut.
	 * Integer.MAX_VALUE is odd, so a count stepping by 4 never reaches it and no newline is ever
	 * inserted.
	 */
	public static String encodeWithAlphabet(byte[] src, int p, int len, byte[] alphabet, boolean padding)
	{
		byte[] b4 = Base64Encoder.encodeChunks(src, p, len, alphabet, Integer.MAX_VALUE);
		int padLength = b4.length;

		if (!padding)
			while (padLength > 0 && b4[padLength - 1] == '=')   //postcondition: 0 <= padLength <= b4.length
				--padLength;

		return new String(b4, 0, padLength);
	}


	public static byte[] encodeChunks(byte[] buff, int p, int len, byte[] alphabet, int charsPerChunk)
	{
		// Every started 3-byte group gives 4 characters, e.g. len 5 -> 8. One extra byte is
		// reserved for the newline after each full chunk.
		int len43 = (len + 2) / 3 * 4;
		byte[] dst = new byte[len43 + len43 / charsPerChunk];
		// r < len - 2 means at least three bytes remain, so the loop takes only full triples. For
		// len 5 it runs once, with r = 0.
		int end = len - 2;

		int r = 0, w = 0, chunkChars = 0;
		while (r < end)
		{
			// Shifting left by 24 then right unsigned puts each byte in its own 8-bit slot. A
			// plain widening would sign-extend negative bytes into the higher slots.
			int i = (buff[p + r] << 24 >>> 8) | (buff[p + r + 1] << 24 >>> 16) | (buff[p + r + 2] << 24 >>> 24);
			dst[w    ] = alphabet[(i >>> 18)       ];
			dst[w + 1] = alphabet[(i >>> 12) & 0x3f];
			dst[w + 2] = alphabet[(i >>>  6) & 0x3f];
			dst[w + 3] = alphabet[(i       ) & 0x3f];

			if ((chunkChars += 4) == charsPerChunk)
			{
				dst[w + 4] = '\n';
				chunkChars = 0;
				// The extra step moves every later group one place right, past the newline.
				w++;
			}
			r += 3;
			w += 4;
		}

		// One or two bytes are left over; encodeTail writes them as one 4-character group padded
		// with '='.
		if (r < len)
		{
			// remaining 1 or 2 bytes
			encodeTail(buff, p + r, len - r, dst, w, alphabet);
			// The padded tail counts as four characters toward the chunk length.
			if ((chunkChars += 4) == charsPerChunk)
				dst[w + 4] = '\n';
		}

		return dst;
	}

	/**
	 * Fills the destination array with the ASCII characters that correspond to the alphabetic chars of a
	 * Base64 encoding corresponding to the specified byte range.
	 *
	 * @param buff       a byte array containing 1 to 3 bytes to encode
	 * @param p          start index of first byte to encode
	 * @param len        number of bytes to encode (1 to 3)
	 * @param dst        where to write encoded characters
	 * @param w          start index in {@code dst} for writing
	 * @param alphabet   the 64 bytes which make up the Base64 alphabet
	 * @return the array {@code dst}
	 **/
	private static byte[] encodeTail(byte[] buff, int p, int len, byte[] dst, int w, byte[] alphabet) {
		//each group of 3 bytes (24 bits) is transformed into a group of 4 6-bit sextets
		int d = 			    //assemble three bytes
				(len > 0 ? (buff[p    ] << 24 >>>  8) : 0) |
						(len > 1 ? (buff[p + 1] << 24 >>> 16) : 0) |
						(len > 2 ? (buff[p + 2] << 24 >>> 24) : 0);

		switch (len) {
			case 3:
				dst[w    ] = alphabet[(d >>> 18)       ];  //first six bits of byte 1
				dst[w + 1] = alphabet[(d >>> 12) & 0x3f];  //last two bits of byte 1, first 4 of byte 2
				dst[w + 2] = alphabet[(d >>>  6) & 0x3f];  //last 4 bits of byte 2, first two of byte 3
				dst[w + 3] = alphabet[(d       ) & 0x3f];  //last six bits of byte 3
				break;

			case 2:
				dst[w    ] = alphabet[(d >>> 18)       ];   //byte 1: six bits, towards right
				dst[w + 1] = alphabet[(d >>> 12) & 0x3f];   //bytes 1 & 2: last two bits, first 4 of byte 2
				dst[w + 2] = alphabet[(d >>>  6) & 0x3f];   //byte 2: last four bits, first two of byte 3
				dst[w + 3] = (byte) '=';
				break;

			case 1:
				dst[w    ] = alphabet[(d >>> 18)       ];   //byte 1: six bits, towards right
				dst[w + 1] = alphabet[(d >>> 12) & 0x3f];   //first two bits of byte 1
				dst[w + 2] = (byte) '=';
				dst[w + 3] = (byte) '=';
				break;

			case 0:
				break;
		}
		return dst;
	}


	/**
	 * arr must not be null. Uses the URL-safe alphabet, which has '-' and '_' in the last two
	 * places.
	 */
	public static String encodeDefault(byte[] arr, boolean padding)
	{
		return encodeWithAlphabet(arr, 0, arr.length, ALPHABET, padding);
	}

}
