/*
 * Stand-in for the update server (the real one can't be had here): a small
 * HTTP server on 127.0.0.1 that publishes a folder as an update store.
 *
 *   java stubs/updateserver/UpdateServer.java DIR PORT [LOGIN PASSWORD]
 *
 * It writes DIR/list.xml and DIR/list.crc at start and on each request of
 * /list.crc, serves files (POST or GET, query ignored) with "Range: bytes=N-"
 * resume, and with LOGIN PASSWORD asks for HTTP Basic auth.
 */
package updateserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("Usage: UpdateServer DIR PORT [LOGIN PASSWORD]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]),
                args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("Update server: http://127.0.0.1:" + server.getAddress().getPort() + "/ serves " + args[0]);
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); login null: no auth. */
    public static HttpServer start(final File dir, int port, String login, String password) throws IOException {
        writeList(dir);
        final String auth = login == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(dir, auth, ex);
            }
        });
        server.start();
        return server;
    }

    private static void serve(File dir, String auth, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        System.out.println(ex.getRequestMethod() + " " + path + " Range=" + range
                + " X-PayLogic-Update=" + ex.getRequestHeaders().getFirst("X-PayLogic-Update"));
        try {
            if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"update\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            if ("/list.crc".equals(path)) {
                writeList(dir);
            }
            File f = new File(dir, path);
            if (!f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(f.toPath());
            int from = 0;
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= data.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            OutputStream out = ex.getResponseBody();
            out.write(data, from, data.length - from);
            out.close();
        } finally {
            ex.close();
        }
    }

    /** Writes list.xml (rewritten only when its content changed) and list.crc of a store folder. */
    public static synchronized void writeList(File dir) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n");
        appendFiles(dir, "", xml);
        byte[] content = xml.append("</list>\n").toString().getBytes(StandardCharsets.UTF_8);

        File list = new File(dir, "list.xml");
        if (!list.isFile() || !Arrays.equals(content, Files.readAllBytes(list.toPath()))) {
            Files.write(list.toPath(), content);
        }
        String info = crc(content) + " " + content.length + " " + list.lastModified();
        Files.write(new File(dir, "list.crc").toPath(), info.getBytes(StandardCharsets.US_ASCII));
    }

    private static void appendFiles(File folder, String prefix, StringBuilder xml) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                appendFiles(f, name + "/", xml);
            } else if (!name.equals("list.xml") && !name.equals("list.crc")) {
                byte[] data = Files.readAllBytes(f.toPath());
                xml.append("  <file name=\"").append(escape(name)).append("\" crc=\"").append(crc(data))
                        .append("\" size=\"").append(data.length).append("\" mtime=\"").append(f.lastModified())
                        .append("\"/>\n");
            }
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
