/*
 * Copies an input stream into the file at destination in 1 KB chunks until the stream reports end
 * of input.
 */
package net.velrirel.framework.eboard.controls;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamFileCopier {
	InputStream inputStream;
	String  destination;

	public StreamFileCopier(InputStream is, String dest) {
		inputStream = is;
		destination = dest;
	}

	public void moveIt() throws IOException {
		Log.d("........", String.format("destination %s", destination));
		
		File outputFile = new File(destination);

		// FileOutputStream replaces any existing file. If the file cannot be opened, the exception
		// propagates before the try block, so there is nothing to close.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));

		byte[] buf = new byte[1024];
		int len;

		try {
			// read returns -1 only at end of stream, and a 0-byte read writes nothing and loops
			// again. The input stream is left open for the caller, while the output is closed in
			// finally even when a read or write throws.
			while( (len = inputStream.read(buf)) >= 0 ) {
				out.write(buf, 0, len);
			}

			out.flush();
		} finally {
			out.close();
		}
		
		Log.d("........", String.format("destination %s", destination));
	}
}
