package util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Message;

import data.FileUtil;
import util.json.JSONObject;

/**
 * One HTTP request to the app's service. With a JSON object set it POSTs that object as the
 * body; with parameters it POSTs them form-encoded; otherwise it is a plain GET. getResponse()
 * blocks; post() and start() run it on a thread and hand the body (null on any failure) to the
 * handler as msg.obj.
 */
public class ServerRequest {

	String url;
	JSONObject jso;
	List<String[]> params = new ArrayList<String[]>();
	Handler handler;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setJso(JSONObject jso) {
		this.jso = jso;
	}

	public void addParameter(String name, String value) {
		params.add(new String[] { name, value });
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void post() {
		start();
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				String body = getResponse();
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.obj = body;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * The response body, or null when the request fails.
	 */
	public String getResponse() {
		try {
			byte[] content = null;
			String type = null;
			if (jso != null) {
				content = jso.toString().getBytes("UTF-8");
				type = "application/json";
			} else if (params.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String[] p : params) {
					if (sb.length() > 0)
						sb.append('&');
					sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=');
					if (p[1] != null)
						sb.append(URLEncoder.encode(p[1], "UTF-8"));
				}
				content = sb.toString().getBytes("UTF-8");
				type = "application/x-www-form-urlencoded";
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(30000 /* milliseconds */);
			conn.setConnectTimeout(30000 /* milliseconds */);
			if (content != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type + "; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(content);
				out.close();
			}

			return FileUtil.read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
