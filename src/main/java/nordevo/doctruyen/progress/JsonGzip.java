package nordevo.doctruyen.progress;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Fetches a JSON object, asking for a gzip-compressed body. Every failure (network, status,
 * gzip or JSON) is thrown to the caller.
 */
public class JsonGzip {

	public JSONObject getJsonFromUrl(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Asking for gzip ourselves means no connection un-gzips the body for us.
		connection.setRequestProperty("Accept-Encoding", "gzip");
		InputStream input = connection.getInputStream();
		try {
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				input = new GZIPInputStream(input);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				body.write(data, 0, count);
			}
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			input.close();
			connection.disconnect();
		}
	}
}
