/*
 * Downloads one image over HTTP and decodes it into a Bitmap, giving null on a non-200 answer or
 * an I/O failure; the stream is closed and the connection disconnected whatever the outcome.
 */
package org.android.manhua.six;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page image from the comic server.
 */
public class ImageDownloader {
	/** NO_ASYNC_TASK: the caller runs downloadBitmap on its own thread. */
	public enum Mode {
		NO_ASYNC_TASK
	}

	private Mode mode = Mode.NO_ASYNC_TASK;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Returns the decoded image at url, or null when the server answers with
	 * anything but 200 or cannot be reached.
	 */
	Bitmap downloadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode opens the connection, so an unreachable host throws here and lands
			// in the catch.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try {
				// decodeStream also gives null when the bytes are no image, so callers see that
				// case as null too.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
