package com.ixbevel.ishangman;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.apache.http.client.ClientProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Reads the service's answers (JSON text, UTF-8). A kept copy of an answer lives in
 * FileUtil.getCachePath()/ShangMan/replaceStr(url).json.
 */
public class JSONProvider {
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Asks the service and keeps the answer. When the service cannot be reached, the kept copy is
	 * returned (so downloaded chapters open offline). Null when the service answers other than 200.
	 */
	public static String getJSONData(String url) throws ClientProtocolException, IOException {
		File file = getCacheFile(null, url);
		String json;
		try {
			json = request(url);
		} catch (IOException e) {
			if (file.exists()) {
				return read(file);
			}
			throw e;
		}
		if (json != null) {
			save(file, json);
		}
		return json;
	}

	/** Asks the service and keeps no copy (member and write actions; callers pass ""). */
	public static String getJSONData(String url, String s) throws ClientProtocolException, IOException {
		return request(url);
	}

	/** Asks the service, never the kept copy, and refreshes the copy. */
	public static String getJSONDataFromWeb(Context context, String url) throws IOException {
		String json = request(url);
		if (json != null) {
			save(getCacheFile(context, url), json);
		}
		return json;
	}

	/**
	 * File name for a URL's path and query, whatever its host (the app names the service under
	 * several hosts): percent-encoded (so Chinese values such as two themes stay apart), then every
	 * character but letters, digits, '.', '-' and '_' becomes '_'.
	 */
	public static String replaceStr(String url) {
		return Uri.encode(url.replaceFirst("^[a-z]+://[^/]*", "")).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Percent-encodes (UTF-8) what a URL cannot hold: spaces, quotes, '<', '>', '#', Chinese...
	 * An existing %XX is left as it is, so text the caller encoded is not encoded twice.
	 */
	static String encodeURL(String url) throws IOException {
		byte[] bytes = url.getBytes("UTF-8");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean keep;
			if (b == '%') {
				keep = i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			} else {
				keep = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
						|| "-._~:/?@!$&'()*+,;=".indexOf(b) >= 0;
			}
			if (keep) {
				sb.append((char) b);
			} else {
				sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return sb.toString();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static boolean isHex(byte b) {
		return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
	}

	/** A device refuses network on the UI thread: there the request runs on a worker and is awaited. */
	private static String request(final String url) throws IOException {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return connect(url);
		}
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String call() throws IOException {
				return connect(url);
			}
		});
		new Thread(task).start();
		try {
			return task.get();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		}
	}

	private static String connect(String url) throws IOException {
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) new URL(encodeURL(url)).openConnection();
		} catch (MalformedURLException e) {
			throw new ClientProtocolException(e);
		}
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** getCachePath does not need the context, so the one-argument form passes null. */
	private static File getCacheFile(Context context, String url) {
		return new File(FileUtil.getCachePath(context) + "/ShangMan/" + replaceStr(url) + ".json");
	}

	private static String read(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return new String(readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void save(File file, String json) {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(json.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			// No storage, or a name too long for the file system: the answer is still returned.
			e.printStackTrace();
		}
	}
}
