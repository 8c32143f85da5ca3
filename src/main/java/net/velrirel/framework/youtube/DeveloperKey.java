/*
 * Builds the developer key on each call by decoding a fixed encoded string with CustomBase64.
 */
package net.velrirel.framework.youtube;

import app.util.CustomBase64;

public class DeveloperKey
{
	public static final String GetDeveloperKey()
	{
		CustomBase64 base64 = new CustomBase64();
		String szKey = "bktRTLd2IMtdSftISzdTkSN3y+ts0MeN4VQlHftGGzLg06t0bF2L";
		
        return base64.decode(szKey);
	}	
	
}
