/*
 * Builds one multipart/form-data POST body part by part and sends it. The constructor opens the
 * connection and its output stream; addFormField and addBitmap each write one part framed by the
 * boundary; finish writes the closing boundary, reads the status and disconnects. Calls must
 * follow that order, and an instance can't be used again after finish.
 */
package com.alrotro.app;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One multipart/form-data POST over HttpURLConnection: form fields and JPEG images, sent on finish().
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The boundary comes from the current time, for example ===1700000000000===. It separates
        // the parts, so it must not appear inside any value.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
        httpConn.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream opens the connection, so the constructor can already fail with
        // an IOException.
        outputStream = httpConn.getOutputStream();
        // The text writer and the raw JPEG bytes both go to outputStream. Autoflush only acts on
        // println, so every method flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        // The flush sends this part to the stream now, keeping the parts in call order.
        writer.flush();
    }

    public void addBitmap(String fieldName, String fileName, Bitmap bitmap) throws IOException {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        writer.append("Content-Type: image/jpeg").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers must reach the stream before the raw JPEG bytes; otherwise buffered text
        // would land after the image.
        writer.flush();
        // JPEG at quality 90, written straight into the request body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        outputStream.flush();
        // The CRLF closes the image part before the next boundary line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    public void finish() throws IOException {
        // The closing delimiter is the boundary with a trailing "--".
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer closes the output stream, which ends the request body before the
        // response is read.
        writer.close();
        int status = httpConn.getResponseCode();
        httpConn.disconnect();
        // Any status other than 200 becomes an IOException, so callers handle a refused upload the
        // same way as a network error.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("uploadphoto answered " + status);
        }
    }
}
