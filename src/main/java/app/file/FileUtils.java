/*
 * Path-string helpers over java.io.File: copying, moving, deleting and existence checks on the
 * file system, plus pure string extraction of the name after the last slash and the extension
 * after the last dot. Failures of the file operations come back as false or are ignored rather
 * than thrown.
 */
package app.file;

import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {

    /**
     * Paths are compared as plain strings, so two spellings of the same file are not detected. An
     * existing destination is deleted first, then bytes are copied in 4 KiB chunks, and
     * try-with-resources closes both streams on every path. Returns false if the source is missing
     * or any step throws.
     */
    public static boolean copyFile(String srcFilePath, String destFilePath) {
        // source and destination are the same path
        if (srcFilePath.compareTo(destFilePath) == 0)
            return false;

        File srcFile = new File(srcFilePath);
        File destFile = new File(destFilePath);

        // File (or directory) does not exist
        if (!srcFile.exists())
            return false;
        if (destFile.exists())
            destFile.delete();
        try (FileInputStream in = new FileInputStream(srcFile);
             FileOutputStream out = new FileOutputStream(destFile)) {

            byte[] buf = new byte[1024 * 4];
            int cnt;
            while ((cnt = in.read(buf, 0, buf.length)) != -1)
                out.write(buf, 0, cnt);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists())
			file.delete();
	}

    public static boolean fileExists(String srcFilePath) {
        File srcFile = new File(srcFilePath);
        // File (or directory) does not exist
        return srcFile.exists();
    }

    /**
     * Returns the text after the last slash, so /a/b/c.txt gives c.txt. With no slash, with a
     * trailing slash such as /a/b/, or with an empty path, the input comes back unchanged.
     */
    public static String getFileName(String srcFilePath) {
        String filename = srcFilePath;
        if (!StringUtils.isEmpty(srcFilePath)) {
            int slash = srcFilePath.lastIndexOf('/');
            if (slash >= 0) {
                slash++;
                if (slash < srcFilePath.length())
                    filename = srcFilePath.substring(slash);
            }
        }
        return filename;
    }

    /**
     * Takes the text after the last dot anywhere in the path: photo.jpg gives jpg, but
     * /dir.v2/file gives v2/file. With no dot, or a dot at the very end, the whole input is
     * returned.
     */
    public static String getFileExtension(String srcFilePath) {
        String ext = srcFilePath;
        if (!StringUtils.isEmpty(srcFilePath)) {
            int dot = srcFilePath.lastIndexOf('.');
            if (dot >= 0) {
                dot++;
                if (dot < srcFilePath.length())
                    ext = srcFilePath.substring(dot);
            }
        }
        return ext;
    }

    /**
     * When the destination already exists, the source is deleted and the destination is left
     * untouched. Otherwise renameTo moves the file; its result is not checked, so every path past
     * the existence checks returns true.
     */
    public static boolean moveFile(String srcFilePath, String destFilePath) {
        // source and destination are the same path
        if (srcFilePath.compareTo(destFilePath) == 0)
            return false;

        File srcFile = new File(srcFilePath);
        File destFile = new File(destFilePath);

        // File (or directory) does not exist
        if (!srcFile.exists())
            return false;

        if (destFile.exists())  {
            srcFile.delete();
            return true;
        }
        srcFile.renameTo(destFile);
        return true;
    }

}
