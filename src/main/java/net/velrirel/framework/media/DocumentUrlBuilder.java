/*
 * Turns file names into media categories and path pieces, and builds server URLs for fetching mail
 * attachments. The static helpers split names on the last '/' or '.' and are reused by
 * GetRecentFileNickname. Each URL builder takes an Attachment, encodes its fileName into a
 * filename query parameter and appends the auth parameter from CommonVariables. It puts both after
 * the base URL chosen by getRestUrl. As a side effect each builder stores the attachment's media
 * type, found from contentId, which GetDocumentType then returns, so read it after calling a
 * builder.
 */
package net.velrirel.framework.media;

import android.util.Log;

import app.util.Base64Codec;
import app.util.StringUtils;
import app.mail.activesync.attachment.Attachment;
import net.velrirel.framework.CommonVariables;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class DocumentUrlBuilder {
    private CommonVariables appState;
    /**
     * Key for CommonVariables.getServiceUrl; when that lookup comes back empty, getRestUrl falls
     * back to m_szRestUrl.
     */
    private String szServiceName;
    /**
     * Media type of the last attachment a URL builder accepted. It stays NONE until then and is
     * left unchanged when a builder gets a null or inline attachment.
     */
    private MediaType m_nMediaType = MediaType.NONE;
    /**
     * Passed as the second GetAuthParam argument by each URL builder.
     */
    private boolean bInternal = false;

    /**
     * Classifies by the text after the last dot, upper-cased, so "Photo.JPG" and "photo.jpg" both
     * give IMAGE and "clip.mkv" gives MEDIA. A name with no dot, or whose only dot is its first
     * character as in ".png", gives NONE, as does any extension not listed. The branches are
     * tested in order, so the first list holding the extension decides.
     */
    public static MediaType GetMediaType(String szFilename) {
        MediaType nDocType = MediaType.NONE;
        int nPos = szFilename.lastIndexOf('.');
        if (nPos > 0) {
            String szType = szFilename.substring(nPos + 1).toUpperCase();

            if ((szType.compareTo("JPG") == 0) ||
                    (szType.compareTo("JPEG") == 0) ||
                    (szType.compareTo("BMP") == 0) ||
                    (szType.compareTo("GIF") == 0) ||
                    (szType.compareTo("WEBP") == 0) ||
                    (szType.compareTo("PNG") == 0)) {
                nDocType = MediaType.IMAGE;
            } else if ((szType.compareTo("MP3") == 0) ||
                    (szType.compareTo("AMR") == 0) ||
                    (szType.compareTo("WAV") == 0) ||
                    (szType.compareTo("OGG") == 0) ||
                    (szType.compareTo("FLAC") == 0) ||
                    (szType.compareTo("M4A") == 0) ||
                    (szType.compareTo("AAC") == 0) ||
                    (szType.compareTo("MID") == 0) ||
                    (szType.compareTo("XMF") == 0) ||
                    (szType.compareTo("MXMF") == 0) ||
                    (szType.compareTo("RTTL") == 0) ||
                    (szType.compareTo("RTX") == 0) ||
                    (szType.compareTo("OTA") == 0) ||
                    (szType.compareTo("IMY") == 0)) {
                nDocType = MediaType.AUDIO;
            } else if ((szType.compareTo("MKV") == 0) ||
                    (szType.compareTo("TS") == 0) ||
                    (szType.compareTo("3GP") == 0) ||
                    (szType.compareTo("WEBM") == 0) ||
                    (szType.compareTo("MP4") == 0)) {
                nDocType = MediaType.MEDIA;
            } else if ((szType.compareTo("HTM") == 0) ||
                    (szType.compareTo("HTML") == 0) ||
                    (szType.compareTo("XML") == 0) ||
                    (szType.compareTo("XHTML") == 0) ||
                    (szType.compareTo("LOG") == 0) ||
                    (szType.compareTo("TXT") == 0) ||
                    (szType.compareTo("ASP") == 0) ||
                    (szType.compareTo("SVG") == 0) ||
                    (szType.compareTo("GIF") == 0) ||
                    (szType.compareTo("BMP") == 0) ||
                    (szType.compareTo("TIF") == 0) ||
                    (szType.compareTo("TIFF") == 0) ||
                    (szType.compareTo("CSS") == 0)) {
                nDocType = MediaType.HTML;
            } else if (szType.compareTo("PDF") == 0) {
                nDocType = MediaType.PDF;
            } else if (szType.compareTo("PAD") == 0) {
                nDocType = MediaType.VPRESENTATION;
            } else
                nDocType = MediaType.NONE;
        }

        return nDocType;
    }

    /**
     * Only MP3 counts here, while GetMediaType also maps WAV, OGG and others to AUDIO: "song.mp3"
     * is true, "song.wav" false.
     */
    public static boolean IsAudioType(String szFilename) {
        boolean bResult = false;
        MediaType nDocType = MediaType.NONE;
        int nPos = szFilename.lastIndexOf('.');
        if (nPos > 0) {
            String szType = szFilename.substring(nPos + 1).toUpperCase();

            if ((szType.compareTo("MP3") == 0)) {
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Accepts, in any case, the same six extensions that GetMediaType maps to IMAGE.
     */
    public static boolean IsImageType(String szFilename) {
        boolean bResult = false;
        MediaType nDocType = MediaType.NONE;
        int nPos = szFilename.lastIndexOf('.');
        if (nPos > 0) {
            String szType = szFilename.substring(nPos + 1).toUpperCase();

            if ((szType.compareTo("JPG") == 0) ||
                    (szType.compareTo("JPEG") == 0) ||
                    (szType.compareTo("BMP") == 0) ||
                    (szType.compareTo("GIF") == 0) ||
                    (szType.compareTo("WEBP") == 0) ||
                    (szType.compareTo("PNG") == 0)) {
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Only MP4 is accepted, though GetMediaType returns MEDIA for MKV, TS, 3GP and WEBM as well.
     */
    public static boolean IsVideoType(String szFilename) {
        boolean bResult = false;
        MediaType nDocType = MediaType.NONE;
        int nPos = szFilename.lastIndexOf('.');
        if (nPos > 0) {
            String szType = szFilename.substring(nPos + 1).toUpperCase();

            if ((szType.compareTo("MP4") == 0)) {
                bResult = true;
            }
        }

        return bResult;
    }


    /**
     * Returns everything after the first dot of the last path segment, so "mail/a.tar.gz" gives
     * "tar.gz". The segment is cut only when a '/' sits after index 0; "a.tar.gz" and "/a.tar.gz"
     * come back unchanged.
     */
    public static String getExtendFilename(String szNameSpec) {
        int nPos = szNameSpec.lastIndexOf('/');
        String szFilename = szNameSpec;
        if (nPos > 0) {
            szFilename = szNameSpec.substring(nPos + 1);

            nPos = szFilename.indexOf('.');
            if (nPos > 0)
                szFilename = szFilename.substring(nPos + 1);
        }

        return szFilename;
    }

    /**
     * Upper-cased text after the last dot: "notes.txt" gives "TXT". Returns null for an empty
     * name, a name with no dot, or one whose only dot leads it, as in ".profile".
     */
    public static String getFileExtention(String szNameSpec) {
        String szExt = null;

        if (!StringUtils.isEmpty(szNameSpec)) {
            int nPos = szNameSpec.lastIndexOf('.');
            if (nPos > 0) {
                szExt = szNameSpec.substring(nPos + 1).toUpperCase();
            }
        }
        return szExt;
    }

    /**
     * Last path segment: "a/b/c.txt" gives "c.txt". A name whose only '/' is at index 0, such as
     * "/c.txt", keeps its slash.
     */
    public static String getFilename(String szNameSpec) {
        int nPos = szNameSpec.lastIndexOf('/');

        String szFilename = szNameSpec;
        if (nPos > 0) {
            szFilename = szNameSpec.substring(nPos + 1);
        }

        return szFilename;
    }

    /**
     * Drops the directory part and the final extension: "dir/notes.txt" gives "notes" and "/x.txt"
     * gives "x". The extension is cut only when the last dot comes after the last '/', so
     * "dir.d/file" gives "file".
     */
    public static String getName(String szFilePath) {
        String szName = szFilePath;

        if (!StringUtils.isEmpty(szFilePath)) {
            int nPos = szFilePath.lastIndexOf('/');
            int nExtPos = szFilePath.lastIndexOf('.');

            if ((nExtPos > 0) && (nPos < nExtPos))
                szName = szFilePath.substring(Math.max(0, nPos + 1), nExtPos);
            else
                szName = szFilePath.substring(Math.max(0, nPos + 1));
        }

        return szName;
    }

    /**
     * Replaces the last '/' with a dot, flattening one level: "inbox/2/a.jpg" gives
     * "inbox/2.a.jpg". The name is unchanged when no '/' lies past index 0.
     */
    public static String getPathFilename(String szNameSpec) {
        String szFilename = szNameSpec;
        int nPos = szNameSpec.lastIndexOf('/');

        if (nPos > 0) {
            szFilename = String.format("%s.%s",
                    szNameSpec.substring(0, nPos),
                    szNameSpec.substring(nPos + 1));
        }
        return szFilename;
    }

    /**
     * Directory part before the last '/': "inbox/2/a.jpg" gives "inbox/2". With no '/' past index
     * 0 the whole input comes back, not an empty string.
     */
    public static String getPathname(String szNameSpec) {
        String szPath = szNameSpec;
        int nPos = szNameSpec.lastIndexOf('/');

        if (nPos > 0) {
            szPath = szNameSpec.substring(0, nPos);
        }
        return szPath;
    }

    /**
     * Swaps whatever follows the last dot for jpg: "a/clip.mp4" gives "a/clip.jpg". Input with no
     * dot past index 0 is returned as is.
     */
    public static String getThumbnailFilename(String szFilePath) {
        String szThumbNail = szFilePath;
        int nPos = szFilePath.lastIndexOf('.');

        if (nPos > 0) {
            szThumbNail = String.format("%s.%s",
                    szFilePath.substring(0, nPos),
                    "jpg");
        }
        return szThumbNail;
    }

    public DocumentUrlBuilder(CommonVariables state, String szService) {
        appState = state;
        szServiceName = szService;
    }

    /**
     * Builds a download.aspx URL, while the other builders point at RestStorage/VirtualDownload.
     * Returns null for a null or inline attachment and then leaves the stored media type alone.
     */
    public String DownloadDefault(Attachment fileItem, String szAuthParam) {
        String szUrl = null;
        String szFileSpec = null;
        if ((fileItem != null) && (!fileItem.inline)) {
            try {
                // The server path is sent Base64-encoded from the platform default charset bytes,
                // then URL-encoded, as the Base64 text may hold '+', '/' and '='.
                szFileSpec = URLEncoder.encode(Base64Codec.encode(fileItem.fileName.getBytes(), 0), "UTF-8");
            } catch (IOException e) {
                // On an encoding failure the stack trace is printed and the URL is still
                // assembled.
                e.printStackTrace();
            }
            // The type is read from contentId's extension, while the URL carries fileName.
            MediaType nDocType = GetMediaType(fileItem.contentId);
            szUrl = String.format("%s/Download/download.aspx?filename=%s&%s",
                    getRestUrl(),
                    szFileSpec,
                    appState.GetAuthParam(szAuthParam, bInternal));
            m_nMediaType = nDocType;
        }
        return szUrl;
    }

    public MediaType GetDocumentType() {
        return m_nMediaType;
    }

    /**
     * Among the plain files directly inside szPathSpec, picks the newest one whose extension
     * matches szExt in any case, and returns its name without extension. For example, "a.log" at
     * time 5 and "b.log" at time 9 with szExt "log" give "b". Returns null when the path doesn't
     * exist, can't be listed or holds no match; szExt itself must be non-null.
     */
    public String GetRecentFileNickname(String szPathSpec, String szExt) {
        Log.d("........", String.format("PATH %s.%s", szPathSpec, szExt));
        String szLoadFilename = null;
        File searchfile = new File(szPathSpec);

        if (!searchfile.exists()) {
            return szLoadFilename;
        }

        // Starting at 0 with a strict '<' means a file reporting time 0 is never chosen, and among
        // equal times the first one listed wins.
        long latestLastMod = 0;
        File[] files = searchfile.listFiles();
        // listFiles gives null when the path is not a directory or can't be read.
        if (files == null) {
            return szLoadFilename;
        }
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                Log.d("........", String.format("GetRecentFileNickname %d.%s", i, files[i].getName()));
                String szFilename = files[i].getName();
                String szFileExt = DocumentUrlBuilder.getFileExtention(szFilename);
                if (!StringUtils.isEmpty(szFileExt)) {
                    if (szExt.toUpperCase().compareTo(szFileExt) == 0) {
                        if (latestLastMod < files[i].lastModified()) {
                            latestLastMod = files[i].lastModified();
                            // getFilename leaves a bare name such as "notes.txt" unchanged, as it
                            // has no '/'.
                            String szSrc = DocumentUrlBuilder.getFilename(szFilename);
                            // Drops the extension after the last dot:
                            // "notes.txt" gives "notes".
                            szLoadFilename = DocumentUrlBuilder.getName(szSrc);
                        }
                    }
                }
            }
        }
        Log.d("........", String.format("GetRecentFileNickname FIND %s", szLoadFilename));

        return szLoadFilename;
    }

    /**
     * Builds a RestStorage/VirtualDownload URL. Every branch gives the same URL shape, so the type
     * found here matters only as the value stored for GetDocumentType. Null or inline attachments
     * give null.
     */
    public String SelectDocument(Attachment iattachment, String szAuthParam) {
        String szUrl = null;
        Attachment attachItem = iattachment;
        String szFileSpec = null;
        if ((attachItem != null) && (!attachItem.inline)) {
            try {
                szFileSpec = URLEncoder.encode(Base64Codec.encode(attachItem.fileName.getBytes(), 0), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            MediaType nDocType = GetMediaType(attachItem.contentId);
            if (nDocType == MediaType.HTML) {
                szUrl = String.format("%s/RestStorage/VirtualDownload?filename=%s&%s",
                        getRestUrl(),
                        szFileSpec,
                        appState.GetAuthParam(szAuthParam, bInternal));
            } else if (nDocType == MediaType.MEDIA) {
                szUrl = String.format("%s/RestStorage/VirtualDownload?filename=%s&%s",
                        getRestUrl(),
                        szFileSpec,
                        appState.GetAuthParam(szAuthParam, bInternal));
            } else {
                szUrl = String.format("%s/RestStorage/VirtualDownload?filename=%s&%s",
                        getRestUrl(),
                        szFileSpec,
                        appState.GetAuthParam(szAuthParam, bInternal));
            }

            m_nMediaType = nDocType;
        }
        return szUrl;
    }

    /**
     * Works like the two-argument form but adds a conf parameter. szConf is inserted as given,
     * without URL encoding, and all three branches build the same URL.
     */
    public String SelectDocument(Attachment iattachment, String szConf, String szAuthParam) {
        String szUrl = null;
        String szFileSpec = null;
        Attachment attachItem = iattachment;
        if ((attachItem != null) && (!attachItem.inline)) {
            try {
                szFileSpec = URLEncoder.encode(Base64Codec.encode(attachItem.fileName.getBytes(), 0), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            MediaType nDocType = GetMediaType(attachItem.contentId);
            if (m_nMediaType == MediaType.HTML) {
                szUrl = String.format("%s/RestStorage/VirtualDownload?filename=%s&conf=%s&%s",
                        getRestUrl(),
                        szFileSpec,
                        szConf,
                        appState.GetAuthParam(szAuthParam, bInternal));
            } else if (nDocType == MediaType.MEDIA) {
                szUrl = String.format("%s/RestStorage/VirtualDownload?filename=%s&conf=%s&%s",
                        getRestUrl(),
                        szFileSpec,
                        szConf,
                        appState.GetAuthParam(szAuthParam, bInternal));
            } else {
                szUrl = String.format("%s/RestStorage/VirtualDownload?filename=%s&conf=%s&%s",
                        getRestUrl(),
                        szFileSpec,
                        szConf,
                        appState.GetAuthParam(szAuthParam, bInternal));
            }

            m_nMediaType = nDocType;
        }
        return szUrl;
    }

    /**
     * Builds the same URL as the two-argument SelectDocument, without the type branches; gives
     * null for a null or inline attachment.
     */
    public String VirtualLinkDownload(Attachment fileItem, String szAuthParam) {
        String szUrl = null;
        String szFileSpec = null;
        if ((fileItem != null) && (!fileItem.inline)) {
            try {
                szFileSpec = URLEncoder.encode(Base64Codec.encode(fileItem.fileName.getBytes(), 0), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            MediaType nDocType = GetMediaType(fileItem.contentId);
            szUrl = String.format("%s/RestStorage/VirtualDownload?filename=%s&%s",
                    getRestUrl(),
                    szFileSpec,
                    appState.GetAuthParam(szAuthParam, bInternal));
            m_nMediaType = nDocType;
        }
        return szUrl;
    }

    /**
     * Prefers the URL configured for szServiceName; an empty result falls back to the shared
     * m_szRestUrl.
     */
    protected String getRestUrl() {
        String szUrl = appState.getServiceUrl(szServiceName, false);
        if (!StringUtils.isEmpty(szUrl))
            return szUrl;

        return appState.m_szRestUrl;
    }

}
