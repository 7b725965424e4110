/*
 * Each call opens one HttpURLConnection through open, which sets the method, the timeouts, the
 * JSON Accept header and the token header. It then reads the whole body as UTF-8 text, taking the
 * error stream for codes 400 and above, and disconnects in a finally. The status code and the
 * parsed body come back together in ResponseResult. Error answers therefore reach callers with
 * their JSON body instead of as an exception.
 */
package ru.zenrenix.www.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP calls for HTTPSender over HttpURLConnection. The body comes back parsed as JSON
 * (JSONObject or JSONArray), or null when it is empty or not JSON; a DELETE answers Boolean.
 */
class HttpUtils {

    /**
     * Milliseconds: up to 15 s to connect and up to 30 s of waiting on each read of the response.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Holder for the HTTP status and the value built from the body; its fields are package-visible
     * and mutable.
     */
    static class ResponseResult {
        int statusCode;
        Object response;

        ResponseResult(int statusCode, Object response) {
            this.statusCode = statusCode;
            this.response = response;
        }
    }

    static ResponseResult callGet(String url, String authToken, boolean useCertificate)
            throws URISyntaxException, IOException, JSONException {
        HttpURLConnection con = open(url, "GET", authToken, useCertificate, true);
        try {
            // getResponseCode sends the request and waits for the status line, and read then picks
            // the stream by that code.
            return new ResponseResult(con.getResponseCode(), parse(read(con)));
        } finally {
            con.disconnect();
        }
    }

    static ResponseResult callExternalGet(String url) throws URISyntaxException, IOException, JSONException {
        // No token and no HTTPS requirement; useAccessToken is passed as true, but it has no
        // effect without a token.
        return callGet(url, null, false);
    }

    static ResponseResult callDelete(String url, String authToken, boolean useCertificate)
            throws URISyntaxException, IOException, JSONException {
        HttpURLConnection con = open(url, "DELETE", authToken, useCertificate, true);
        try {
            int code = con.getResponseCode();
            // The body is read and discarded. Only the 2xx range counts as success: 204 gives
            // true, while 302 or 404 give false.
            read(con);
            return new ResponseResult(code, code >= 200 && code < 300);
        } finally {
            con.disconnect();
        }
    }

    static ResponseResult callPost(String url, String authToken, JSONObject body, boolean useCertificate, boolean useAccessToken)
            throws URISyntaxException, IOException, JSONException {
        HttpURLConnection con = open(url, "POST", authToken, useCertificate, useAccessToken);
        try {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            // A null body is sent as an empty JSON object, encoded as UTF-8 to match the
            // Content-Type header. The output is closed before the response code is read.
            out.write((body == null ? "{}" : body.toString()).getBytes("UTF-8"));
            out.close();
            return new ResponseResult(con.getResponseCode(), parse(read(con)));
        } finally {
            con.disconnect();
        }
    }

    /**
     * useCertificate: the request must go over HTTPS with a verified server certificate, as the
     * token must not travel in clear. The token goes in X-Access-Token, or in Authorization when
     * useAccessToken is off.
     */
    private static HttpURLConnection open(String url, String method, String authToken, boolean useCertificate, boolean useAccessToken)
            throws IOException {
        // Checked on the URL asked for, not on the connection class, which a URL handler may choose.
        if (useCertificate && !url.regionMatches(true, 0, "https:", 0, 6))
            throw new IOException("HTTPS required: " + url);
        // openConnection does not connect yet, so the method, timeouts and headers below can still
        // be set.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setReadTimeout(READ_TIMEOUT);
        con.setRequestProperty("Accept", "application/json");
        if (authToken != null) {
            con.setRequestProperty(useAccessToken ? "X-Access-Token" : "Authorization", authToken);
        }
        return con;
    }

    private static String read(HttpURLConnection con) throws IOException {
        // Below 400 this is the normal stream, otherwise the error stream. The error stream may be
        // null when the server sent no body, and the result is then an empty string.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        if (in == null)
            return "";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0)
                buf.write(b, 0, n);
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static Object parse(String body) {
        String s = body.trim();
        // Only text starting with { or [ after trimming is parsed, so plain text, HTML or an empty
        // body gives null without logging. Malformed JSON is logged and also gives null.
        if (!s.startsWith("{") && !s.startsWith("["))
            return null;
        try {
            // nextValue returns a JSONObject or JSONArray for the first value only; text after
            // that value is not checked.
            return new JSONTokener(s).nextValue();
        } catch (JSONException e) {
            Logger.error(e);
            return null;
        }
    }
}
