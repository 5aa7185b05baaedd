/*
 * Replacement for the REST app service the app talks to, which can't be had here: a small HTTP
 * server on a loopback port that keeps its state in memory. It issues and checks tokens, registers
 * users, serves their records, stores uploaded assets and projects, and answers the site status,
 * client version and configuration calls, in the shapes the app's operations read. The renderer
 * (Renderer), the store's side of orders (Store) and Facebook's grant (marked below) are plain
 * stand-ins. Point the app at it with the system property
 * slideshowbackend.serviceUrl = getBaseUrl().
 */
package appservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request's body is read first and then routed while holding the instance lock that the
 * public setters also take, so the in-memory state changes one request at a time. route picks a
 * handler by method and path segments and finds the caller from the Bearer token. Past the token,
 * status, version, configuration, upload, asset and render routes, a request without a known token
 * gets 401. Most answers are wrapped by json in a response object holding the code and payload,
 * while token grants answer with raw OAuth-style bodies. Accounts, assets, projects and jobs take
 * their 1-based list position as id, which find maps back.
 */
public class AppService implements HttpHandler {

    private static final String CLIENT_CREDENTIALS = "android:PROD_SERVICE_PASSWORD_PLACEHOLDER";
    private static final String JSON = "application/json";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private final File configuration;
    private final Renderer renderer;
    private final Store store = new Store();

    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    private String minimumClientVersion = "1.14.0";
    private String latestClientVersion = "1.14.0";
    private String siteStatus = "all-good";
    private boolean failNextRendering;

    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final List<Account> accounts = new ArrayList<Account>();
    private final Set<String> uploadKeys = new HashSet<String>();
    private final List<Asset> assets = new ArrayList<Asset>();
    private final List<Project> projects = new ArrayList<Project>();
    private final List<Job> jobs = new ArrayList<Job>();
    private final Map<String, Account> orders = new HashMap<String, Account>();

    private static class Account {
        int id;
        boolean anonymous;
        String email, password, firstName, lastName;
        String subscription = "lite";
        Date expires;
        boolean recurring;
        Set<String> entitlements = new TreeSet<String>();
    }

    private static class Asset {
        String type;
        byte[] data;
    }

    private static class Project {
        int id;
        Account owner;
        String title;
        int editNumber;
        Object manifest;
        Date created = new Date();
        boolean frozen, deleted;
        List<Video> videos = new ArrayList<Video>();
    }

    private static class Video {
        String key;
        Date created = new Date();
        Map<?, ?> parameters;
    }

    private static class Job {
        int id;
        Account owner;
        Project project;
        String key;
        Map<?, ?> parameters;
        boolean failed;
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** Serves the configuration document src/main/res/raw/configuration_prod. */
    public AppService() throws IOException {
        this(new File("src/main/res/raw/configuration_prod"));
    }

    public AppService(File configuration) throws IOException {
        this.configuration = configuration;
        this.renderer = new Renderer();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Starts on the given loopback port, or on a free one for 0. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The versions the client version check answers; the app is 1.14.0. */
    public synchronized void setClientVersions(String minimum, String latest) {
        minimumClientVersion = minimum;
        latestClientVersion = latest;
    }

    /** "all-good" means online; anything else offline; null answers the check with a 500. */
    public synchronized void setSiteStatus(String status) {
        siteStatus = status;
    }

    /** Puts a registered user on "lite" or "plus" (no expiry, no recurring payment). */
    public synchronized void setSubscription(String email, String type) {
        if (!type.equals("lite") && !type.equals("plus")) {
            throw new IllegalArgumentException("No subscription type " + type);
        }
        Account account = accountFor(email);
        account.subscription = type;
        account.expires = null;
        account.recurring = false;
    }

    /** Gives a registered user one more entitlement, e.g. "commercial_songs". */
    public synchronized void grantEntitlement(String email, String name) {
        accountFor(email).entitlements.add(name);
    }

    /** Stores a project with one finished video for a registered user, as another client would leave it. */
    public synchronized void addFinishedProject(String email, String title) {
        Project p = new Project();
        p.id = projects.size() + 1;
        p.owner = accountFor(email);
        p.title = title;
        p.manifest = map();
        p.editNumber = 1;
        p.frozen = true;
        Video video = new Video();
        video.key = renderer.render();
        video.parameters = map("resolution", "360p", "format", "h264", "framerate", 15);
        p.videos.add(video);
        projects.add(p);
    }

    /** The renderer stand-in fails the next rendering (final) job it is given: no video comes of it. */
    public synchronized void failNextRendering() {
        failNextRendering = true;
    }

    /** The store's side: marks an order paid, so that the app service accepts its receipt. */
    public synchronized void acceptOrder(String orderId) {
        store.markPaid(orderId);
    }

    private Account accountFor(String email) {
        Account account = registered(email);
        if (account == null) {
            throw new IllegalArgumentException("No user " + email);
        }
        return account;
    }

    /** The registered (not anonymous) account with this email, or null. */
    private Account registered(String email) {
        for (Account account : accounts) {
            if (!account.anonymous && account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = read(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
            }
        } catch (JsonParseException e) {
            reply = error(400, "Malformed JSON");
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        if (reply.code == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    private Reply route(String method, String path, String query, Headers headers, byte[] body) throws IOException {
        String[] parts = path.replaceAll("/+$", "").split("/");
        String first = parts.length > 1 ? parts[1] : "";
        String second = parts.length > 2 ? parts[2] : null;
        Account caller = tokens.get(bearer(headers));

        if (method.equals("POST") && path.equals("/oauth/access_token")) {
            return accessToken(form(body), headers.getFirst("Authorization"), caller);
        }
        if (method.equals("GET") && path.equals("/site_status")) {
            return siteStatus == null ? error(500, "Site down")
                    : json(200, map("site_status", map("status", siteStatus)));
        }
        if (method.equals("GET") && path.equals("/clients/android")) {
            return json(200, map("client", map("client_info", map(
                    "minimum_client_version", minimumClientVersion,
                    "latest_client_version", latestClientVersion))));
        }
        if (method.equals("GET") && path.equals("/clients/android/configuration")) {
            return new Reply(200, JSON, Files.readAllBytes(configuration.toPath()));
        }
        if (method.equals("POST") && first.equals("assets") && "uploads".equals(second) && parts.length == 4) {
            return upload(parts[3], headers.getFirst("Content-Type"), body);
        }
        if (method.equals("GET") && first.equals("assets") && parts.length == 3 && !second.equals("upload_url")) {
            Asset asset = find(assets, second);
            return asset == null ? error(404, "No such asset") : new Reply(200, asset.type, asset.data);
        }
        if (method.equals("GET") && first.equals("renders") && parts.length == 3) {
            byte[] file = renderer.file(second);
            return file == null ? error(404, "No such render")
                    : new Reply(200, second.endsWith(".png") ? "image/png" : "video/mp4", file);
        }

        // Everything below needs a token the service issued.
        if (caller == null) {
            return error(401, "Invalid access token");
        }
        if (method.equals("POST") && path.equals("/users")) {
            Map<?, ?> sent = parse(body);
            return register(sent.containsKey("user") ? object(sent.get("user")) : sent);
        }
        if (first.equals("users") && parts.length == 4 && parts[3].equals("facebook_access_token")) {
            // Facebook stand-in: linking a Facebook account is refused, as its grant is.
            return error(403, "Facebook accounts can't be connected");
        }
        if (method.equals("GET") && first.equals("users") && parts.length == 3) {
            Account account = find(accounts, second);
            if (account == null || account.anonymous) {
                return error(404, "No such user");
            }
            return account != caller ? error(403, "Forbidden") : json(200, map("user", record(account)));
        }
        if (method.equals("POST") && path.equals("/claims")) {
            return claim(caller, parse(body));
        }
        if (method.equals("GET") && path.equals("/assets/upload_url")) {
            String key = UUID.randomUUID().toString();
            uploadKeys.add(key);
            return json(200, map("url", baseUrl + "/assets/uploads/" + key));
        }
        if (first.equals("projects") && parts.length == 2) {
            if (method.equals("POST")) {
                return createProject(caller, object(parse(body).get("project")));
            }
            if (method.equals("GET")) {
                return listProjects(caller, query);
            }
        }
        if (first.equals("projects") && parts.length == 3) {
            return project(method, caller, second, body);
        }
        if (method.equals("POST") && first.equals("jobs") && ("previews".equals(second) || "rendering".equals(second))) {
            return createJob(caller, second.equals("rendering"), object(parse(body).get("rendering_manifest")));
        }
        if (method.equals("GET") && first.equals("jobs") && parts.length == 3) {
            Job job = find(jobs, second);
            if (job == null) {
                return error(404, "No such job");
            }
            return job.owner != caller ? error(403, "Forbidden") : json(200, map("rendering_job", job(job)));
        }
        if (method.equals("POST") && path.equals("/orders/android")) {
            return order(caller, object(object(parse(body).get("order")).get("payload")));
        }
        return error(404, "No route for " + method + " " + path);
    }

    // ---------------------------------------------------------------- tokens and users

    private Reply accessToken(Map<String, String> form, String authorization, Account caller) {
        String grant = String.valueOf(form.get("grant_type"));
        if (grant.equals("client_credentials")) {
            String expected = "Basic " + java.util.Base64.getEncoder().encodeToString(CLIENT_CREDENTIALS.getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(authorization)) {
                return oauthError(401, "invalid_client", "Unknown client");
            }
            return raw(200, map("access_token", issueToken(newAccount(true))));
        }
        if (grant.equals("password")) {
            Account account = registered(String.valueOf(form.get("username")));
            if (account == null || !account.password.equals(form.get("password"))) {
                return oauthError(401, "invalid_grant", "Invalid email or password");
            }
            Map<String, Object> answer = map("access_token", issueToken(account), "user_url", baseUrl + "/users/" + account.id);
            if (caller != null && caller.anonymous) {
                List<String> claimable = new ArrayList<String>();
                for (Project p : projects) {
                    if (p.owner == caller && !p.deleted) {
                        claimable.add(projectUrl(p));
                    }
                }
                if (!claimable.isEmpty()) {
                    answer.put("claims", map("project_urls", claimable));
                }
            }
            return raw(200, answer);
        }
        if (grant.endsWith("/oauth/grant_types/facebook")) {
            // Facebook stand-in: its grant is always refused.
            return oauthError(401, "invalid_grant", "Facebook sign-in is not available");
        }
        if (grant.endsWith("/oauth/grant_types/downgrade")) {
            if (caller == null) {
                return oauthError(401, "invalid_token", "Invalid access token");
            }
            return raw(200, map("access_token", issueToken(newAccount(true))));
        }
        return oauthError(400, "unsupported_grant_type", "Unsupported grant type " + grant);
    }

    private Reply register(Map<?, ?> user) {
        String email = string(user.get("email"));
        String password = string(user.get("password"));
        List<String> errors = new ArrayList<String>();
        if (email == null || email.isEmpty()) {
            errors.add("Email can't be blank");
        } else if (registered(email) != null) {
            errors.add("Email has already been taken");
        }
        if (password == null || password.length() < 4) {
            errors.add("Password is too short (minimum is 4 characters)");
        }
        if (!errors.isEmpty()) {
            return json(400, map("errors", errors));
        }
        Account account = newAccount(false);
        account.email = email;
        account.password = password;
        account.firstName = string(user.get("first_name"));
        account.lastName = string(user.get("last_name"));
        return json(201, map("user", map("id", account.id, "email", email,
                "first_name", account.firstName, "last_name", account.lastName)));
    }

    /** The user record (E5) that the app's UpdateUserOp reads. */
    private Map<String, Object> record(Account account) {
        boolean plus = account.subscription.equals("plus");
        List<Object> capabilities = new ArrayList<Object>();
        capabilities.add(map("type", "limit", "name", "max_visuals_per_song_group", "value", plus ? 300 : 20));
        capabilities.add(map("type", "limit", "name", "max_footage_length_in_seconds", "value", 5));
        Set<String> entitlements = new TreeSet<String>(account.entitlements);
        if (plus) {
            entitlements.addAll(Arrays.asList("full_length", "plus_themes"));
        }
        for (String name : entitlements) {
            capabilities.add(map("type", "entitlement", "name", name, "value", 1));
        }
        return map("id", account.id, "email", account.email,
                "first_name", account.firstName, "last_name", account.lastName,
                "okey", "u" + account.id,
                "subscription_type", account.subscription,
                "subscription_display_name", plus ? "Plus" : "Lite",
                "subscription_expires_at", account.expires == null ? null : dateFormat.format(account.expires),
                "has_active_recurring_payment", account.recurring,
                "capabilities", capabilities);
    }

    private Account newAccount(boolean anonymous) {
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.anonymous = anonymous;
        accounts.add(account);
        return account;
    }

    private String issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private Reply claim(Account caller, Map<?, ?> body) {
        if (caller.anonymous) {
            return error(403, "Only a signed-in user can claim projects");
        }
        List<String> claimed = new ArrayList<String>();
        for (Object url : list(object(body.get("claims")).get("project_urls"))) {
            Project p = find(projects, lastSegment(String.valueOf(url)));
            if (p != null && !p.deleted && p.owner.anonymous) {
                p.owner = caller;
                claimed.add(projectUrl(p));
            }
        }
        return json(200, map("project_urls", claimed));
    }

    // ---------------------------------------------------------------- assets

    private Reply upload(String key, String contentType, byte[] body) {
        if (!uploadKeys.contains(key)) {
            return error(403, "Unknown upload URL");
        }
        String boundary = contentType == null ? null : contentType.replaceFirst("(?i)^.*boundary=\"?([^\";]+)\"?.*$", "$1");
        if (boundary == null || boundary.equals(contentType)) {
            return error(400, "Expected a multipart body");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (partHeaders.contains("name=\"Filedata\"")) {
                Asset asset = new Asset();
                asset.type = partHeaders.replaceFirst("(?is)^.*content-type:\\s*([^\\r\\n]+).*$", "$1");
                if (asset.type.equals(partHeaders)) {
                    asset.type = "application/octet-stream";
                }
                asset.data = Arrays.copyOfRange(body, headersEnd + 4, next);
                assets.add(asset);
                return json(200, map("asset", map("links", map("self", baseUrl + "/assets/" + assets.size()))));
            }
            start = next + 2;
        }
        return error(400, "No Filedata part");
    }

    // ---------------------------------------------------------------- projects

    private Reply createProject(Account caller, Map<?, ?> body) {
        if (body.get("manifest") == null) {
            return error(400, "A project needs a manifest");
        }
        Project p = new Project();
        p.id = projects.size() + 1;
        p.owner = caller;
        p.title = string(object(body.get("metadata")).get("title"));
        p.manifest = body.get("manifest");
        p.editNumber = 1;
        projects.add(p);
        return json(201, map("project", project(p)));
    }

    private Reply listProjects(Account caller, String query) throws IOException {
        int pageSize = 50;
        int pageNumber = 1;
        Set<String> types = new HashSet<String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String name = URLDecoder.decode(kv[0], "UTF-8");
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (name.equals("page_size")) {
                pageSize = Integer.parseInt(value);
            } else if (name.equals("page_number")) {
                pageNumber = Integer.parseInt(value);
            } else if (name.equals("project_types[]")) {
                types.add(value);
            }
        }
        List<Object> page = new ArrayList<Object>();
        int index = 0;
        for (int i = projects.size() - 1; i >= 0; i--) {
            Project p = projects.get(i);
            if (p.owner == caller && !p.deleted && (types.isEmpty() || types.contains("slideshow"))) {
                if (index >= (pageNumber - 1) * pageSize && index < pageNumber * pageSize) {
                    page.add(project(p));
                }
                index++;
            }
        }
        return json(200, map("projects", page));
    }

    private Reply project(String method, Account caller, String id, byte[] body) {
        Project p = find(projects, id);
        if (p == null) {
            return error(404, "No such project");
        }
        if (p.owner != caller) {
            return error(403, "Forbidden");
        }
        if (p.deleted) {
            return error(410, "The project was deleted");
        }
        if (method.equals("GET")) {
            return json(200, map("project", project(p)));
        }
        if (method.equals("DELETE")) {
            p.deleted = true;
            return new Reply(204, null, new byte[0]);
        }
        if (method.equals("PUT")) {
            Map<?, ?> sent = object(parse(body).get("project"));
            if (p.frozen) {
                return error(400, "Manifest is frozen and cannot be further modified");
            }
            Object editNumber = object(sent.get("metadata")).get("edit_number");
            if (!(editNumber instanceof Number) || ((Number) editNumber).intValue() != p.editNumber) {
                return json(409, map("project", project(p)));
            }
            if (sent.get("manifest") == null) {
                return error(400, "A project needs a manifest");
            }
            p.title = string(object(sent.get("metadata")).get("title"));
            p.manifest = sent.get("manifest");
            p.editNumber++;
            return json(200, map("project", project(p)));
        }
        return error(405, "Method not allowed");
    }

    private Map<String, Object> project(Project p) {
        List<Object> videos = new ArrayList<Object>();
        for (Video v : p.videos) {
            // self and play_page name the video; the app keeps them and fetches neither.
            videos.add(map(
                    "links", map("self", baseUrl + "/videos/" + v.key, "play_page", baseUrl + "/videos/" + v.key + "/play",
                            "cover_image", baseUrl + "/renders/" + v.key + ".png"),
                    "video_formats", Collections.singletonList(map("purpose", "final",
                            "resolution", v.parameters.get("resolution"), "format", v.parameters.get("format"),
                            "framerate", v.parameters.get("framerate"), "created_at", dateFormat.format(v.created),
                            "links", map("file", baseUrl + "/renders/" + v.key + ".mp4")))));
        }
        return map("metadata", map("title", p.title, "edit_number", p.editNumber, "creator_client", "android",
                        "created_at", dateFormat.format(p.created), "project_type", "slideshow"),
                "manifest", p.manifest,
                "links", map("self", projectUrl(p)),
                "videos", videos);
    }

    private String projectUrl(Project p) {
        return baseUrl + "/projects/" + p.id;
    }

    // ---------------------------------------------------------------- rendering jobs

    private Reply createJob(Account caller, boolean rendering, Map<?, ?> manifest) {
        Project p = find(projects, lastSegment(String.valueOf(manifest.get("project"))));
        if (p == null || p.deleted) {
            return error(404, "No such project");
        }
        if (p.owner != caller) {
            return error(403, "Forbidden");
        }
        Job job = new Job();
        job.id = jobs.size() + 1;
        job.owner = caller;
        job.project = p;
        job.parameters = object(manifest.get("rendering_parameters"));
        job.key = renderer.render();
        job.failed = rendering && failNextRendering;
        failNextRendering &= !rendering;
        jobs.add(job);
        if (rendering && !job.failed) {
            Video video = new Video();
            video.key = job.key;
            video.parameters = job.parameters;
            p.videos.add(video);
            p.frozen = true;
        }
        return json(201, map("rendering_job", job(job)));
    }

    private Map<String, Object> job(Job job) {
        return map("state", job.failed ? "failed" : "completed",
                "resolution", job.parameters.get("resolution"),
                "format", job.parameters.get("format"),
                "framerate", job.parameters.get("framerate"),
                "links", map("self", baseUrl + "/jobs/" + job.id, "project", projectUrl(job.project),
                        "video", baseUrl + "/renders/" + job.key + ".mp4"));
    }

    // ---------------------------------------------------------------- orders

    private Reply order(Account caller, Map<?, ?> payload) {
        if (caller.anonymous) {
            return error(401, "Sign in to upgrade");
        }
        String orderId = string(payload.get("orderId"));
        String product = String.valueOf(payload.get("productId"));
        int months = product.equals("com.calrato.android.plus.month") ? 1 : product.equals("com.calrato.android.plus.year") ? 12 : 0;
        if (months == 0) {
            return error(400, "Unknown product " + product);
        }
        if (orderId == null || !store.isPaid(orderId)) {
            return error(403, "The receipt could not be verified");
        }
        Account owner = orders.get(orderId);
        if (owner != null && owner != caller) {
            return error(403, "The order belongs to another user");
        }
        if (owner == null) {
            orders.put(orderId, caller);
            Calendar expires = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            expires.add(Calendar.MONTH, months);
            caller.subscription = "plus";
            caller.expires = expires.getTime();
            caller.recurring = true;
        }
        return json(201, map("order", map("order_id", orderId, "product_id", product)));
    }

    // ---------------------------------------------------------------- helpers

    private Reply json(int code, Object payload) {
        return raw(code, map("response", map("status", map("code", code), "payload", payload)));
    }

    private Reply error(int code, String message) {
        return json(code, map("errors", Collections.singletonList(message)));
    }

    private Reply oauthError(int code, String error, String description) {
        return raw(code, map("error", error, "error_description", description));
    }

    private Reply raw(int code, Object answer) {
        return new Reply(code, JSON, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Map<?, ?> parse(byte[] body) {
        return object(gson.fromJson(new String(body, StandardCharsets.UTF_8), Object.class));
    }

    private static Map<?, ?> object(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    private static String string(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /** The element of a list whose 1-based id is the given path segment, or null. */
    private static <T> T find(List<T> items, String id) {
        if (id == null || !id.matches("[1-9][0-9]{0,8}")) {
            return null;
        }
        int index = Integer.parseInt(id) - 1;
        return index < items.size() ? items.get(index) : null;
    }

    private static String lastSegment(String url) {
        return url.replaceAll("/+$", "").replaceAll("^.*/", "");
    }

    private static String bearer(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
