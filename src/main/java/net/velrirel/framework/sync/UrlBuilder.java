/*
 * Static helpers that build REST storage download and image URLs for files and photos. Each one
 * resolves the application context as CommonVariables. Each takes its base URL from getServiceUrl
 * for the given service and internal flag, falling back to m_szRestUrl when that is empty; one
 * getPhotoUrl overload uses m_szRestUrl directly. When there is a name, it is Base64-encoded and
 * sent as filename, followed by the query string from GetAuthParam. The methods share no state and
 * differ in endpoint, in whether a ServiceName parameter is added, and in which inputs are checked
 * first.
 */
package net.velrirel.framework.sync;

import android.content.Context;
import android.util.Log;

import app.util.Base64Codec;
import app.util.StringUtils;
import net.velrirel.framework.CommonVariables;

import java.io.IOException;

public class UrlBuilder {

	/**
	 * Returns null for an empty file and returns file unchanged when it is already a web URL;
	 * otherwise builds a VirtualDownload URL that also carries ServiceName. The application
	 * context must be a CommonVariables or the cast throws.
	 */
	public static String getDownloadUrl(String file, Context context,String serviceName,boolean internal)
	{
		String szURL = null;
		String szURI = null;
		String szFile = null;

		if ( StringUtils.isEmpty(file) ) return null;
		
		if ( StringUtils.isValidWebUrl(file) ) return file;

		CommonVariables common = ((CommonVariables) context.getApplicationContext());
		
		szURI = common.getServiceUrl(serviceName, internal);
		Log.d("***************", String.format("getDownloadUrl : %s",szURI));
		
		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;

		// file.getBytes uses the platform default charset. If encoding throws, szFile stays null
		// and String.format writes the text null as the filename.
		try {
			szFile = Base64Codec.encode(file.getBytes(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d("***************", String.format("getDownloadUrl : %s",szFile));

		szURL = String.format("%s/RestStorage/VirtualDownload?filename=%s&%s&ServiceName=%s",
				szURI, szFile, common.GetAuthParam(serviceName,internal), serviceName);

		return szURL;
	}
	
	/**
	 * Unlike the other overload, file is not checked, so it must be non-null. The URL targets
	 * VirtualPhoto with no ServiceName parameter, and szKey serves as the service name for both
	 * the base URL and the auth parameter.
	 */
	public static String getDownloadUrl(String file,String szKey,boolean internal , Context context)
	{
		String szURL = null;
		String szURI = null;
		String szFile = null;

		CommonVariables common = ((CommonVariables) context.getApplicationContext());
		
		szURI = common.getServiceUrl(szKey, internal);
		
		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;

		try {
			szFile = Base64Codec.encode(file.getBytes(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		szURL = String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s",
				szURI, szFile, common.GetAuthParam(szKey,internal));

		return szURL;
	}

	/**
	 * Same checks and flow as the first getDownloadUrl, but aimed at DriveDownload.
	 */
	public static String getDriveDownloadUrl(String file,
			Context context,String serviceName,boolean internal) {
		String szURL = null;
		String szURI = null;
		String szFile = null;
		if (StringUtils.isEmpty(file))
			return null;

		if (StringUtils.isValidWebUrl(file))
			return file;

		CommonVariables common = ((CommonVariables) context
				.getApplicationContext());
		
		szURI = common.getServiceUrl(serviceName, internal);
		Log.d("***************", String.format("getDownloadUrl : %s",szURI));
		Log.d("***************", String.format("getDownloadUrl reference : %s",file));

		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;

		try {
			szFile = Base64Codec.encode(file.getBytes(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("***************", String.format("getDownloadUrl : %s",szFile));

		szURL = String.format("%s/RestStorage/DriveDownload?filename=%s&%s&ServiceName=%s",
				szURI, szFile, common.GetAuthParam(serviceName,internal),serviceName);

		return szURL;
	}

	/**
	 * With nId at least 0 and a non-empty photoUrl, it encodes photoUrl plus .jpg, so abc becomes
	 * abc.jpg before Base64, and requests VirtualPhoto. nId only gates this branch and is not
	 * sent. Otherwise it returns a VirtualPhoto URL with an empty filename.
	 */
	public static String getDriveImageUrl(String photoUrl, int nId,String serviceName, boolean internal, Context context) {
		String szURL = null;
		String szURI = null;

		CommonVariables common = ((CommonVariables) context.getApplicationContext());
		
		szURI = common.getServiceUrl(serviceName, internal);
		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;

		if (nId >= 0 && StringUtils.isEmpty(photoUrl) == false) {
			String szFile = null;
			String szUrl = String.format("%s.jpg", photoUrl);
			try {
				szFile = Base64Codec.encode(szUrl.getBytes(), 0);
			} catch (IOException e) {
				e.printStackTrace();
			}

			szURL = String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s",
					szURI, szFile, common.GetAuthParam(serviceName,internal));
		}
		else {
			// This fallback always asks GetAuthParam for the non-internal form, whatever internal
			// says, while the base URL still follows internal.
			szURL = String.format(
					"%s/RestStorage/VirtualPhoto?%s&filename=",
					szURI, common.GetAuthParam(serviceName,false));
		}

		return szURL;
	}

	/**
	 * VirtualGroupImage counterpart of the szKey overload of getDownloadUrl, with no check on
	 * file, which must be non-null.
	 */
	public static String getGroupDownloadUrl(String file,String szKey, boolean internal, Context context) {
		String szURL = null;
		String szURI = null;
		String szFile = null;

		CommonVariables common = ((CommonVariables) context
				.getApplicationContext());
		
		szURI = common.getServiceUrl(szKey, internal);
		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;

		try {
			szFile = Base64Codec.encode(file.getBytes(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		szURL = String
				.format("%s/RestStorage/VirtualGroupImage?filename=%s&%s",
						szURI, szFile, common.GetAuthParam(szKey,internal));

		return szURL;
	}
	
	/**
	 * Same branching as getDriveImageUrl but against VirtualGroupImage; a negative nId or an empty
	 * photoUrl gives an empty filename with non-internal auth.
	 */
	public static String getGroupPhotoUrl(String photoUrl, int nId,String serviceName, boolean internal, Context context) {
		String szURL = null;
		String szURI = null;

		CommonVariables common = ((CommonVariables) context.getApplicationContext());
		
		szURI = common.getServiceUrl(serviceName, internal);
		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;

		if (nId >= 0 && StringUtils.isEmpty(photoUrl) == false) {
			String szFile = null;
			String szUrl = String.format("%s.jpg", photoUrl);
			try {
				szFile = Base64Codec.encode(szUrl.getBytes(), 0);
			} catch (IOException e) {
				e.printStackTrace();
			}

			szURL = String.format("%s/RestStorage/VirtualGroupImage?filename=%s&%s",
					szURI, szFile, common.GetAuthParam(serviceName,internal));
		}
		else {
			szURL = String.format(
					"%s/RestStorage/VirtualGroupImage?%s&filename=",
					szURI, common.GetAuthParam(serviceName,false));
		}

		return szURL;
	}
	
	/**
	 * Same logic as getDriveImageUrl, with uid as the gate.
	 */
	public static String getPhotoUrl(String fileName, int uid,String serviceName,boolean internal, Context context)
	{
		String szURL = null;
		String szURI = null;

		CommonVariables common = ((CommonVariables) context.getApplicationContext());

		szURI = common.getServiceUrl(serviceName,internal);
		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;
	
		if ( uid >= 0 && StringUtils.isEmpty(fileName) == false )
		{	
			String szFile = null;
			String szUrl = String.format("%s.jpg", fileName);
			try {
				szFile = Base64Codec.encode(szUrl.getBytes(), 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			szURL = String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s", szURI,
				szFile, common.GetAuthParam(serviceName,internal));
		}
		else
		{
			szURL = String.format("%s/RestStorage/VirtualPhoto?%s&filename=" ,
				 szURI, common.GetAuthParam(serviceName,false));

		}
		return szURL;
	}

	/**
	 * Ignores getServiceUrl: the base is always m_szRestUrl and authentication is for
	 * DEFAULT_MEMBER_SERVICE. internal affects only the auth of the named-file branch.
	 */
	public static String getPhotoUrl(String fileName, int uid,boolean internal, Context context)
	{
		String szURL = null;
		String  szURI = null;

		CommonVariables common = ((CommonVariables) context.getApplicationContext());
		
		szURI = common.m_szRestUrl;
	
		if ( uid >= 0 && StringUtils.isEmpty(fileName) == false )
		{
			String szFile = null;
			String szUrl = String.format("%s.jpg", fileName);
			try {
				szFile = Base64Codec.encode(szUrl.getBytes(), 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			szURL = String.format("%s/RestStorage/VirtualPhoto?filename=%s&%s", szURI,
				szFile, common.GetAuthParam(CommonVariables.DEFAULT_MEMBER_SERVICE,internal));
		}
		else
		{
			szURL = String.format("%s/RestStorage/VirtualPhoto?%s&filename=", 
				szURI, common.GetAuthParam(CommonVariables.DEFAULT_MEMBER_SERVICE,false));
		}

		return szURL;

	}

	/**
	 * Returns null for an empty file and returns file unchanged when it is already a web URL;
	 * otherwise builds a VirtualTalkDownload URL without ServiceName. Its auth parameter always
	 * uses internal false, while the base URL follows internal.
	 */
	public static String getTalkDownloadUrl(String file,Context context,String serviceName,boolean internal)
	{
		String szURL = null;
		String szURI = null;
		String szFile = null;

		if ( StringUtils.isEmpty(file) ) return null;
		
		if ( StringUtils.isValidWebUrl(file) ) return file;

		CommonVariables common = ((CommonVariables) context.getApplicationContext());
		
		szURI = common.getServiceUrl(serviceName, internal);
		
		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;

		try {
			szFile = Base64Codec.encode(file.getBytes(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}

		szURL = String.format("%s/RestStorage/VirtualTalkDownload?filename=%s&%s",
				szURI, szFile, common.GetAuthParam(serviceName,false));

		return szURL;
	}
	
	/**
	 * Same checks as getDriveDownloadUrl but targets VirtualDriveDownload, also appending
	 * ServiceName.
	 */
	public static String getVirualDriveDownloadUrl(String file,
			Context context,String serviceName,boolean internal) {
		String szURL = null;
		String szURI = null;
		String szFile = null;
		if (StringUtils.isEmpty(file))
			return null;

		if (StringUtils.isValidWebUrl(file))
			return file;

		CommonVariables common = ((CommonVariables) context
				.getApplicationContext());
		
		szURI = common.getServiceUrl(serviceName, internal);
		Log.d("***************", String.format("getVirualDriveDownloadUrl : %s",szURI));
		Log.d("***************", String.format("getVirualDriveDownloadUrl reference : %s",file));

		if (StringUtils.isEmpty(szURI))
			szURI = common.m_szRestUrl;

		try {
			szFile = Base64Codec.encode(file.getBytes(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("***************", String.format("getVirualDriveDownloadUrl : %s",szFile));

		szURL = String.format("%s/RestStorage/VirtualDriveDownload?filename=%s&%s&ServiceName=%s",
				szURI, szFile, common.GetAuthParam(serviceName,internal),serviceName);

		return szURL;
	}
}
