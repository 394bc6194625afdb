// Stand-in for the upload (PHP) server that the host app names as mediaUrl: on loopback, on a free
// port; stores the multipart POST's file under its filename in the given folder and answers JSON.
package com.raldenor.dhlibrary.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UploadServer {
    private final HttpServer server;
    private final File folder;
    public final String url;

    public UploadServer(File folder) throws IOException {
        this.folder = folder;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/upload", this::handle);
        server.start();
        url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/upload";
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        // ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
        String body = bytes.toString(StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        int name = body.indexOf("filename=\"");
        String fileUrl = "", message = "no file";
        if (name >= 0) {
            String fileName = body.substring(name + 10, body.indexOf('"', name + 10));
            int start = body.indexOf("\r\n\r\n", name) + 4;
            try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
                out.write(body.substring(start, body.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
                fileUrl = url + "/" + fileName;
                message = "success";
            } catch (IOException e) {
                message = e.getMessage();
            }
        }
        byte[] response = new Gson().toJson(Map.of("url", fileUrl, "message", message)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }
}
