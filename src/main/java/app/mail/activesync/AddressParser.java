/*
 * Splits a raw address string into a Recipient's email address and display name. parseAddress cuts
 * the address out around the last '@', then passes it and the text before it through trimAngles to
 * strip brackets, spaces and quotes from both ends.
 */
package app.mail.activesync;

public class AddressParser
{
	/**
	 * A leading '>' is kept, since only the trailing scan skips it; text made only of skipped
	 * characters returns an empty string.
	 */
	public String trimAngles(String s)
	{
		int nLen = s.length();
		if (nLen == 0)
			return "";
		int nPos1 = nLen;
		char c;
		for (int i = 0; i < nLen; i++) {
			c = s.charAt(i);
			if (c != '<' && c != ' ' && c != '\'' && c != '"') {
				nPos1 = i;
				break;
			}
		}
		int nPos2 = nLen;
		for (int i = nLen - 1; i >= 0; i--) {
			c = s.charAt(i);
			if (c != '<' && c != '>' && c != ' ' && c != '\'' && c != '"') {
				nPos2 = i + 1;
				break;
			}
		}
		if (nLen <= nPos1)
			return "";
		return s.substring(nPos1, nPos2);
	}

	public Recipient parseAddress(String s)
	{
		Recipient user = new Recipient();
		int nAt = s.lastIndexOf('@');
		if (nAt > 0) {
			char e[] = { '>', ' ', '\'', '"' };
			int nEnd1 = -1;
			// The first delimiter in list order that occurs after '@' wins, not the nearest one.
			for (int i = 0; i < e.length; i++) {
				nEnd1 = s.indexOf(e[i], nAt);
				if (nEnd1 > 0)
					break;
			}
			if (nEnd1 <= 0)
				nEnd1 = s.length();

			char g[] = { '<', ' ', '\'', '"' };
			int nStart1 = -1;
			for (int i = 0; i < g.length; i++) {
				nStart1 = s.lastIndexOf(g[i], nAt);
				if (nStart1 >= 0)
					break;
			}
			if (nStart1 >= 0)
				nStart1++;
			else
				nStart1 = 0;

			String sAddress = s.substring(nStart1, nEnd1);
			sAddress = trimAngles(sAddress);
			user.emailAddress = sAddress;

			if (nStart1 <= 0)
				return user;
			s = s.substring(0, nStart1 - 1);
		}
		s = trimAngles(s);
		user.displayName = s;
		return user;
	}
}
