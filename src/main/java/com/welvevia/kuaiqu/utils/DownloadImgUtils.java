package com.welvevia.kuaiqu.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a picture to a local file. Blocks, so it runs on a worker thread.
 */
public class DownloadImgUtils {

	/** True when the server answered 200 and the whole body was written to dest. */
	public static boolean downloadImgByUrl(String url, File dest) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
			} finally {
				os.close();
				is.close();
			}
			return true;
		} catch (Exception e) {
			L.l("downloadImgByUrl error: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
