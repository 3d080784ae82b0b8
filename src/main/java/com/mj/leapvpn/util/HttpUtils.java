/*
 * Opens HTTP connections with the timeouts from Define and offers two readers built on them:
 * quickGet loads a whole body as UTF-8 text, and download streams a body to a file in 8 KB chunks.
 * Failures in either are printed and reported as null or false instead of being thrown.
 */
package com.mj.leapvpn.util;

import com.mj.leapvpn.Define;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    /**
     * Called after each chunk with the bytes written so far and the reported Content-Length.
     */
    public interface OnDownloadProgress {
        void onProgress(long offset, long length);
    }

    /**
     * Saves the body at url to path, reporting the bytes written so far; false on any failure.
     */
    public static boolean download(String url, String path, OnDownloadProgress progress) {
        try {
            HttpURLConnection connection = open(url);
            // -1 when the server sends no Content-Length. The callback receives this value
            // unchanged.
            long length = connection.getContentLengthLong();
            // Resources open in order, so the file is created or truncated only after the input
            // stream is obtained.
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                long offset = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    offset += read;
                    progress.onProgress(offset, length);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The body at url as UTF-8 text, or null when the request fails.
     */
    public static String quickGet(String url) {
        try (InputStream input = open(url).getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both values are in milliseconds. The connect timeout bounds the TCP handshake, and the
        // read timeout bounds each wait for data.
        connection.setConnectTimeout(Define.connectTimeout);
        connection.setReadTimeout(Define.socketTimeout);
        return connection;
    }
}
