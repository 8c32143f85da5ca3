/*
 * Maps attachment file names and item types to integer media codes, and maps those codes to
 * drawable resource ids. GetImageType and GetMediaType classify a file by its upper-cased
 * extension. GetMediaType also uses the file name after the last '/' to pick the structured MIME_*
 * codes. GetMessageType uses the item type first and falls back to GetMediaType. The three
 * drawable methods turn a code into an icon id for different views, each starting from the
 * caller's default. The codes are plain public static ints rather than an enum, so any int can be
 * passed in.
 */
package net.velrirel.framework.sync;

import android.util.Log;

import net.velrirel.story.recorder.R;

import app.util.ItemType;
import app.util.StringUtils;

public class ItemBridge
{
	public static int NONE = 0;
	public static int PLAIN = 1;
	public static int HTML = 2;
	public static int RTF = 3;
	public static int IMAGE = 4;
	public static int AUDIO = 5;
	public static int VIDEO = 6;
	public static int VOICE = 7;
	public static int PDF = 8;
	public static int ETC = 9;

	public static int MIME = 100;
	public static int MIME_CONTACT = 101;
	public static int MIME_CALENDAR = 102;
	public static int MIME_TODO = 103;
	public static int MIME_POLL = 104;
	public static int MIME_PROPOSAL = 105;
	public static int MIME_LOCATION = 106;
	public static int MIME_PRESENTATION = 107;
	public static int MIME_QUESTION = 108;

	/**
	 * Fallback icon returned by the comment and talk lookups for positive codes they do not list.
	 */
	public static int DEFAULT_FILE_ATTACHMENT = R.drawable.ic_otherfiles_mime_gray;

	/**
	 * Returns IMAGE only for jpg, jpeg, bmp, gif, webp or png in any letter case, and NONE
	 * otherwise. Because pos must be above 0, a name whose only dot is its first character, such
	 * as ".png", gives NONE, as does a null or empty name.
	 */
	public static int GetImageType(String szItemFilename)
	{
		int nImageType = NONE;
        if (StringUtils.isEmpty(szItemFilename)) return nImageType;

		int pos = szItemFilename.lastIndexOf('.');
		if (pos > 0) {
			String szItemExtension = szItemFilename.substring(pos + 1).toUpperCase();
			Log.d(".................", String.format("FILENAME ATTACH %s .............", szItemExtension));

			if (szItemExtension.compareTo("JPG") == 0 || szItemExtension.compareTo("JPEG") == 0 ||
				szItemExtension.compareTo("BMP") == 0 ||
				szItemExtension.compareTo("GIF") == 0 || szItemExtension.compareTo("WEBP") == 0 ||
				szItemExtension.compareTo("PNG") == 0
			) {
				nImageType = IMAGE;
			}
		}
		return nImageType;
	}

	/**
	 * Checks extensions in a fixed order: image, audio, video, text-like, PDF, then CSV, XML and
	 * PAD, where the bare file name decides the structured type. Extensions not listed give NONE.
	 * For example, "/data/vcontact.xml" gives MIME_CONTACT, "notes.CSV" gives MIME and "clip.Mp4"
	 * gives VIDEO.
	 */
	public static int GetMediaType(String szItemFilename)
	{
		int nMimeType = NONE;
        if (StringUtils.isEmpty(szItemFilename)) return nMimeType;

		int pos = szItemFilename.lastIndexOf('.');
		if (pos > 0) {
			String szItemExtension = szItemFilename.substring(pos + 1).toUpperCase();
        if (szItemExtension.compareTo("JPG") == 0 || szItemExtension.compareTo("JPEG") == 0 ||
            szItemExtension.compareTo("BMP") == 0 ||
            szItemExtension.compareTo("GIF") == 0 || szItemExtension.compareTo("WEBP") == 0 ||
            szItemExtension.compareTo("PNG") == 0
        ) {
				// An image whose name after the last slash starts with "vlocation." is a location
				// item; for example, "dir/vlocation.png" gives MIME_LOCATION rather than IMAGE.
				String szItemName = szItemFilename;
				pos = szItemFilename.lastIndexOf('/');
				if (pos > 0) szItemName = szItemFilename.substring(pos + 1);

				if (szItemName.startsWith("vlocation.")) {
					nMimeType = MIME_LOCATION;
				} else {
					nMimeType = IMAGE;
				}
			} else if (szItemExtension.compareTo("MP3") == 0 || szItemExtension.compareTo("AMR") == 0 || szItemExtension.compareTo("TS") == 0 ||
				szItemExtension.compareTo("WAV") == 0 ||
				szItemExtension.compareTo("OGG") == 0 || szItemExtension.compareTo("FLAC") == 0 ||
				szItemExtension.compareTo("M4A") == 0 || szItemExtension.compareTo("AAC") == 0 ||
				szItemExtension.compareTo("MID") == 0 || szItemExtension.compareTo("XMF") == 0 ||
				szItemExtension.compareTo("MXMF") == 0 || szItemExtension.compareTo("RTTTL") == 0 ||
				szItemExtension.compareTo("RTX") == 0 || szItemExtension.compareTo("OTA") == 0 ||
				szItemExtension.compareTo("IMY") == 0
			) {
				nMimeType = AUDIO;
			} else if (szItemExtension.compareTo("MKV") == 0 || szItemExtension.compareTo("IMY") == 0 ||
				szItemExtension.compareTo("3GP") == 0 ||
				szItemExtension.compareTo("WEBM") == 0 || szItemExtension.compareTo("MP4") == 0
			) {
				nMimeType = VIDEO;
			} else if (szItemExtension.compareTo("HTM") == 0 || szItemExtension.compareTo("HTML") == 0 ||
				szItemExtension.compareTo("XHTML") == 0 || szItemExtension.compareTo("LOG") == 0 ||
				szItemExtension.compareTo("TXT") == 0 || szItemExtension.compareTo("ASP") == 0 ||
				szItemExtension.compareTo("SVG") == 0 || szItemExtension.compareTo("TIF") == 0 ||
				szItemExtension.compareTo("TIFF") == 0 || szItemExtension.compareTo("CSS") == 0
			) {
				// Markup and text files share this code, and so do svg, tif and tiff.
				nMimeType = HTML;
			} else if (szItemExtension.compareTo("PDF") == 0) {
				nMimeType = PDF;
			} else if (szItemExtension.compareTo("CSV") == 0) {
				// vcontact.csv
				String szItemName = szItemFilename;
				int pos1 = szItemName.lastIndexOf('/');
				if (pos1 > 0) szItemName = szItemFilename.substring(pos1 + 1);
				Log.d("............", String.format("FILENAME %s", szItemName));

				if (szItemName.startsWith("vcontact.")) {
					nMimeType = MIME_CONTACT;
				} else if (szItemName.startsWith("vcalendar.")) {
					nMimeType = MIME_CALENDAR;
				} else if (szItemName.startsWith("vtodo.")) {
					nMimeType = MIME_TODO;
				} else {
					nMimeType = MIME;
				}
			} else if (szItemExtension.compareTo("XML") == 0) {
				// vcontact.xml
				String szItemName = szItemFilename;
				int pos1 = szItemName.lastIndexOf('/');
				if (pos1 > 0) szItemName = szItemFilename.substring(pos1 + 1);
				Log.d("............", String.format("FILENAME %s", szItemName));

				if (szItemName.startsWith("vcontact.")) {
					nMimeType = MIME_CONTACT;
				} else if (szItemName.startsWith("vcalendar.")) {
					nMimeType = MIME_CALENDAR;
				} else if (szItemName.startsWith("vtodo.")) {
					nMimeType = MIME_TODO;
				} else if (szItemName.startsWith("vpoll.")) {
					// Only the XML branch recognises the "vpoll." prefix; a "vpoll.csv" file falls
					// through to plain MIME.
					nMimeType = MIME_POLL;
				} else {
					nMimeType = MIME;
				}
			} else if (szItemExtension.compareTo("PAD") == 0) {
				// vnote.pad
				String szItemName = szItemFilename;
				int pos1 = szItemName.lastIndexOf('/');
				if (pos1 > 0) szItemName = szItemFilename.substring(pos1 + 1);
				Log.d("............", String.format("FILENAME %s", szItemName));

				if (szItemName.startsWith("vnote.")) {
					nMimeType = MIME_PRESENTATION;
				} else {
					nMimeType = MIME_PRESENTATION;
				}
			}
		}
		return nMimeType;
	}

	public static int GetMessageType(int type, String szItemFilename) {
		int mime = NONE;

		// type is compared with ItemType ordinals, so callers must pass ordinal values. Any other
		// type is classified from szItemFilename; for example, NOTE_TYPE gives MIME_PRESENTATION
		// whatever the file is.
		if (type == ItemType.CONTACTS_TYPE.ordinal())
		{
			mime = MIME_CONTACT;
		}
		else if (type == ItemType.CALENDAR_TYPE.ordinal())
		{
			mime = MIME_CALENDAR;
		}
		else if (type == ItemType.TASKS_TYPE.ordinal())
		{
			mime = MIME_TODO;
		}
		else if (type == ItemType.LOCATION_TYPE.ordinal())
		{
			mime = MIME_LOCATION;
		}
		else if (type == ItemType.POLL_TYPE.ordinal())
		{
			mime = MIME_POLL;
		}
		else if (type == ItemType.NOTE_TYPE.ordinal())
		{
			mime = MIME_PRESENTATION;
		}
		else {
			mime = GetMediaType(szItemFilename);
		}
		Log.d("...........", String.format("GetMessageType MIME %d -> %d -> %s", type, mime, szItemFilename));
		return mime;
	}

	/**
	 * Structured and media codes each get their gray icon. Codes not listed, such as NONE, PLAIN,
	 * HTML, PDF, MIME or MIME_PROPOSAL, return nDrawableIdDefault unchanged.
	 */
	public static int getDrawableId(int nMimeType, int nDrawableIdDefault, boolean bAttachment)
	{
		int nDrawableId = nDrawableIdDefault;
		if (nMimeType == ItemBridge.MIME_CONTACT)
		{
			nDrawableId = R.drawable.ic_contact_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_CALENDAR)
		{
			nDrawableId = R.drawable.ic_calendar_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_TODO)
		{
			nDrawableId = R.drawable.ic_todo_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_POLL)
		{
			nDrawableId = R.drawable.ic_bar_chart_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_LOCATION)
		{
			nDrawableId = R.drawable.ic_location_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_PRESENTATION)
		{
			nDrawableId = R.drawable.ic_pad_mime_gray;
		}
		else if (nMimeType == ItemBridge.IMAGE)
		{
			nDrawableId = R.drawable.ic_image_mime_gray;
		}
		else if (nMimeType == ItemBridge.AUDIO)
		{
			nDrawableId = R.drawable.ic_audio_mime_gray;
		}
		else if (nMimeType == ItemBridge.VIDEO)
		{
			nDrawableId = R.drawable.ic_vedio_mime_gray;
		}
		else if (nMimeType == ItemBridge.VOICE)
		{
			nDrawableId = R.drawable.ic_voice_mime_gray;
		}
		else if (nMimeType == ItemBridge.ETC)
		{
			nDrawableId = R.drawable.ic_otherfiles_mime_gray;
		}
		Log.d("...........", String.format("ToDoList MIME %d -> %d", nMimeType, nDrawableId));
		return nDrawableId;
	}

	/**
	 * Unlike getDrawableId, location, presentation and media codes return 0 instead of a resource
	 * id. Any other positive code not listed, for example HTML (2) or MIME (100), returns
	 * DEFAULT_FILE_ATTACHMENT. Only NONE and negative codes keep nDrawableIdDefault.
	 */
	public static int getCommentDrawableId(int nMimeType, int nDrawableIdDefault)
	{
		int nDrawableId = nDrawableIdDefault;
		if (nMimeType == ItemBridge.MIME_CONTACT)
		{
			nDrawableId = R.drawable.ic_contact_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_CALENDAR)
		{
			nDrawableId = R.drawable.ic_calendar_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_TODO)
		{
			nDrawableId = R.drawable.ic_todo_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_POLL)
		{
			nDrawableId = R.drawable.ic_bar_chart_mime_gray;
		}
		else if (nMimeType == ItemBridge.MIME_LOCATION ||
			nMimeType == ItemBridge.MIME_PRESENTATION ||
			nMimeType == ItemBridge.IMAGE ||
			nMimeType == ItemBridge.AUDIO ||
			nMimeType == ItemBridge.VIDEO ||
			nMimeType == ItemBridge.VOICE
		) {
			nDrawableId = 0;
		}
		else if (nMimeType == ItemBridge.ETC)
		{
			nDrawableId = R.drawable.ic_otherfiles_mime_gray;
		}
		else if (nMimeType > 0)
		{
			nDrawableId = DEFAULT_FILE_ATTACHMENT;
		}

		Log.d("...........", String.format("ToDoList MIME %d -> %d", nMimeType, nDrawableId));
		return nDrawableId;
	}

	/**
	 * Follows the same branch order as getCommentDrawableId but uses the non-gray icons. The
	 * positive-code fallback still returns DEFAULT_FILE_ATTACHMENT, which is the gray other-files
	 * icon.
	 */
	public static int getTalkDrawableId(int nMimeType, int nDrawableIdDefault)
	{
		int nDrawableId = nDrawableIdDefault;
		if (nMimeType == ItemBridge.MIME_CONTACT)
		{
			nDrawableId = R.drawable.ic_contact_mime;
		}
		else if (nMimeType == ItemBridge.MIME_CALENDAR)
		{
			nDrawableId = R.drawable.ic_calendar_mime;
		}
		else if (nMimeType == ItemBridge.MIME_TODO)
		{
			nDrawableId = R.drawable.ic_todo_mime;
		}
		else if (nMimeType == ItemBridge.MIME_POLL)
		{
			nDrawableId = R.drawable.ic_bar_chart_mime;
		}
		else if (nMimeType == ItemBridge.MIME_LOCATION ||
			nMimeType == ItemBridge.MIME_PRESENTATION ||
			nMimeType == ItemBridge.IMAGE ||
			nMimeType == ItemBridge.AUDIO ||
			nMimeType == ItemBridge.VIDEO ||
			nMimeType == ItemBridge.VOICE
		) {
			nDrawableId = 0;
		}
		else if (nMimeType == ItemBridge.ETC)
		{
			nDrawableId = R.drawable.ic_otherfiles_mime;
		}
		else if (nMimeType > 0)
		{
			nDrawableId = DEFAULT_FILE_ATTACHMENT;
		}

		Log.d("...........", String.format("ToDoList MIME %d -> %d", nMimeType, nDrawableId));
		return nDrawableId;
	}
};
