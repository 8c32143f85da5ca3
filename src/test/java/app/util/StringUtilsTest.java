package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void equalityRules() {
		assertTrue(StringUtils.isEqual(null, null));
		assertFalse(StringUtils.isEqual(null, ""));
		assertFalse(StringUtils.isEqual("nick", "Nick"));
		assertTrue(StringUtils.isEqualOrBothEmpty(null, ""));
		assertFalse(StringUtils.isEqualOrBothBlank("a ", "a"));
	}

	@Test
	public void urlsAndNumbers() {
		assertTrue(StringUtils.isUrl("http://127.0.0.1:8080/RestStorage/VirtualDownload?filename=YQ=="));
		assertFalse(StringUtils.isUrl("/sdcard/Inbox/a.pad"));
		assertEquals(0, StringUtils.parseIntOrZero("x1"));
		assertEquals(-12, StringUtils.parseIntOrZero("-12"));
	}

	@Test
	public void xmlEscapingRoundTrips() {
		String text = "a<b>&\"c\"";
		assertEquals("a&lt;b&gt;&amp;&quot;c&quot;", StringUtils.escapeXml(text));
		assertEquals(text, StringUtils.unescapeXml(StringUtils.escapeXml(text)));
	}
}
