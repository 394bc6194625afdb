/*
 * Builds one multipart/form-data POST by hand. Each parameter entry becomes a text part. The file
 * follows as an octet-stream part, streamed after its header, and a closing boundary ends the
 * body.
 */
package com.raldenor.dhlibrary.dh.chatVoice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts a file as multipart/form-data and returns the server's answer, "" when it is not 200.
 */
public class HttpMultipartUpload {
    private static final String BOUNDARY = "----dhlibraryVoiceBoundary";

    public static String upload(URL url, File file, String fileParameterName, Map<String, String> parameters) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        StringBuilder head = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
                        .append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
            }
        }
        head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(fileParameterName)
                .append("\"; filename=\"").append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        // The try closes the request stream and the file before getResponseCode waits for the
        // answer. A missing file or a failed write throws IOException out of upload.
        try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
            out.write(head.toString().getBytes("UTF-8"));
            copy(in, out);
            // The leading CRLF ends the file bytes, and the trailing -- marks the last part, so
            // the receiver finds the file's end at CRLF plus boundary.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        }
        // getResponseCode can itself throw IOException when no answer arrives. Any other status,
        // such as 404, returns before the body is read.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            copy(in, body);
        }
        return body.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at the first read that gives 0 or -1. It serves both for file to request and for
        // response to memory.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
