/*
 * Stand-in for the ringtone site and the more-apps server that the app names; stubs/hosts points
 * their host names at 127.0.0.1. It builds the list pages from the audio files in a folder,
 * PAGE_SIZE entries a page (/ringtones/?page=N), serves those files with their Content-Length
 * (/files/NAME), and answers /more/more.php with the records name*icon*link*desc* built from a
 * data file of apps, one app a line with its fields separated by tabs (name, icon file beside the
 * data file, link, description), serving those icons (/more/icons/NAME).
 * Start it: java stubs/site/RingtoneSite.java AUDIO_FOLDER [APPS_FILE]   (port 80)
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class RingtoneSite {

    public static final int PAGE_SIZE = 4;

    final File folder;
    final File apps;
    HttpServer server;

    public RingtoneSite(File folder, File apps) {
        this.folder = folder;
        this.apps = apps;
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ringtones/", this::listPage);
        server.createContext("/files/", e -> sendFile(e, new File(folder, name(e, "/files/"))));
        if (apps != null) {
            server.createContext("/more/more.php", this::moreApps);
            server.createContext("/more/icons/", e -> sendFile(e, new File(apps.getAbsoluteFile().getParentFile(), name(e, "/more/icons/"))));
        }
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String name(HttpExchange e, String context) {
        return e.getRequestURI().getPath().substring(context.length());
    }

    void listPage(HttpExchange e) throws IOException {
        String query = e.getRequestURI().getQuery();
        int page = query == null ? 1 : Integer.parseInt(query.substring(query.indexOf('=') + 1));
        String[] names = folder.list();
        Arrays.sort(names);
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(names.length, page * PAGE_SIZE); i++) {
            html.append("<div class=\"column grid_4\"><b>").append(names[i].replaceFirst("\\.[^.]*$", ""))
                .append("</b> <a class=\"audio\" href=\"files/").append(names[i]).append("\">play</a></div>\n");
        }
        send(e, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    void moreApps(HttpExchange e) throws IOException {
        String icons = "http://" + e.getRequestHeaders().getFirst("Host") + "/more/icons/";
        StringBuilder body = new StringBuilder();
        for (String line : Files.readAllLines(apps.toPath(), StandardCharsets.UTF_8)) {
            String[] field = line.split("\t");
            if (field.length >= 4) {
                body.append(field[0]).append('*').append(icons).append(field[1]).append('*')
                    .append(field[2]).append('*').append(field[3]).append("*\n");
            }
        }
        send(e, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendFile(HttpExchange e, File file) throws IOException {
        if (!file.isFile()) {
            e.sendResponseHeaders(404, -1);
            e.close();
            return;
        }
        send(e, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange e, byte[] body) throws IOException {
        e.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File apps = args.length > 1 ? new File(args[1]) : null;
        new RingtoneSite(new File(args[0]), apps).start(80);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:80/ringtones/?page=1");
    }
}
