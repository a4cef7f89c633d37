/*
 * Checks connectivity, shows long toasts from any thread and sends POST requests whose replies are
 * parsed as JSON. getJSONFromUrl builds a form-urlencoded body, and subirArchivo builds a
 * multipart body in memory. Both hand the bytes to the private post, which sends them with a fixed
 * length and reads the whole reply as UTF-8. Both catch every exception and report failure as null
 * or false instead of throwing. The context given at construction is used by isOnline and alert.
 */
package ixvilor.movil.simroca;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * General functions: network state, messages and requests to the server
 */
public class FuncionesGenerales {
	Context context;

	public FuncionesGenerales(Context context) {
		this.context = context;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network, and the method then
		// returns false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Show a message to the user, from the UI thread or a background one
	 */
	public void alert(final String msg) {
		// The Runnable runs later on the main thread, so callers on an AsyncTask's background
		// thread can use this and still reach the UI.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * POST the params form-urlencoded to url
	 * @return the reply as a JSON object, or null when there is no JSON reply
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair p : params) {
				// The '&' goes only between pairs: (a,"1 2") and (b,"x&y") become "a=1+2&b=x%26y".
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
				body.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			// A non-JSON reply, or an exception from post, is caught below and becomes null; a
			// null name or value fails in encode the same way.
			return new JSONObject(post(url, "application/x-www-form-urlencoded; charset=UTF-8",
					body.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POST the file and the IMEI as multipart/form-data to Constants.SYS_URL_UF
	 * @return true when the server replies success 1
	 */
	public boolean subirArchivo(String path, String imei) {
		// The same boundary string goes in the Content-Type header so the server can split the
		// parts; for example, "----12345".
		String boundary = "----" + System.currentTimeMillis();
		String crlf = "\r\n";
		try {
			File file = new File(path);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The IMEI part comes first, then the file part; each header block ends with an empty
			// line, that is, two CRLFs.
			String head = "--" + boundary + crlf
					+ "Content-Disposition: form-data; name=\"imei\"" + crlf + crlf
					+ imei + crlf
					+ "--" + boundary + crlf
					+ "Content-Disposition: form-data; name=\"archivo\"; filename=\"" + file.getName() + "\"" + crlf
					+ "Content-Type: application/octet-stream" + crlf + crlf;
			body.write(head.getBytes(StandardCharsets.UTF_8));
			// The whole file is read into memory; a missing file throws here, and the method
			// returns false.
			body.write(Files.readAllBytes(file.toPath()));
			body.write((crlf + "--" + boundary + "--" + crlf).getBytes(StandardCharsets.UTF_8));
			JSONObject res = new JSONObject(post(Constants.SYS_URL_UF, "multipart/form-data; boundary=" + boundary,
					body.toByteArray()));
			// optInt gives 0 when success is absent, so only an explicit 1 counts.
			return res.optInt("success") == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			// This sets Content-Length from the byte count and must come before getOutputStream.
			con.setFixedLengthStreamingMode(body.length);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
			// For HTTP error statuses this throws IOException, which reaches the caller's catch.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
			in.close();
			return reply.toString("UTF-8");
		} finally {
			// In finally, the connection is released whether the request succeeds or throws.
			con.disconnect();
		}
	}
}
