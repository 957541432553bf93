/*
 * Stand-in for the fair's backend, which can't be had here: a small working server on this
 * machine's loopback for the calls that the app makes (api/blog_search, newreg, uploadphoto),
 * plus the covers and post pages that the posts link to. Posts come from blogs.tsv beside this
 * file; registrations, business-card photos and the paths of the requests are kept in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    public static final int PAGE_SIZE = 3;
    static final String[] REQUIRED = {"company", "title", "firstname", "lastname", "countryid", "email", "tel", "categoryids", "biznatureids"};

    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextCode = new AtomicInteger(10000001);
    private final List<String[]> posts = new ArrayList<>();
    private final HttpServer server;
    private final String base;

    public Backend() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(Backend.class.getResourceAsStream("blogs.tsv"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.startsWith("#")) posts.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        serve("/api/blog_search/", this::blogSearch);
        serve("/newreg", this::newreg);
        serve("/uploadphoto", this::uploadPhoto);
        serve("/post/", this::post);
        server.createContext("/cover.png", ex -> send(ex, "image/png", Backend.class.getResourceAsStream("cover.png").readAllBytes()));
        server.start();
    }

    interface Handler {
        void handle(HttpExchange ex) throws IOException, JSONException;
    }

    private void serve(String path, Handler handler) {
        server.createContext(path, ex -> {
            requests.add(ex.getRequestURI().getPath());
            try {
                handler.handle(ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    /** The address that the app's settings point at, ending in "/". */
    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    // api/blog_search/TYPE/PAGE/LANG: the page's posts of that type and language, none past the last page
    private void blogSearch(HttpExchange ex) throws IOException, JSONException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String type = path[3], lang = path[5];
        int first = (Integer.parseInt(path[4]) - 1) * PAGE_SIZE;
        JSONArray blogs = new JSONArray();
        int n = 0;
        for (String[] p : posts) {
            if (p[1].equals(type) && p[2].equals(lang) && n++ >= first && blogs.length() < PAGE_SIZE) {
                blogs.put(new JSONObject().put("Blog", new JSONObject()
                        .put("blogid", Integer.parseInt(p[0])).put("cover", base + "cover.png")
                        .put("title", p[3]).put("subtitle", p[4]).put("content", base + "post/" + p[0])
                        .put("post_datetime", p[5]).put("display_datetime", p[6])));
            }
        }
        sendJson(ex, new JSONObject().put("state", "1").put("blogs", blogs));
    }

    private void post(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/post/".length());
        for (String[] p : posts) {
            if (p[0].equals(id)) {
                send(ex, "text/html; charset=utf-8", ("<!DOCTYPE html><meta charset=\"utf-8\"><h1>" + p[3] + "</h1><p>" + p[4] + "</p>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    // newreg: a form-encoded registration; a new person code, or state 0 when a required field is empty
    private void newreg(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        for (String name : REQUIRED) {
            if (fields.getOrDefault(name, "").isEmpty()) {
                sendJson(ex, new JSONObject().put("state", "0"));
                return;
            }
        }
        String code = String.valueOf(nextCode.getAndIncrement());
        registrations.put(code, fields);
        sendJson(ex, new JSONObject().put("state", "1").put("person_code", code));
    }

    // uploadphoto: multipart person_code and photo; the photo is kept under that code
    private void uploadPhoto(HttpExchange ex) throws IOException, JSONException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        MultipartStream multipart = new MultipartStream(ex.getRequestBody(), boundary.getBytes(StandardCharsets.UTF_8), 4096, null);
        Map<String, byte[]> parts = new HashMap<>();
        for (boolean next = multipart.skipPreamble(); next; next = multipart.readBoundary()) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(multipart.readHeaders());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            multipart.readBodyData(body);
            if (name.find()) parts.put(name.group(1), body.toByteArray());
        }
        boolean complete = parts.containsKey("person_code") && parts.containsKey("photo") && parts.get("photo").length > 0;
        if (complete) photos.put(new String(parts.get("person_code"), StandardCharsets.UTF_8), parts.get("photo"));
        sendJson(ex, new JSONObject().put("state", complete ? "1" : "0"));
    }

    private static void sendJson(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
