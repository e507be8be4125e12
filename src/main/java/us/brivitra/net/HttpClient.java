package us.brivitra.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import us.brivitra.utils.LogUtil;

public class HttpClient {
	private static final String TAG = "HttpClient";
	private static final int TIMEOUT = 30000;

	/**
	 * Posts the JSON body and parses the reply as a JSON object, on the calling thread. Any
	 * failure (connection, status other than 2xx, reply that is not a JSON object) gives null.
	 */
	public static JSONObject post(String url, String jsonBody) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = con.getOutputStream();
			os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
			os.close();

			int code = con.getResponseCode();
			if (code / 100 != 2) {
				LogUtil.e(TAG, "post " + url + " status " + code);
				return null;
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			is.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			LogUtil.e(TAG, "post " + url, e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
