/*
 * Sends GET requests, or POST requests with a form-encoded body, using 15-second connect and read
 * timeouts, and parses each whole response body as one JSON object. Both public methods open their
 * connection through open, which logs the URL. Both finish through read, which logs the body and
 * always disconnects. Network and HTTP-status failures surface as IOException, and a body that
 * isn't a JSON object surfaces as JSONException.
 */
package com.veldavik.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the SDK server and answers its JSON object. A POST sends the pairs as a form body; the
 * values that "_encode" names are already encoded and go as they are.
 */
public class JSONParser {
	protected static final String TAG = "JSONParser";
	private static final int TIMEOUT_MS = 15000;

	public JSONObject getJSONFromUrlGET(String url) throws IOException, JSONException {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("GET");
		return read(conn);
	}

	public JSONObject getJSONFromUrlPOST(String url, Map<String, String> params) throws IOException, JSONException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			// "_encode" holds a comma-separated key list with optional spaces around the commas,
			// e.g. "name , nick" gives [name, nick]. Without that key, every value is encoded.
			List<String> encoded = params.containsKey(Constants.TRACK_KEY_ENCODE_CUSTOMEVENT)
					? Arrays.asList(params.get(Constants.TRACK_KEY_ENCODE_CUSTOMEVENT).split("\\s*,\\s*"))
					: Arrays.<String>asList();
			for (Map.Entry<String, String> pair : params.entrySet()) {
				// A null value goes out as an empty string, e.g. key=.
				String value = pair.getValue() == null ? "" : pair.getValue();
				if (body.length() > 0)
					body.append('&');
				// Keys are always URL-encoded. Values of listed keys go raw and the rest go
				// through URLEncoder, which turns "a b" into "a+b". Pairs follow the map's
				// iteration order, and the "_encode" pair itself is sent like any other.
				body.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=')
					.append(encoded.contains(pair.getKey()) ? value : URLEncoder.encode(value, "UTF-8"));
			}
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// With null or empty params the body is empty, but the POST and its content type are still
		// sent.
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return read(conn);
	}

	private HttpURLConnection open(String url) throws IOException {
		Util.LogD("request " + url, TAG);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}

	private JSONObject read(HttpURLConnection conn) throws IOException, JSONException {
		try {
			// For an HTTP error status getInputStream throws IOException, so no body is parsed,
			// and the finally block still disconnects.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// Lines are joined again with '\n', which JSON parsing treats as whitespace.
			while ((line = reader.readLine()) != null)
				sb.append(line).append('\n');
			reader.close();
			Util.LogD("response " + sb, TAG);
			return new JSONObject(sb.toString());
		} finally {
			conn.disconnect();
		}
	}
}
