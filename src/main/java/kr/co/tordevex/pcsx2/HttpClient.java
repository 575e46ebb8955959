package kr.co.tordevex.pcsx2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Tiny synchronous HTTP helper over {@link HttpURLConnection}. All calls block;
 * run them on a background thread. Result bodies are returned as {@code byte[]}.
 * The response body is read fully.
 */
public final class HttpClient {

    private HttpClient() {}

    /** Outcome of a {@link #doRequest} call. {@code statusCode < 0} flags a transport error. */
    public static final class Response {
        /** HTTP status, or -1 (other error) / -2 (timeout). */
        public int statusCode;
        /** {@code Content-Type} as sent by the server; never {@code null}. */
        public String contentType = "";
        /** Full response body; never {@code null}. */
        public byte[] data = new byte[0];
    }

    /**
     * Performs a GET or POST. POST bodies are sent as
     * {@code Content-Type: application/x-www-form-urlencoded} with an exact
     * {@code Content-Length} (fixed streaming).
     *
     * @param url       fully-qualified URL
     * @param method    "GET" or "POST" (case as-is; passed straight to the wire)
     * @param body      form body bytes for POST, or {@code null} for GET
     * @param userAgent User-Agent header value, or {@code null}/empty to omit
     * @param timeoutMs connect + read timeout in milliseconds
     * @return a non-null {@link Response}; inspect {@code statusCode} for success
     */
    public static Response doRequest(String url, String method, byte[] body,
                                     String userAgent, int timeoutMs) {
        Response resp = new Response();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // An unsupported method name throws here and yields -1.
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // The standard connection does not follow redirects that switch between http and
            // https.
            conn.setInstanceFollowRedirects(true);
            if (userAgent != null && !userAgent.isEmpty()) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            // The body is only sent for POST with a non-null body. For GET it is ignored.
            if ("POST".equalsIgnoreCase(method) && body != null) {
                conn.setDoOutput(true);
                // The number of bytes written must equal this length, or the write fails.
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }

            // Sends the request. A 4xx or 5xx status is returned here rather than thrown.
            resp.statusCode = conn.getResponseCode();
            String ct = conn.getContentType();
            resp.contentType = ct == null ? "" : ct;

            // Prefer the success stream; fall back to the error stream for 4xx/5xx.
            InputStream in;
            // getInputStream throws for error statuses. The error stream may then be null, which
            // leaves data empty.
            try {
                in = conn.getInputStream();
            } catch (IOException ioe) {
                in = conn.getErrorStream();
            }
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // data is only assigned after a complete read, so a timeout mid-body leaves it
                // empty rather than partial.
                resp.data = out.toByteArray();
                in.close();
            }
        } catch (SocketTimeoutException e) {
            resp.statusCode = -2;
        } catch (Throwable t) {
            resp.statusCode = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return resp;
    }
}
