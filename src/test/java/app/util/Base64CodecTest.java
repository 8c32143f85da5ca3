package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class Base64CodecTest {

	@Test
	public void longInputEncodesOnOneStandardLine() throws IOException {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		String encoded = Base64Codec.encode(data, 0);
		assertFalse(encoded.contains("\n"));
		assertTrue(encoded.contains("+") || encoded.contains("/"));
		assertEquals("dXNlcjpwdw==", Base64Codec.encode("user:pw".getBytes()));
		assertArrayEquals(data, Base64Codec.decode(encoded));
		assertArrayEquals("user:pw".getBytes(), Base64Codec.decodeBytes("dXNl\ncjpwdw=="));
	}

	@Test
	public void textOutsideTheAlphabetIsAnError() {
		try {
			Base64Codec.decode("a*b=");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void customAlphabetPasswordRoundTrips() {
		CustomBase64 coder = new CustomBase64();
		String sent = coder.encode("s3cret!pw");
		assertFalse(sent.equals(Base64Codec.encode("s3cret!pw".getBytes())));
		assertEquals("s3cret!pw", coder.decode(sent));
	}
}
