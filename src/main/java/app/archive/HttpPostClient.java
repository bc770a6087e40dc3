/*
 * Sends a parameter map as a URL-encoded UTF-8 form in a blocking HTTP POST and returns the reply
 * body decoded as UTF-8. Any exception is logged and becomes a null return. A non-200 status also
 * gives null, and the connection is disconnected on every path.
 */
package app.archive;

import org.test.flashtest.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The app's form POST client over HttpURLConnection. Blocking: call it off the UI thread.
 */
public class HttpPostClient {

    /** POSTs params as a UTF-8 form to url; the reply's body, or null on any failure. */
    public String request(String url, Map<String, String> params) {
        // Declared outside the try so finally can disconnect however far the request got.
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Puts '&' only between pairs, so {a=1, b=x y} becomes "a=1&b=x+y" in the map's
                // iteration order.
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as "key=" with an empty value.
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows 15 s for connecting and 15 s between reads; a timeout throws and yields null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any other status, even 201 or 204, returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
