package restsyncware;

import android.content.Context;

import java.io.IOException;

/** Starts a fresh server stand-in on a free loopback port and points the app's RestUrl setting at it. */
public final class TestServer {

	private TestServer() {}

	/** Returns the stand-in's base URL, now saved as RestUrl in the app's "Story.Recorder" settings. */
	public static String start(Context context) throws IOException {
		String url = RestSyncWare.start(0);
		context.getSharedPreferences("Story.Recorder", Context.MODE_PRIVATE).edit().putString("RestUrl", url).commit();
		return url;
	}
}
