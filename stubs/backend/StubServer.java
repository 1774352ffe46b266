// Replacement for the app's server (and the badge, push-registration and content hosts), run on this machine.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server the app talks to, replaced by a small one on 127.0.0.1 (host names come from stubs/hosts through
 * -Djdk.net.hosts.file): HTTPS on 443 (keystore from -Djavax.net.ssl.trustStore, password "changeit") and HTTP on 80.
 * <ul>
 * <li>POST /a/api/surveyanalytics.welnebex.&lt;method&gt; on api.service.example: the app's API ({@link Api});</li>
 * <li>POST /register and /unregister (form devregid, deviceId, deviceName) on api.pollservice.example: push ids;</li>
 * <li>GET /services/rest/members/&lt;md5 of the lower-case e-mail&gt;/badges on api.badgefarm.com: a JSON array;</li>
 * <li>GET of images (*.png, *.gif, *.jpg, .../image) on any host: a solid PNG; the book's and the news feed's URLs:
 * an EPUB built here and an RSS feed; any other URL the state names (report, news, link, game, IdeaScale pages): a
 * small HTML page made from the object that names it.</li>
 * </ul>
 * State comes from stubs/backend/seed.json (or -Dbackend.seed). Seed members: jane.doe@mail.example / welcome1
 * (id 1001, 1200 points) and sam.low@mail.example / welcome2 (id 1002, 40 points).
 * <p>Tests call {@link #start()} in @Before. The running server is kept in System.getProperties() as a
 * BiFunction&lt;String,String,String&gt;, so a class loaded by another class loader (Robolectric's sandbox) reuses it.
 */
public final class StubServer {
    private static final String KEY = "backend.StubServer";
    private static final String PASSWORD = "changeit";

    private volatile Api api;
    private volatile byte[] epub;

    private StubServer() {}

    /** Starts the server once per JVM; every call resets its state from the seed data. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (hook() == null) System.getProperties().put(KEY, launch());
            hook().apply("reset", null);
        }
    }

    /** A copy of all the server holds: seed.json's keys plus answers, partials, starts, invites, usage, pushIds, redemptions and calls. */
    public static JSONObject state() {
        try {
            return new JSONObject(hook().apply("state", null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bodies of the API calls received for a method ("submit" or "surveyanalytics.welnebex.submit"), oldest first. */
    public static JSONArray calls(String method) {
        JSONArray a = state().optJSONObject("calls").optJSONArray(method.contains(".") ? method : Api.PREFIX + method);
        return a == null ? new JSONArray() : a;
    }

    /** A copy of the stored member with this e-mail (points, panels, completed, profile, defaultLanguage...), or null. */
    public static JSONObject member(String email) {
        return Api.find(Api.list(state(), "members"), "emailAddress", email);
    }

    @SuppressWarnings("unchecked")
    private static BiFunction<String, String, String> hook() {
        return (BiFunction<String, String, String>) System.getProperties().get(KEY);
    }

    private static BiFunction<String, String, String> launch() {
        StubServer s = new StubServer();
        try {
            s.reset();
            InetAddress lo = InetAddress.getByName("api.service.example");
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            String store = System.getProperty("javax.net.ssl.trustStore");
            if (store != null && new File(store).isFile()) {
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(store)) {
                    ks.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PASSWORD.toCharArray());
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                serve(https, s);
            } else {
                System.err.println("StubServer: no keystore in javax.net.ssl.trustStore, HTTPS (the API) not served");
            }
            serve(http, s);
        } catch (Exception e) {
            throw new IllegalStateException("StubServer could not start (ports 80/443 taken?)", e);
        }
        return (cmd, arg) -> {
            try {
                if (cmd.equals("reset")) s.reset();
                synchronized (s.api) {
                    return s.api.state.toString();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static void serve(HttpServer server, StubServer s) {
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private void reset() throws IOException, JSONException {
        String seed = System.getProperty("backend.seed");
        if (seed == null) {
            String hosts = System.getProperty("jdk.net.hosts.file");
            File f = hosts == null ? null : new File(new File(hosts).getParentFile(), "backend/seed.json");
            seed = f != null && f.isFile() ? f.getPath() : "stubs/backend/seed.json";
        }
        api = new Api(new String(Files.readAllBytes(new File(seed).toPath()), StandardCharsets.UTF_8));
        epub = epub(api.state.getJSONObject("book"));
    }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = x.getRequestURI().getPath();
            // the app marks its JSON bodies with Content-Encoding: UTF-8, which is no compression: read as they are
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Api a = api;
            synchronized (a) {
                if (path.startsWith("/a/api/")) {
                    out = a.call(path.substring(7), body).getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/register") || path.equals("/unregister")) {
                    code = push(a, path.equals("/register"), body);
                    type = "text/plain; charset=utf-8";
                    out = (code == 200 ? "OK" : "devregid missing").getBytes(StandardCharsets.UTF_8);
                } else if (path.matches("/services/rest/members/[0-9a-f]{32}/badges")) {
                    JSONObject me = null;
                    for (JSONObject m : Api.list(a.state, "members"))
                        if (path.contains("/" + md5(m.getString("emailAddress").toLowerCase()) + "/")) me = m;
                    if (me == null) code = 404;
                    out = (me == null ? "[]" : a.badges(me).toString()).getBytes(StandardCharsets.UTF_8);
                } else if (path.matches(".*\\.(png|gif|jpe?g)|.*/image")) {
                    type = "image/png";
                    out = png(path.hashCode());
                } else if (path.equals(URI.create(a.state.getJSONObject("book").getString("url")).getPath())) {
                    type = "application/epub+zip";
                    out = epub;
                } else if (path.equals(URI.create(a.state.getJSONObject("rss").getString("url")).getPath())) {
                    type = "application/rss+xml; charset=utf-8";
                    out = rss(a.state.getJSONObject("rss")).getBytes(StandardCharsets.UTF_8);
                } else {
                    String url = x.getRequestHeaders().getFirst("Host") + x.getRequestURI();
                    JSONObject named = named(a.state, url.replaceFirst(":(80|443)/", "/"));
                    type = "text/html; charset=utf-8";
                    if (named == null) code = 404;
                    out = page(named == null ? new JSONObject().put("title", "Not found") : named).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            code = 500;
            type = "text/plain; charset=utf-8";
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** Keeps (register) or drops (unregister, by devregid or deviceId) a device's push id; a registration without devregid is refused with 400. */
    private static int push(Api a, boolean register, String form) throws Exception {
        JSONObject f = new JSONObject();
        for (String kv : form.split("&"))
            if (kv.contains("=")) f.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
        if (f.optString("devregid").isEmpty() && (register || f.optString("deviceId").isEmpty())) return 400;
        JSONArray kept = new JSONArray();
        for (JSONObject d : Api.list(a.state, "pushIds"))
            if (!d.optString("devregid").equals(f.optString("devregid")) && !(f.has("deviceId") && Api.same(d.opt("deviceId"), f.opt("deviceId"))))
                kept.put(d);
        if (register) kept.put(f.put("registered", Api.now()));
        a.state.put("pushIds", kept);
        return 200;
    }

    /** The object in the state that names this URL (scheme left out), e.g. a news item, a panel link, a survey's report or a member's IdeaScale URL. */
    private static JSONObject named(Object node, String url) throws JSONException {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = named(((JSONArray) node).get(i), url);
                if (found != null) return found;
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext();) {
                Object v = o.get(it.next());
                if (v instanceof String && ((String) v).replaceFirst("^https?://", "").equals(url)) return o;
                JSONObject found = named(v, url);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String page(JSONObject o) {
        String title = first(o, "title", "name", "displayValue", "firstname");
        if (o.has("emailAddress")) title = "Ideas of " + o.optString("firstname") + " " + o.optString("lastname");
        return "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>"
                + first(o, "description", "content", "subtitle", "text") + "</body></html>";
    }

    private static String first(JSONObject o, String... keys) {
        for (String k : keys) if (!o.optString(k).isEmpty()) return o.optString(k);
        return "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String rss(JSONObject feed) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
                .append(esc(feed.optString("title"))).append("</title><link>").append(esc(feed.optString("url")))
                .append("</link><description>").append(esc(feed.optString("subtitle"))).append("</description>");
        for (JSONObject i : Api.list(feed, "items"))
            b.append("<item><title>").append(esc(i.optString("title"))).append("</title><link>").append(esc(i.optString("url")))
                    .append("</link><author>").append(esc(i.optString("author"))).append("</author><description>")
                    .append(esc(i.optString("description"))).append("</description></item>");
        return b.append("</channel></rss>\n").toString();
    }

    /** An EPUB 2 book: a title page, then one XHTML file per chapter. */
    private static byte[] epub(JSONObject book) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry e = new ZipEntry("mimetype");
            e.setMethod(ZipEntry.STORED);
            e.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(mime);
            put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            String title = esc(book.optString("title"));
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
            JSONArray chapters = new JSONArray().put(new JSONObject().put("title", book.optString("title"))
                    .put("text", book.optString("subtitle") + ". By " + book.optString("author") + "."));
            for (JSONObject c : Api.list(book, "chapters")) chapters.put(c);
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject c = chapters.getJSONObject(i);
                String id = "ch" + i, t = esc(c.optString("title"));
                put(z, "OEBPS/" + id + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                        + t + "</title></head><body><h1>" + t + "</h1><p>" + esc(c.optString("text")) + "</p></body></html>");
                manifest.append("<item id=\"").append(id).append("\" href=\"").append(id).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"").append(id).append("\"/>");
                nav.append("<navPoint id=\"").append(id).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>").append(t)
                        .append("</text></navLabel><content src=\"").append(id).append(".xhtml\"/></navPoint>");
            }
            put(z, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + esc(book.optString("author"))
                    + "</dc:creator><dc:language>en</dc:language><dc:identifier id=\"bookid\">urn:welnebex:book</dc:identifier></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                    + "<head><meta name=\"dtb:uid\" content=\"urn:welnebex:book\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream z, String name, String text) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A 48x48 PNG in one colour picked from the seed (e.g. the path), so different images look different. */
    static byte[] png(int seed) throws IOException {
        int rgb = 0x404040 | (seed & 0xbfbfbf);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < 48; y++) {
                d.write(0);
                for (int x = 0; x < 48; x++) d.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 48, 0, 0, 0, 48, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Runs the server as a program: java -Djavax.net.ssl.trustStore=target/stub.jks -cp target/classes:&lt;android-all jar&gt; backend.StubServer */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StubServer: serving on 127.0.0.1 ports 80 and 443; members jane.doe@mail.example/welcome1, sam.low@mail.example/welcome2");
        Thread.currentThread().join();
    }
}
