/*
 * Sends JSON by HTTP POST through HttpURLConnection. send serializes an object with fastjson and
 * uses the default timeouts with no extra headers, while sendJSONAndReturn takes explicit timeouts
 * and headers and parses the reply into the requested type. Both go through post, which writes the
 * body, requires status 200 and reads the reply as UTF-8.
 */
package com.calvatro.swift.comm.util.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calvatro.swift.comm.closeable.SwiftCloseAble;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpUtil {

    /**
     * Milliseconds, so 10 s to connect and 20 s to read; only send uses these.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 20000;

    /**
     * POST json,返回体按type解析;状态码非200时抛出IOException
     */
    public static <T> T sendJSONAndReturn(String url, String json, int connectTimeout, int readTimeout,
                                          Map<String, String> headers, TypeReference<T> type) throws Exception {
        String body = post(url, json, connectTimeout, readTimeout, headers);
        return JSON.parseObject(body, type);
    }

    /**
     * 将body转为JSON后POST,返回应答内容
     */
    public static String send(String url, Object body) throws Exception {
        return post(url, JSON.toJSONString(body), DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, null);
    }

    private static String post(String url, String json, int connectTimeout, int readTimeout,
                               Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        OutputStream out = null;
        InputStream in = null;
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if(headers != null) {
                for(Map.Entry<String, String> header : headers.entrySet()) {
                    // Headers with a null value are skipped, so callers can pass a map with
                    // optional entries; a header set here replaces any earlier value for that key,
                    // Content-Type included.
                    if(header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // Getting the output stream opens the connection, so every request property above must
            // be set first; setting one afterwards throws IllegalStateException.
            out = conn.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Reading the status sends the request; any status but 200, even another 2xx such as
            // 201, becomes an IOException and the reply body is not read.
            int status = conn.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK) {
                throw new IOException("POST " + url + " returned HTTP " + status);
            }
            in = conn.getInputStream();
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            // Runs on every path, including a failed status check, so both streams are closed and
            // the connection is disconnected either way.
            SwiftCloseAble.close(out, in);
            conn.disconnect();
        }
    }
}
