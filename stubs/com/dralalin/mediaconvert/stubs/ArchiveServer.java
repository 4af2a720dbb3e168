// Stand-in for the app maker's ffmpeg download server, which can't be had: serves a zip of
// this machine's ffmpeg and ffprobe binaries at .../ffmpeg-64.zip and .../ffmpeg-86.zip.
package com.dralalin.mediaconvert.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveServer {

    public static HttpServer start(int port) throws IOException {
        byte[] zip = buildZip();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, zip));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Serving ffmpeg archives on http://localhost:" + port + "/ffmpeg-64.zip");
    }

    private static void handle(HttpExchange exchange, byte[] zip) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean found = exchange.getRequestMethod().equals("GET")
                && (name.equals("ffmpeg-64.zip") || name.equals("ffmpeg-86.zip"));
        if (found) {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static byte[] buildZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"ffmpeg", "ffprobe"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(findBinary(name).toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static File findBinary(String name) throws IOException {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File file = new File(dir, name);
                if (file.isFile() && file.canExecute()) {
                    return file;
                }
            }
        }
        File file = new File("/usr/bin", name);
        if (file.isFile()) {
            return file;
        }
        throw new IOException(name + " not found on PATH or in /usr/bin");
    }
}
