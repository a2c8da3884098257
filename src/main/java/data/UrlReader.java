/*
 * Blocking HTTP helpers that read a whole response body as UTF-8 text in 2048-char chunks, with
 * 30-second connect and read timeouts. tradeRest POSTs a JSON body, read does a GET with an
 * optional cookie and a fixed browser User-Agent, and rest does a plain GET; each returns null on
 * any exception instead of throwing.
 */
package data;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import util.json.JSONObject;

public class UrlReader {

	/**
	 * Any failure, including error statuses that make getInputStream throw, prints the stack trace
	 * and returns null, which TradeIt treats as a network error.
	 */
	public static String tradeRest(String url, JSONObject info) {
		try {
			URL url1 = new URL(url);

			StringBuffer stringBuffer = new StringBuffer();
			String content = info.toString();

			int len;
			char[] b = new char[2048];
			HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
			conn.setReadTimeout(30000 /* milliseconds */);
			conn.setConnectTimeout(30000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());
			wr.write(content);
			wr.flush();
			wr.close();

			Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");

			// read returns -1 at end of stream, which ends the loop; each chunk is copied into a
			// String of exactly len chars.
			while ((len = in.read(b)) >= 0) {
				String str = new String(b, 0, len);
				stringBuffer.append(str);
				b = new char[2048];
				if (len < 0)
					break;
			}
			in.close();

			return stringBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unlike tradeRest it drops exceptions without printing them.
	 */
	public static String read(String inputAddress, String cookie) {
		try {
			URL url = new URL(inputAddress);

			StringBuffer stringBuffer = new StringBuffer();

			int len;
			char[] b = new char[2048];
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(30000 /* milliseconds */);
			conn.setConnectTimeout(30000 /* milliseconds */);
			if (cookie != null) {
				conn.addRequestProperty("Cookie", cookie);
			}
			conn.addRequestProperty(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0");
			Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");

			while ((len = in.read(b)) >= 0) {
				String str = new String(b, 0, len);
				stringBuffer.append(str);
				b = new char[2048];
				if (len < 0)
					break;
			}
			in.close();

			return stringBuffer.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String rest(String url) {
		try {
			URL url1 = new URL(url);

			StringBuffer stringBuffer = new StringBuffer();

			int len;
			char[] b = new char[2048];
			URLConnection conn = url1.openConnection();
			conn.setReadTimeout(30000 /* milliseconds */);
			conn.setConnectTimeout(30000 /* milliseconds */);
			Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");

			while ((len = in.read(b)) >= 0) {
				String str = new String(b, 0, len);
				stringBuffer.append(str);
				b = new char[2048];
				if (len < 0)
					break;
			}
			in.close();

			return stringBuffer.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
