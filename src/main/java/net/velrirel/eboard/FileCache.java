/*
 * Caches files extracted from an open stream and finds them again by name. The directory is
 * resolved on every call. It is the configured directory, or DrawingCache in the external cache,
 * when external storage is mounted and the directory exists or can be created. Otherwise it is the
 * app's internal cache directory. DrawingFile writes through copyToCache and reads through
 * getCachedFilePath.
 */
package net.velrirel.eboard;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {
	Context context;
	String   directory;

	public FileCache( Context aContext, String dir)
    {
		context = aContext;
		directory = dir;
	}

    /**
     * Copies up to length bytes from the stream's current position into a fresh file, replacing
     * any existing one, and returns false only if flushing or closing fails.
     */
    public boolean copyToCache( FileInputStream inStream, int length, String fName) throws IOException
    {
        File cacheDir = getCacheDirectory(context);
        File cacheFile = new File (cacheDir, fName);
        if (cacheFile.exists()) {
            cacheFile.delete();
            cacheFile = new File (cacheDir, fName);
            Log.d(".......", "...CacheToCopy : " + fName + " -> " + String.format("%d", length));
        }
        Log.d(".......", "CacheToCopy : " + fName + " -> " + String.format("%d", length));
        BufferedOutputStream outStream;
        outStream = new BufferedOutputStream(new FileOutputStream(cacheFile, false));
        Log.d(".......", "CacheToCopy : " + fName + " -> " + String.format("%d", length));

        try {
            byte[] b = new byte[8192];
            int bufferSize = 8192;

            int bytesRead=0;
            Log.d(".......", "CacheToCopy : " + String.format("%d %d %d", length, bufferSize, bytesRead) );
            // For example, length 20000 reads 8192, then 8192, then 3616; that last short read is
            // written and then ends the loop. Any read shorter than 8192 bytes stops the copy.
            while (length > 0) {
                int bytesToRead = Math.min(bufferSize, length);
                bytesRead = inStream.read(b,0,bytesToRead);

                Log.d(".......", "CacheToCopy : " +  String.format("%d %d %d", length, bufferSize, bytesRead));
                if (bytesRead > 0) {
                    outStream.write(b,0,bytesRead);
                }
                if (bytesRead != bufferSize) {
                    break;
                }
                length -= bufferSize;
            }
        } catch(IOException e) {
            // The IOException is replaced by a new one that names the cache file.
            throw new IOException("IOException when transferring "
                    + cacheFile.getPath());
        } finally {
            try {
                // close runs even if flush throws. A return from this finally block also discards
                // any exception that is in flight.
                try {
                    outStream.flush();
                } finally {
                    outStream.close();
                }

            } catch(IOException ioe) {
                 Log.e(FileCache.class.getName(), "Error closing " +
                        "files when transferring " +cacheFile.getPath() );
                 return false;
            }
        }
        Log.d("#############", String.format("DOWNLOAD COPY COPY %s ###########", "COPYED"));
        return true;
    }

	// Falls back to the context cache directory when external storage is not usable
	public File getCacheDirectory(Context context)
    {
		String sdState = Environment.getExternalStorageState();
		File cacheDir=null;
		// The context parameter, not the field, supplies the cache directories.
		if(sdState.equals(Environment.MEDIA_MOUNTED))
		{
			if(StringUtils.isEmpty(directory)){
				cacheDir = new File(context.getExternalCacheDir(),"DrawingCache");
			}
			else{
				cacheDir = new File(directory);
			}

			if(!cacheDir.isDirectory())
			{
				cacheDir.mkdirs();
			}
		}
		// This also covers the case where mkdirs failed.
		if(cacheDir == null || !cacheDir.isDirectory())
		{
			cacheDir = context.getCacheDir();			
		}
		

		return cacheDir;
	}
	

	// image file name to cache file
	public String getCachedFilePath(String imageName) {
		
		// Returns null for an empty name or a missing file; otherwise it returns the directory
		// path joined with the name by a slash.
		if ( StringUtils.isEmpty(imageName) )
			return null;

        File cacheDir = getCacheDirectory(context);
        File cacheFile = new File (cacheDir, imageName);

        Log.d("#############", String.format("CACHE getFile %s %s ###########", cacheDir.getAbsolutePath(), imageName));
        if (!cacheFile.exists()) {
			return null; 
		}

		return String.format("%s/%s", cacheDir.getAbsolutePath(), imageName);
	}
}
