// Stub server: a small working replacement, on this machine, for the outside servers the app talks to.
// res/raw/application_settings.xml points every endpoint at http://127.0.0.1:18765. JDK only.
//
// It stands in for:
//  - the publisher's fulfillment server (distribution.DistributionService): /fulfillment is the API,
//    /edge the content delivery (part archives and library previews);
//  - the publisher's entitlement server (entitlement.EntitlementService): /entitlement. It stands in for a
//    licence server: it grants free folios only and refuses every receipt;
//  - the publisher's direct sign-in (entitlement.DirectEntitlementService): /direct, a plain stand-in with
//    one known user, reader@example.com / secret (also the content-viewer sign-in of /fulfillment);
//  - the analytics collector (analytics.OmnitureTracker): it records every request under /b/ss/;
//  - the config service (configuration.ConfigService): /config. It names this server, at the address the
//    request came to, as every endpoint, and records each request.
//
// Folios come from the folios directory: every folder holding a Folio.xml (the top-level manifest, with a
// folder per article holding the article's Folio.xml and assets) is served twice, as a free folio with
// the manifest's id and as a paid folio "<id>-paid" made of the same files. The product id of a folio is
// "com.evlaria.vector.free01.<folio id>"; its issue id is the manifest's issueId, else "Issue <id>" (the
// paid folio's with "-paid" after it). Each article folder is served as one zip archive; the manifest
// gives its size and MD5. Previews are plain generated PNGs. Nothing is kept between runs; tickets from
// an earlier run are taken as new, signed-out device tickets.
// Tests may publish a new version of a folio (publishNewVersion) or have a part archive served once with
// one byte changed, so that it does not match its MD5 (serveCorruptPart).
//
// URL shapes (query parameters after "?"; "form" = x-www-form-urlencoded POST body):
//   GET  /fulfillment/folios?accountId=|ticket= [&targetDimensions=WxH,..] [&productId=]
//          If-Modified-Since -> 304; else <folios><folio .../>..</folios> with Last-Modified
//   GET  /fulfillment/downloadAllowed                    <result><downloadAllowed>true</..></result>
//   GET  /fulfillment/folios/{id}/entitlement?ticket=    free: <entitlement><downloadCompleteNonce>N</..>
//                                                        <folio id serverVersion downloadSize/></..>; paid: 403
//   GET  /fulfillment/folios/{id}/manifest               <folio ..><section ../><article id index md5 ../>..</folio>
//   GET  /fulfillment/folios/{id}/metadata               <folio id><article id title author ../>..</folio>
//   POST /fulfillment/folios/{id}/downloadComplete?nonce=N   <result><accepted>true</accepted></result>
//   POST /fulfillment/signin  form emailAddress, password   <result><ticket>T</ticket></result>
//   POST /fulfillment/signout?ticket=
//   GET  /edge/folios/{id}/{serverVersion}/parts/{partId}.zip   (Range: bytes=N- answers 206)
//   GET  /edge/folios/{id}/preview/{portrait|landscape}/{previewVersion}.png
//   GET  /entitlement/ticket?store=&deviceId=&targetDimension=[&ticket=]
//   POST /entitlement/integrators/{integratorId}/accounts/{accountId}/tickets?ticket=  form authToken, ..
//   POST /entitlement/user/logout?ticket=
//   POST /entitlement/accounts/{accountId}?ticket=  form productId* (none = all)
//   POST /entitlement/accounts/{accountId}/issues/{folioId}/receipt?ticket=  form receipt  -> always 400
//   POST /entitlement/accounts/{accountId}/receipt?ticket=  form receipt                    -> always 400
//   GET|POST /direct/SignInWithCredentials?appId=&appVersion=&uuid=[&emailAddress=&password=]
//          (version 2: POST <credentials><emailAddress/><password/></credentials>)
//   GET  /b/ss/{reportSuite}/...                          recorded; answers a 1x1 GIF
//   GET  /config/1/accounts/{accountId}?role=viewer[&integratorId=]   recorded;
//          <result><apis><api version/></apis><endpoints><origin/>..</endpoints></result>
// Errors answer <error><httpStatus/><errorCode/><errorMessage/></error> with that HTTP status.
//
// Run: java stubs/server/StubServer.java [port] [foliosDir]   (defaults 18765 and stubs/folios)
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class StubServer {

    static final int DEFAULT_PORT = 18765;
    static final String ACCOUNT_ID = "sample-account";
    static final String INTEGRATOR_ID = "sample-integrator";
    static final String USER = "reader@example.com";
    static final String PASSWORD = "secret";
    static final String PRODUCT_ID_PREFIX = "com.evlaria.vector.free01.";
    static final int SERVER_VERSION = 1;
    static final int PREVIEW_VERSION = 1;

    /** Attributes of a top-level Folio.xml that are served as folio fields. */
    static final List<String> FOLIO_FIELDS = Arrays.asList("formatVersion", "targetViewerVersion", "orientation",
            "targetDimensions", "isRightBinding", "date", "lastUpdated", "magazineTitle", "folioNumber", "description");
    /** Attributes of an article's Folio.xml that are served as its metadata. */
    static final List<String> ARTICLE_METADATA = Arrays.asList("title", "description", "author", "kicker",
            "isAdvertisement", "hideFromToc");

    static class Part {
        String id;
        int index;
        byte[] zip;
        String md5;
        long uncompressedSize;
        Map<String, String> metadata = new LinkedHashMap<>();
    }

    static class ServedFolio {
        String id;
        String issueId;
        boolean isFree;
        Map<String, String> fields;
        List<Part> parts;
        /** Raised by publishNewVersion. */
        volatile int serverVersion = SERVER_VERSION;
        final Map<String, byte[]> previews = new ConcurrentHashMap<>();

        long downloadSize() {
            long size = 0;
            for (Part part : parts) {
                size += part.zip.length;
            }
            return size;
        }
    }

    private final HttpServer _server;
    private final ExecutorService _executor;
    private final List<ServedFolio> _folios = new ArrayList<>();
    private volatile Instant _lastModified;
    /** "folioId/partId" of the archives served with a wrong byte (serveCorruptPart). */
    private final Set<String> _corruptParts = ConcurrentHashMap.newKeySet();
    /** Entitlement tickets and whether each is signed in. */
    private final Map<String, Boolean> _tickets = new ConcurrentHashMap<>();
    /** Tokens given by direct sign-in. */
    private final Set<String> _authTokens = ConcurrentHashMap.newKeySet();
    /** Content-viewer sign-in tickets of /fulfillment. */
    private final Set<String> _signInTickets = ConcurrentHashMap.newKeySet();
    /** Download-complete nonces and their folio ids. */
    private final Map<String, String> _nonces = new ConcurrentHashMap<>();
    private final List<String> _analyticsHits = Collections.synchronizedList(new ArrayList<>());
    private final List<String> _configRequests = Collections.synchronizedList(new ArrayList<>());

    private StubServer(int port, File foliosDir) throws Exception {
        _lastModified = loadFolios(foliosDir);
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        _server.setExecutor(_executor);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public static StubServer start(int port, File foliosDir) throws IOException {
        try {
            return new StubServer(port, foliosDir);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to read the folios under " + foliosDir, e);
        }
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    /**
     * Publishes a new version of the folio: its serverVersion rises, and the folio list gets a newer
     * Last-Modified, so the next list request answers 200 with the new version.
     */
    public void publishNewVersion(String folioId) {
        findFolio(folioId).serverVersion++;
        _lastModified = _lastModified.plusSeconds(1);
    }

    /** The next download of the part's archive is served with one byte changed, so it does not match its MD5. */
    public void serveCorruptPart(String folioId, String partId) {
        _corruptParts.add(folioId + "/" + partId);
    }

    /** @return every request received under /b/ss/, as path and query */
    public List<String> analyticsHits() {
        synchronized (_analyticsHits) {
            return new ArrayList<>(_analyticsHits);
        }
    }

    /** @return every request received under /config/, as path and query */
    public List<String> configRequests() {
        synchronized (_configRequests) {
            return new ArrayList<>(_configRequests);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File foliosDir = new File(args.length > 1 ? args[1] : "stubs/folios");
        StubServer server = start(port, foliosDir);
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ serving " + server._folios.size() + " folios from " + foliosDir);
        // Serves until the process is stopped.
        Thread.currentThread().join();
    }

    //----------------------------------------------------------------
    // Folios
    //----------------------------------------------------------------

    /** @return the time of the newest file, which is the folio list's Last-Modified */
    private Instant loadFolios(File foliosDir) throws Exception {
        long newest = 0;
        File[] dirs = foliosDir.listFiles();
        if (dirs == null) {
            throw new IOException("No folios directory: " + foliosDir);
        }
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File folioXml = new File(dir, "Folio.xml");
            if (!folioXml.isFile()) {
                continue;
            }
            Element root = readXml(Files.readAllBytes(folioXml.toPath()));
            Map<String, String> fields = new LinkedHashMap<>();
            for (String name : FOLIO_FIELDS) {
                if (root.hasAttribute(name)) {
                    fields.put(name, root.getAttribute(name));
                }
            }
            List<Part> parts = new ArrayList<>();
            NodeList stacks = root.getElementsByTagName("contentStack");
            for (int i = 0; i < stacks.getLength(); i++) {
                Part part = new Part();
                part.id = ((Element) stacks.item(i)).getAttribute("id");
                part.index = i;
                File articleDir = new File(dir, part.id);
                Element article = readXml(Files.readAllBytes(new File(articleDir, "Folio.xml").toPath()));
                for (String name : ARTICLE_METADATA) {
                    if (article.hasAttribute(name)) {
                        part.metadata.put(name, article.getAttribute(name));
                    }
                }
                List<File> files = new ArrayList<>();
                listFiles(articleDir, files);
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    for (File file : files) {
                        String name = articleDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                        ZipEntry entry = new ZipEntry(name);
                        // A fixed time keeps the archive and its MD5 the same from run to run.
                        entry.setTime(1388534400000L);
                        out.putNextEntry(entry);
                        out.write(Files.readAllBytes(file.toPath()));
                        out.closeEntry();
                        part.uncompressedSize += file.length();
                        newest = Math.max(newest, file.lastModified());
                    }
                }
                part.zip = zip.toByteArray();
                part.md5 = md5(part.zip);
                parts.add(part);
            }
            newest = Math.max(newest, folioXml.lastModified());
            String id = root.hasAttribute("id") ? root.getAttribute("id") : dir.getName();
            String issueId = root.hasAttribute("issueId") ? root.getAttribute("issueId") : "Issue " + id;
            _folios.add(newFolio(id, issueId, true, fields, parts));
            _folios.add(newFolio(id + "-paid", issueId + "-paid", false, fields, parts));
        }
        return Instant.ofEpochMilli(newest / 1000 * 1000);
    }

    private static ServedFolio newFolio(String id, String issueId, boolean isFree, Map<String, String> fields, List<Part> parts) {
        ServedFolio folio = new ServedFolio();
        folio.id = id;
        folio.issueId = issueId;
        folio.isFree = isFree;
        folio.fields = fields;
        folio.parts = parts;
        return folio;
    }

    private static void listFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private ServedFolio findFolio(String id) {
        for (ServedFolio folio : _folios) {
            if (folio.id.equals(id)) {
                return folio;
            }
        }
        return null;
    }

    /** The folio element of the folio list. */
    private static String folioElement(ServedFolio folio) {
        StringBuilder xml = new StringBuilder("<folio");
        attribute(xml, "id", folio.id);
        attribute(xml, "productId", PRODUCT_ID_PREFIX + folio.id);
        attribute(xml, "issueId", folio.issueId);
        attribute(xml, "isFree", folio.isFree);
        attribute(xml, "serverVersion", folio.serverVersion);
        attribute(xml, "downloadSize", folio.downloadSize());
        attribute(xml, "hasSections", false);
        attribute(xml, "distributionState", "production");
        attribute(xml, "portraitPreviewVersion", PREVIEW_VERSION);
        attribute(xml, "landscapePreviewVersion", PREVIEW_VERSION);
        for (Map.Entry<String, String> field : folio.fields.entrySet()) {
            attribute(xml, field.getKey(), field.getValue());
        }
        return xml.append("/>").toString();
    }

    //----------------------------------------------------------------
    // Requests
    //----------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/b/ss/")) {
                _analyticsHits.add(pathAndQuery(exchange));
                send(exchange, 200, "image/gif", image(1, 1, Color.WHITE, "gif"));
                return;
            }
            Map<String, List<String>> params = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> params.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
            }
            List<String> segments = new ArrayList<>(Arrays.asList(path.replaceAll("^/+|/+$", "").split("/")));
            String service = segments.remove(0);
            if (service.equals("fulfillment")) {
                fulfillment(exchange, segments, params);
            } else if (service.equals("edge")) {
                edge(exchange, segments);
            } else if (service.equals("entitlement")) {
                entitlement(exchange, segments, params);
            } else if (service.equals("direct") && segments.equals(List.of("SignInWithCredentials"))) {
                directSignIn(exchange, params, body);
            } else if (service.equals("config") && segments.equals(List.of("1", "accounts", ACCOUNT_ID))
                    && "viewer".equals(param(params, "role"))) {
                config(exchange);
            } else {
                error(exchange, 404, "NOT_FOUND", "No such resource: " + path);
            }
        } catch (Exception e) {
            error(exchange, 500, "UNKNOWN_ERROR", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void fulfillment(HttpExchange exchange, List<String> path, Map<String, List<String>> params) throws IOException {
        String ticket = param(params, "ticket");
        if (path.equals(List.of("folios"))) {
            if (ticket != null && !_signInTickets.contains(ticket)) {
                error(exchange, 401, "INVALID_TICKET", "The sign-in ticket has expired");
            } else if (ticket == null && !ACCOUNT_ID.equals(param(params, "accountId"))) {
                error(exchange, 404, "NOT_FOUND", "Unknown account");
            } else {
                folioList(exchange, params);
            }
        } else if (path.equals(List.of("downloadAllowed"))) {
            // The sample account has no download quota.
            sendXml(exchange, 200, "<result><downloadAllowed>true</downloadAllowed></result>");
        } else if (path.equals(List.of("signin")) && isPost(exchange)) {
            if (USER.equals(param(params, "emailAddress")) && PASSWORD.equals(param(params, "password"))) {
                String newTicket = "signin-" + UUID.randomUUID();
                _signInTickets.add(newTicket);
                sendXml(exchange, 200, "<result><ticket>" + newTicket + "</ticket></result>");
            } else {
                error(exchange, 401, "INVALID_CREDENTIALS", "Unknown user or wrong password");
            }
        } else if (path.equals(List.of("signout")) && isPost(exchange)) {
            _signInTickets.remove(ticket);
            sendXml(exchange, 200, "<result/>");
        } else if (path.size() == 3 && path.get(0).equals("folios")) {
            ServedFolio folio = findFolio(path.get(1));
            if (folio == null) {
                error(exchange, 404, "NOT_FOUND", "Unknown folio " + path.get(1));
            } else if (path.get(2).equals("entitlement")) {
                if (!folio.isFree) {
                    error(exchange, 403, "NOT_ENTITLED", "Only free folios are granted");
                } else {
                    String nonce = UUID.randomUUID().toString();
                    _nonces.put(nonce, folio.id);
                    StringBuilder xml = new StringBuilder("<entitlement><downloadCompleteNonce>").append(nonce)
                            .append("</downloadCompleteNonce><folio");
                    attribute(xml, "id", folio.id);
                    attribute(xml, "serverVersion", folio.serverVersion);
                    attribute(xml, "downloadSize", folio.downloadSize());
                    sendXml(exchange, 200, xml.append("/></entitlement>").toString());
                }
            } else if (path.get(2).equals("manifest")) {
                StringBuilder xml = new StringBuilder("<folio");
                attribute(xml, "id", folio.id);
                attribute(xml, "serverVersion", folio.serverVersion);
                attribute(xml, "downloadSize", folio.downloadSize());
                xml.append("><section name=\"\" serverVersion=\"").append(folio.serverVersion).append("\"/>");
                for (Part part : folio.parts) {
                    xml.append("<article");
                    attribute(xml, "id", part.id);
                    attribute(xml, "serverId", part.id);
                    attribute(xml, "serverVersion", folio.serverVersion);
                    attribute(xml, "index", part.index);
                    attribute(xml, "section", "");
                    attribute(xml, "downloadSize", part.zip.length);
                    attribute(xml, "uncompressedSize", part.uncompressedSize);
                    attribute(xml, "md5", part.md5);
                    attribute(xml, "downloadPriority", part.index == 0 ? "high" : "low");
                    xml.append("/>");
                }
                sendXml(exchange, 200, xml.append("</folio>").toString());
            } else if (path.get(2).equals("metadata")) {
                StringBuilder xml = new StringBuilder("<folio");
                attribute(xml, "id", folio.id);
                xml.append(">");
                for (Part part : folio.parts) {
                    xml.append("<article");
                    attribute(xml, "id", part.id);
                    for (Map.Entry<String, String> field : part.metadata.entrySet()) {
                        attribute(xml, field.getKey(), field.getValue());
                    }
                    xml.append("/>");
                }
                sendXml(exchange, 200, xml.append("</folio>").toString());
            } else if (path.get(2).equals("downloadComplete") && isPost(exchange)) {
                String nonce = param(params, "nonce");
                if (nonce != null && folio.id.equals(_nonces.remove(nonce))) {
                    sendXml(exchange, 200, "<result><accepted>true</accepted></result>");
                } else {
                    error(exchange, 400, "INVALID_NONCE", "No entitlement check gave this nonce");
                }
            } else {
                error(exchange, 404, "NOT_FOUND", "No such resource");
            }
        } else {
            error(exchange, 404, "NOT_FOUND", "No such resource");
        }
    }

    private void folioList(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(_lastModified, ZoneOffset.UTC));
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        // An If-Modified-Since value that RFC_1123_DATE_TIME cannot parse makes Instant.from throw
        // here, and handle answers 500, whereas HTTP has a server ignore a date it cannot parse
        // and send the full list.
        if (ifModifiedSince != null
                && !Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(ifModifiedSince)).isBefore(_lastModified)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        String productId = param(params, "productId");
        Set<String> dimensions = new HashSet<>();
        String targetDimensions = param(params, "targetDimensions");
        if (targetDimensions != null) {
            for (String dimension : targetDimensions.split(",")) {
                dimensions.add(normalizeDimension(dimension));
            }
        }
        StringBuilder xml = new StringBuilder("<folios>");
        for (ServedFolio folio : _folios) {
            if ((productId == null || productId.equals(PRODUCT_ID_PREFIX + folio.id))
                    && (dimensions.isEmpty() || dimensions.contains(normalizeDimension(folio.fields.get("targetDimensions"))))) {
                xml.append(folioElement(folio));
            }
        }
        sendXml(exchange, 200, xml.append("</folios>").toString());
    }

    /** "768x1024" and "1024x768" are one rendition. */
    private static String normalizeDimension(String dimension) {
        if (dimension == null) {
            return "";
        }
        String[] sides = dimension.trim().split("x");
        if (sides.length != 2) {
            return dimension;
        }
        int a = Integer.parseInt(sides[0]);
        int b = Integer.parseInt(sides[1]);
        return Math.max(a, b) + "x" + Math.min(a, b);
    }

    private void edge(HttpExchange exchange, List<String> path) throws IOException {
        ServedFolio folio = path.size() > 1 && path.get(0).equals("folios") ? findFolio(path.get(1)) : null;
        if (folio == null) {
            error(exchange, 404, "NOT_FOUND", "No such folio");
        } else if (path.size() == 5 && path.get(3).equals("parts")) {
            Part part = null;
            for (Part p : folio.parts) {
                if ((p.id + ".zip").equals(path.get(4))) {
                    part = p;
                }
            }
            if (!folio.isFree) {
                error(exchange, 403, "NOT_ENTITLED", "Only free folios are granted");
            } else if (part == null || !path.get(2).equals(Integer.toString(folio.serverVersion))) {
                error(exchange, 404, "NOT_FOUND", "No such part");
            } else if (_corruptParts.remove(folio.id + "/" + part.id)) {
                byte[] zip = part.zip.clone();
                zip[zip.length / 2] ^= 1;
                sendRange(exchange, zip);
            } else {
                sendRange(exchange, part.zip);
            }
        } else if (path.size() == 5 && path.get(2).equals("preview")
                && (path.get(3).equals("portrait") || path.get(3).equals("landscape"))) {
            byte[] png = folio.previews.computeIfAbsent(path.get(3), orientation -> {
                String[] sides = normalizeDimension(folio.fields.getOrDefault("targetDimensions", "1024x768")).split("x");
                int wide = Integer.parseInt(sides[0]);
                int narrow = Integer.parseInt(sides[1]);
                // Free folios are blue, paid ones orange.
                Color color = folio.isFree ? new Color(0x1565C0) : new Color(0xEF6C00);
                return orientation.equals("portrait") ? image(narrow, wide, color, "png") : image(wide, narrow, color, "png");
            });
            send(exchange, 200, "image/png", png);
        } else {
            error(exchange, 404, "NOT_FOUND", "No such resource");
        }
    }

    /** Answers "Range: bytes=N-" (or N-M) with 206 and the rest of the data; no Range: 200. */
    private static void sendRange(HttpExchange exchange, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, "application/zip", data);
            return;
        }
        // Only one "first-" or "first-last" range is read: a suffix range such as bytes=-500
        // leaves bounds[0] empty, and a list such as bytes=0-1,5-6 leaves "1,5" in bounds[1], so
        // parseInt throws and handle answers 500, whereas under HTTP a suffix range asks for the
        // last N bytes.
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = Integer.parseInt(bounds[0].trim());
        int end = bounds[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), data.length - 1);
        if (start >= data.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(exchange, 206, "application/zip", Arrays.copyOfRange(data, start, end + 1));
    }

    private void entitlement(HttpExchange exchange, List<String> path, Map<String, List<String>> params) throws IOException {
        String ticket = param(params, "ticket");
        if (path.equals(List.of("ticket"))) {
            String newTicket = ticket != null && _tickets.containsKey(ticket) ? ticket : "ticket-" + UUID.randomUUID();
            _tickets.putIfAbsent(newTicket, false);
            sendTicket(exchange, newTicket);
            return;
        }
        if (ticket == null) {
            error(exchange, 400, "INVALID_TICKET", "No ticket");
            return;
        }
        _tickets.putIfAbsent(ticket, false);
        if (path.equals(List.of("user", "logout")) && isPost(exchange)) {
            _tickets.put(ticket, false);
            sendTicket(exchange, ticket);
        } else if (path.size() == 5 && path.get(0).equals("integrators") && path.get(4).equals("tickets") && isPost(exchange)) {
            if (!INTEGRATOR_ID.equals(path.get(1)) || !ACCOUNT_ID.equals(path.get(3))) {
                error(exchange, 404, "NOT_FOUND", "Unknown integrator or account");
            } else if (!_authTokens.contains(String.valueOf(param(params, "authToken")))) {
                error(exchange, 401, "UNAUTHORIZED", "Unknown auth token");
            } else {
                _tickets.put(ticket, true);
                sendTicket(exchange, ticket);
            }
        } else if (path.size() >= 2 && path.get(0).equals("accounts") && isPost(exchange)) {
            if (!ACCOUNT_ID.equals(path.get(1))) {
                error(exchange, 404, "NOT_FOUND", "Unknown account");
            } else if (path.size() == 2) {
                entitlements(exchange, ticket, params.getOrDefault("productId", List.of()));
            } else if ((path.size() == 5 && path.get(2).equals("issues") && path.get(4).equals("receipt"))
                    || (path.size() == 3 && path.get(2).equals("receipt"))) {
                error(exchange, 400, "INVALID_PURCHASE", "Receipts are not accepted");
            } else {
                error(exchange, 404, "NOT_FOUND", "No such resource");
            }
        } else {
            error(exchange, 404, "NOT_FOUND", "No such resource");
        }
    }

    /** The free folios (of the requested products, or all) are the only entitlements. */
    private void entitlements(HttpExchange exchange, String ticket, List<String> productIds) throws IOException {
        StringBuilder xml = new StringBuilder("<entitlementsDetailsResponse><ticket>").append(ticket)
                .append("</ticket><isLoggedIn>").append(_tickets.get(ticket)).append("</isLoggedIn><entitlements>");
        for (ServedFolio folio : _folios) {
            String productId = PRODUCT_ID_PREFIX + folio.id;
            if (folio.isFree && (productIds.isEmpty() || productIds.contains(productId))) {
                xml.append("<entitlement><productId>").append(escape(productId)).append("</productId><source>free</source></entitlement>");
            }
        }
        sendXml(exchange, 200, xml.append("</entitlements></entitlementsDetailsResponse>").toString());
    }

    private void sendTicket(HttpExchange exchange, String ticket) throws IOException {
        sendXml(exchange, 200, "<response><ticket>" + escape(ticket) + "</ticket><isLoggedIn>" + _tickets.get(ticket)
                + "</isLoggedIn></response>");
    }

    /**
     * The viewer's endpoints: each is this server at the address the request came to, so the app keeps its
     * own paths under it. The direct sign-in comes as version 2 of its API.
     */
    private void config(HttpExchange exchange) throws IOException {
        _configRequests.add(pathAndQuery(exchange));
        String address = escape("http://" + exchange.getRequestHeaders().getFirst("Host"));
        StringBuilder xml = new StringBuilder("<result><apis><api version=\"2\"><serviceAuthURL>").append(address)
                .append("</serviceAuthURL></api></apis><endpoints>");
        for (String name : List.of("origin", "edge", "entitlement", "exploded_content", "logging")) {
            xml.append('<').append(name).append('>').append(address).append("</").append(name).append('>');
        }
        sendXml(exchange, 200, xml.append("</endpoints></result>").toString());
    }

    /** Version 1 sends the credentials in the query, version 2 as an XML body. */
    private void directSignIn(HttpExchange exchange, Map<String, List<String>> params, byte[] body) throws Exception {
        String email = param(params, "emailAddress");
        String password = param(params, "password");
        if (body.length > 0) {
            Element credentials = readXml(body);
            email = credentials.getElementsByTagName("emailAddress").item(0).getTextContent();
            password = credentials.getElementsByTagName("password").item(0).getTextContent();
        }
        if (USER.equals(email) && PASSWORD.equals(password)) {
            String token = "token-" + UUID.randomUUID();
            _authTokens.add(token);
            sendXml(exchange, 200, "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
        } else {
            sendXml(exchange, 401, "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>");
        }
    }

    //----------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------

    /** The request's path and query, as the recorded requests keep them. */
    private static String pathAndQuery(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return exchange.getRequestURI().getPath() + (query != null ? "?" + query : "");
    }

    private static boolean isPost(HttpExchange exchange) {
        return exchange.getRequestMethod().equals("POST");
    }

    /** A parameter without "=" (a null value on the client) counts as absent, like an empty one. */
    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }

    private static Map<String, List<String>> parseForm(String form) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, x -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static Element readXml(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static void attribute(StringBuilder xml, String name, Object value) {
        xml.append(' ').append(name).append("=\"").append(escape(String.valueOf(value))).append('"');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A plain image of one colour. */
    private static byte[] image(int width, int height, Color color, String format) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        sendXml(exchange, status, "<error><httpStatus>" + status + "</httpStatus><errorCode>" + code
                + "</errorCode><errorMessage>" + escape(message) + "</errorMessage></error>");
    }

    private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
