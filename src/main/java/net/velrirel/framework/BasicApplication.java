/*
 * Application subclass holding shared folder-name constants and a static helper that builds
 * storage paths. getStorageFilename prefers the Documents folder under applicationContext's
 * external files directory. When applicationContext is null, it falls back to a
 * DEFAULT_PREFERENCE_NAME folder at the external storage root.
 */
package net.velrirel.framework;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.util.StringUtils;

public class BasicApplication extends Application {

    public static final String DEFAULT_DRAWING = "Drawing";
    public static final String DEFAULT_TEMPORARY = "Temporary";
    public static final String DEFAULT_INBOX = "Inbox";
    public static final String DEFAULT_OUTBOX = "Outbox";
    public static final String DEFAULT_THUMBNAIL = "Thumbnail";
	/**
	 * Not final; changing it moves the fallback folder used by getStorageFilename.
	 */
	public static String DEFAULT_PREFERENCE_NAME = "WithNote";
    
	public static Context applicationContext = null;
    
    
	public static String getStorageFilename(String filename) {
		 
        Log.d("..........", String.format("BasicVariables getStorageFilename : %s -> %s", filename, DEFAULT_PREFERENCE_NAME));

        // With a context, the path has no WithNote segment, e.g. <files dir>/Documents/a.png.
        if(applicationContext != null) {
        	if(StringUtils.isEmpty(filename))
        		return String.format("%s", applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsoluteFile());
        	
        	return String.format("%s/%s", 
        			applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsoluteFile(), 
        			filename);
        }

    	// Fallback example: "a.png" yields <external root>/WithNote/a.png, while an empty name
    	// yields the folder itself.
    	if(StringUtils.isEmpty(filename))
    		return String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsoluteFile(), DEFAULT_PREFERENCE_NAME);
    	
        return String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsoluteFile(), DEFAULT_PREFERENCE_NAME, filename );
    }	
    @Override
    public void onCreate() {
        super.onCreate();
        
        Log.d("CREATE", "--------------------");
         
       }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }
}
