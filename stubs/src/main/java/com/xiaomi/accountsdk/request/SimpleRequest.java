// Stand-in for the account SDK's SimpleRequest: only the members this app calls.
// Plain HTTP over HttpURLConnection: 200 gives the content, 401 and 403 their exceptions,
// any other status or connection error an IOException.
package com.xiaomi.accountsdk.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class SimpleRequest {

    private static final int STREAM_TIMEOUT = 30 * 1000;

    public static class HeaderContent {
        // HTTP header names are case-insensitive.
        private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public void putHeader(String name, String value) {
            mHeaders.put(name, value);
        }

        public String getHeader(String name) {
            return mHeaders.get(name);
        }

        public Map<String, String> getHeaders() {
            return mHeaders;
        }
    }

    public static class StringContent extends HeaderContent {
        private final String mBody;

        public StringContent(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class StreamContent extends HeaderContent {
        private final InputStream mStream;

        public StreamContent(InputStream stream) {
            mStream = stream;
        }

        public InputStream getStream() {
            return mStream;
        }
    }

    public static StringContent getAsString(String url, Map<String, String> params, Map<String, String> headers,
                                            Map<String, String> cookies, boolean readBody, int timeoutMs)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return (StringContent) request(false, url, params, headers, cookies, readBody, timeoutMs, false);
    }

    public static StringContent postAsString(String url, Map<String, String> params, Map<String, String> cookies,
                                             Map<String, String> headers, Object unused, boolean readBody, int timeoutMs)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return (StringContent) request(true, url, params, headers, cookies, readBody, timeoutMs, false);
    }

    /**
     * The caller closes the returned stream.
     */
    public static StreamContent getAsStream(String url, Map<String, String> params, Map<String, String> cookies)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return (StreamContent) request(false, url, params, null, cookies, false, STREAM_TIMEOUT, true);
    }

    private static HeaderContent request(boolean post, String url, Map<String, String> params,
                                         Map<String, String> headers, Map<String, String> cookies,
                                         boolean readBody, int timeoutMs, boolean stream)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        String query = join(params, "&", true);
        if (!post && !query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        HeaderContent content = null;
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(post ? "POST" : "GET");
            String cookie = join(cookies, "; ", false);
            if (!cookie.isEmpty()) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticationFailureException("HTTP 401 " + url);
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessDeniedException("HTTP 403 " + url);
            } else if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            if (stream) {
                content = new StreamContent(conn.getInputStream());
            } else {
                content = new StringContent(readBody ? readAll(conn.getInputStream()) : null);
            }
            for (String name : conn.getHeaderFields().keySet()) {
                if (name != null) {
                    content.putHeader(name, conn.getHeaderField(name));
                }
            }
            return content;
        } finally {
            if (!(content instanceof StreamContent)) {
                conn.disconnect();
            }
        }
    }

    /**
     * Joins the non-null entries as key=value; params are URL-encoded, cookies are sent as given.
     */
    private static String join(Map<String, String> map, String separator, boolean encode) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(encode ? URLEncoder.encode(e.getKey(), "UTF-8") : e.getKey()).append('=')
                        .append(encode ? URLEncoder.encode(e.getValue(), "UTF-8") : e.getValue());
            }
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
