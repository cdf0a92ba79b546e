/*
 * Stand-in for the app's identification server (the remote API behind Config.PROD_WEB_URL and
 * Config.TEST_WEB_URL). It does the real work on what the app sends: users and tokens, image
 * upload and serving, a plain recognition computed from the uploaded images and their organs,
 * species lists and details, contributions with their feed and votes, the user's contributions and
 * statistics, messages, donations status and about pages. All state lives in memory, seeded from
 * /stubserver/seed.json. "<server>/api" is the production root, "<server>/test/api" the test root.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class IdentificationServer {
    /** System property holding "http://127.0.0.1:<port>"; Config reads it. */
    public static final String PROPERTY = "valdelor.server";
    /** While "true", every API request answers 503 (the status document stays up). */
    private static final String DOWN = "valdelor.server.down";
    private static final int PAGE = 10;
    private static final long DAY = 86_400_000L;
    private static final List<String> ORGANS = List.of("leaf", "flower", "fruit", "bark", "habit", "other");
    private static final List<String> QUALITIES = List.of("good", "bad", "noplant");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Seed seed;
    private final Map<String, Sp> species = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, double[]> colours = new HashMap<>();
    private final Map<String, String> uploads = new HashMap<>();
    private final List<Obs> observations = new ArrayList<>();
    private int nextId = 1;

    public static synchronized String ensureStarted() {
        String server = System.getProperty(PROPERTY);
        if (server == null) {
            try {
                server = "http://127.0.0.1:" + new IdentificationServer().port();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty(PROPERTY, server);
        }
        return server;
    }

    public static void setDown(boolean down) {
        System.setProperty(DOWN, String.valueOf(down));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private IdentificationServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        seed = GSON.fromJson(new InputStreamReader(
                IdentificationServer.class.getResourceAsStream("/stubserver/seed.json"), UTF_8), Seed.class);
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "identification-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Each seed species becomes one observation holding its images, one solid-colour PNG each. */
    private void load() {
        long now = System.currentTimeMillis();
        seed.users.forEach(u -> u.since = now - u.days * DAY);
        seed.projects.forEach((env, list) -> list.forEach(p -> p.key = env + "/" + p.id));
        List<User> authors = seed.users.stream().filter(u -> u.roles.contains("ROLE_MUSER")).collect(Collectors.toList());
        for (int n = 0; n < seed.species.size(); n++) {
            Sp s = seed.species.get(n);
            species.put(s.name, s);
            List<Proj> in = seed.projects.values().stream().flatMap(List::stream)
                    .filter(p -> p.species.contains(s.name)).collect(Collectors.toList());
            Obs o = new Obs();
            o.id = "c" + nextId++;
            o.author = authors.get(n % authors.size());
            o.original = s.name;
            o.created = now - 4 * (n + 1) * DAY;
            o.dateObs = date(o.created);
            o.projects = in.stream().map(p -> p.key).collect(Collectors.toCollection(LinkedHashSet::new));
            o.lat = in.get(0).circles.get(0).get("lat");
            o.lon = in.get(0).circles.get(0).get("lon");
            o.acc = 10;
            o.locality = in.get(0).name;
            o.app = "seed";
            o.names.put(o.author.username, s.name);
            s.images.forEach((organ, list) -> list.forEach(c -> {
                Img i = new Img();
                i.att = "a" + nextId++;
                i.hash = store(png(Color.decode(c)));
                i.tag = organ;
                i.tags.put(o.author.username, organ);
                o.imgs.add(i);
            }));
            observations.add(o);
        }
        observations.sort(Comparator.comparingLong(o -> o.created));
        for (Map<String, String> v : seed.votes) {
            Obs o = observations.stream().filter(x -> v.get("species").equals(x.original)).findFirst().get();
            if (v.containsKey("name")) o.names.put(v.get("user"), v.get("name"));
            if (v.containsKey("q")) o.imgs.get(0).q.put(v.get("user"), v.get("q"));
            if (v.containsKey("tag")) o.imgs.get(0).tags.put(v.get("user"), v.get("tag"));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            res = answer(ex);
        } catch (Http h) {
            res = json(h.code, h.body);
        } catch (IllegalArgumentException e) {
            res = json(400, map("error", e.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            res = json(500, map("error", e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", res.type());
        ex.sendResponseHeaders(res.code(), res.body().length == 0 ? -1 : res.body().length);
        if (res.body().length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body());
            }
        }
        ex.close();
    }

    private Res answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = "http://" + Objects.toString(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + port());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/mobile-status.json")) {
            return json(200, map("status", seed.status));
        }
        // The property is read on every request, so setDown takes effect from the next request
        // without a restart.
        if (Boolean.getBoolean(DOWN)) {
            return new Res(503, "text/plain", "down".getBytes(UTF_8));
        }
        String prefix = path.startsWith("/api/") ? "/api" : path.startsWith("/test/api/") ? "/test/api" : "";
        // One lock on the instance serialises every media read, route and state change, although
        // requests arrive on a cached thread pool. As a result, the plain HashMaps and lists are
        // never touched by two handlers at once.
        synchronized (this) {
            if (prefix.isEmpty() && path.startsWith("/media/") && media.containsKey(path.substring(7))) {
                byte[] b = media.get(path.substring(7));
                // The stub keeps no content type with an upload. It sniffs only the first two
                // bytes: FF D8 gives image/jpeg, and anything else is served as image/png.
                return new Res(200, b.length > 1 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 ? "image/jpeg" : "image/png", b);
            }
            if (prefix.isEmpty()) {
                throw new Http(404, map("error", "Not found"));
            }
            Req r = new Req(ex, prefix.equals("/api") ? "prod" : "test", host, host + prefix,
                    path.substring(prefix.length() + 1).split("/"), body);
            Res res = route(r);
            return res.type().startsWith("application/json")
                    ? new Res(res.code(), res.type(), new String(res.body(), UTF_8).replace("{root}", r.root).getBytes(UTF_8))
                    : res;
        }
    }

    private Res route(Req r) {
        String[] p = r.p;
        if (is(r, "GET", "getProjects", "*")) return projects(r);
        if (is(r, "GET", "project", "*", "identify")) return identify(r, project(r));
        if (is(r, "GET", "project", "*", "getSpecies", "*")) return speciesList(r, project(r), p[3]);
        if (is(r, "GET", "project", "*", "get_species_details", "*", "*")) return speciesDetails(r, project(r), p[3], p[4]);
        if (is(r, "GET", "project", "*", "contrib", "feed", "*", "*")) return feed(r, project(r), p[4], p[5]);
        if (is(r, "POST", "project", "*", "post_contribution")) return contribute(r, project(r));
        if (is(r, "POST", "mupload")) return upload(r);
        if (is(r, "GET", "vote", "*")) return votes(r, obs(p[1]));
        if (is(r, "POST", "vote", "*", "*", "*")) return vote(r, obs(p[1]), p[2], p[3]);
        if (is(r, "POST", "security", "token", "create")) return token(r);
        if (is(r, "POST", "api", "users")) return register(r);
        if (is(r, "GET", "contributions", "user", "*")) return myContributions(r, p[2]);
        if (is(r, "GET", "contributions", "user_stats")) return stats(r);
        if (is(r, "GET", "messages")) return messages(r);
        if (is(r, "GET", "donations")) return donations(r);
        if (is(r, "GET", "about", "*") || is(r, "GET", "about", "*", "*")) return about(r);
        // Tag icons in this stub are generated rather than stored: a 48-pixel square whose hue
        // comes from the low 16 bits of the name's hashCode, so a given name always yields the
        // same colour.
        if (is(r, "GET", "tags", "*") && p[1].endsWith(".png")) return new Res(200, "image/png", png(tagColour(p[1])));
        throw new Http(404, map("error", "Not found"));
    }

    // GET <root>/getProjects/<lang>
    private Res projects(Req r) {
        List<Proj> list = seed.projects.get(r.env);
        Set<String> used = list.stream().flatMap(p -> p.categories.stream()).collect(Collectors.toSet());
        return json(200, map("projects", list.stream().map(p -> map("id", p.id, "name", p.name,
                "description", p.description, "circles", p.circles, "bases", p.bases,
                "stats", map("imagesNumber", picsOf(p, null).size(), "speciesNumber", p.species.size(), "indexKey", indexKey(r, p)),
                "url-base", r.root, "url-id", r.root + "/project/" + p.id + "/identify",
                "categories", p.categories, "partners", p.partners)).collect(Collectors.toList()),
                "categories", seed.categories.stream().filter(c -> used.contains(c.get("id"))).collect(Collectors.toList())));
    }

    // GET <base>/project/<id>/identify?external_image_urls=..&db_name=..&lang=..&session=..&filtre=..
    private Res identify(Req r, Proj pr) {
        List<String> urls = items(r.q.get("external_image_urls")), dbs = items(r.q.get("db_name"));
        if (urls.isEmpty()) throw new Http(400, map("status", "ERROR", "error", "No image"));
        boolean anyOrgan = pr.bases.size() == 1 && pr.bases.values().stream().allMatch(b -> b.name == null || b.name.isEmpty());
        List<String> hashes = new ArrayList<>(), organs = new ArrayList<>();
        List<Object> errors = new ArrayList<>();
        for (int k = 0; k < urls.size(); k++) {
            String hash = urls.get(k).substring(urls.get(k).lastIndexOf('/') + 1);
            if (!media.containsKey(hash)) throw new Http(400, map("status", "ERROR", "error", "Unknown image " + urls.get(k)));
            String organ = null;
            if (!anyOrgan) {
                String db = k < dbs.size() ? dbs.get(k) : "";
                Map.Entry<String, Base> base = pr.bases.entrySet().stream().filter(e -> e.getValue().id.equals(db)).findFirst()
                        .orElseThrow(() -> new Http(400, map("status", "ERROR", "error", "Unknown db_name " + db)));
                if (!base.getValue().identification) {
                    errors.add(map("status", "IGNORED", "referential", pr.id,
                            "message", "Images of " + base.getKey() + " are not used for identification in this project."));
                    continue;
                }
                organ = base.getKey();
            }
            hashes.add(hash);
            organs.add(organ);
        }
        String level = r.q.get("niveau_taxonomique_filtrage"), filter = r.q.get("filtre");
        boolean pre = "pre".equals(r.q.get("type_filtrage")) && filter != null && !filter.isEmpty();
        String lang = r.q.getOrDefault("lang", "en");
        List<Map<String, Object>> results = new ArrayList<>();
        for (String name : hashes.isEmpty() ? List.<String>of() : pr.species) {
            Sp s = species.get(name);
            String taxon = "genus".equals(level) ? s.genus : "family".equals(level) ? s.family : null;
            if (pre && taxon != null && !filter.equalsIgnoreCase(taxon)) continue;
            double total = 0;
            for (int k = 0; k < hashes.size(); k++) total += similarity(hashes.get(k), organs.get(k), s, pr);
            // In this stub, recognition is only colour matching. Each image's best similarity (0
            // to 1) is averaged and turned into a percentage with two decimals, so 0.8 and 0.9
            // over two images give 85.0. Species scoring under 1 are dropped, and at most ten are
            // returned, highest first.
            float score = Math.round(total / hashes.size() * 10000) / 100f;
            if (score >= 1) {
                results.add(map("name", s.name, "sp", s.name, "gen", s.genus, "fam", s.family, "cn", cn(s, lang),
                        "images", picsOf(pr, s.name).stream().sorted(Comparator.comparing(x -> !organs.contains(tag(x.i()))))
                                .limit(6).map(x -> picture(r, x)).collect(Collectors.toList()),
                        "tags", s.tags, "links", s.links, "score", score));
            }
        }
        results.sort(Comparator.comparing(m -> -(Float) m.get("score")));
        String session = r.q.get("session");
        if (session == null || session.isEmpty()) session = "s" + nextId++;
        return json(200, map("status", results.isEmpty() ? "NO_RESULT" : "OK", "session", session,
                "results", results.subList(0, Math.min(10, results.size())), "error_results", errors));
    }

    /**
     * In [0,1]: how close the image's mean colour is to the species' images of that organ (any organ
     * when organ is null).
     */
    private double similarity(String hash, String organ, Sp s, Proj pr) {
        List<Pic> refs = picsOf(pr, s.name).stream().filter(x -> organ == null || organ.equals(tag(x.i())))
                .collect(Collectors.toList());
        double[] c = colour(hash);
        if (c == null) {
            return 0;
        }
        double best = 0;
        for (Pic x : refs) {
            double[] rc = colour(x.i().hash);
            if (rc != null) {
                double d = Math.sqrt(Math.pow(c[0] - rc[0], 2) + Math.pow(c[1] - rc[1], 2) + Math.pow(c[2] - rc[2], 2));
                best = Math.max(best, 1 - d / 100);
            }
        }
        return best;
    }

    // GET <base>/project/<id>/getSpecies/<lang>?short=true
    private Res speciesList(Req r, Proj pr, String lang) {
        return json(200, map("indexKey", indexKey(r, pr), "species", pr.species.stream().map(n -> {
            Sp s = species.get(n);
            List<Pic> pics = picsOf(pr, n);
            return map("n", n, "g", s.genus, "f", s.family, "cn", cn(s, lang),
                    "img", pics.isEmpty() ? null : url(r, pics.get(0).i().hash), "cpt", pics.size(), "tags", s.tags, "links", s.links);
        }).collect(Collectors.toList())));
    }

    // GET <base>/project/<id>/get_species_details/<taxon>/<lang>
    private Res speciesDetails(Req r, Proj pr, String taxon, String lang) {
        if (!pr.species.contains(taxon)) throw new Http(404, map("error", "Unknown species " + taxon));
        Sp s = species.get(taxon);
        Map<String, List<Object>> imgs = new LinkedHashMap<>();
        for (Pic x : picsOf(pr, taxon)) {
            String u = url(r, x.i().hash);
            imgs.computeIfAbsent(tag(x.i()), k -> new ArrayList<>()).add(map("img", u, "full_img", u,
                    "loc", x.o().locality, "author", display(x.o().author), "date", x.o().dateObs, "id", x.o().id, "att", x.i().att));
        }
        return json(200, map("name", s.name, "cn", cn(s, lang), "family", s.family, "genus", s.genus,
                "imgs", imgs, "tags", s.tags, "links", s.links));
    }

    // GET <base>/project/<id>/contrib/feed/<lang>/<start>: one entry per image, newest first
    private Res feed(Req r, Proj pr, String lang, String start) {
        int from = number(start);
        List<Pic> all = picsOf(pr, null);
        List<Object> page = all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())).stream().map(x -> {
            Obs o = x.o();
            Img i = x.i();
            Sp s = species.get(Objects.toString(taxa(o), ""));
            return map("id", o.id, "att", i.att, "name", taxa(o), "cn", s == null ? List.of() : cn(s, lang),
                    "family", s == null ? null : s.family, "links", s == null ? null : s.links, "tags", s == null ? null : s.tags,
                    "img", url(r, i.hash), "date_create", LocalDateTime.ofInstant(Instant.ofEpochMilli(o.created), ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    "date_obs", o.dateObs, "tag", tag(i), "author", display(o.author), "locality", o.locality,
                    "rate_details", counts(i.q), "user_votes", r.user == null ? null : map("$q", i.q.get(r.user.username),
                            "$tag", i.tags.get(r.user.username), "obs", map("$name", o.names.get(r.user.username))));
        }).collect(Collectors.toList());
        return json(200, map("next_key", from + PAGE < all.size() ? String.valueOf(from + PAGE) : null, "contribs", page));
    }

    // POST <base>/project/<id>/post_contribution, JSON body from ContributeTask
    private Res contribute(Req r, Proj pr) {
        JsonObject d;
        try {
            d = GSON.fromJson(new String(r.body, UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            d = null;
        }
        if (d == null) throw refused("Invalid JSON body");
        String email = str(d, "email");
        User u = seed.users.stream().filter(x -> x.email.equalsIgnoreCase(Objects.toString(email, ""))).findFirst()
                .orElseThrow(() -> refused("Unknown author " + email));
        JsonArray names = d.has("images_name") ? d.getAsJsonArray("images_name") : new JsonArray();
        JsonArray tags = d.has("images_tag") ? d.getAsJsonArray("images_tag") : new JsonArray();
        if (names.size() == 0 || names.size() != tags.size()) throw refused("images_name and images_tag must list the same images");
        Obs o = new Obs();
        o.id = "c" + nextId++;
        o.author = u;
        o.original = str(d, "taxon") == null || str(d, "taxon").isEmpty() ? null : str(d, "taxon");
        o.projects = new LinkedHashSet<>(List.of(pr.key));
        o.created = System.currentTimeMillis();
        o.dateObs = str(d, "date") == null ? date(o.created) : str(d, "date").replace('/', '-');
        o.lat = d.has("latitude") ? d.get("latitude").getAsDouble() : 0;
        o.lon = d.has("longitude") ? d.get("longitude").getAsDouble() : 0;
        o.acc = d.has("accuracy") ? d.get("accuracy").getAsDouble() : -1;
        o.locality = str(d, "locality");
        o.app = str(d, "app_version");
        for (int k = 0; k < names.size(); k++) {
            Img i = new Img();
            i.att = "a" + nextId++;
            i.hash = uploads.get(names.get(k).getAsString());
            if (i.hash == null) throw refused("Unknown image " + names.get(k).getAsString());
            i.tag = tags.get(k).getAsString();
            i.tags.put(u.username, i.tag);
            o.imgs.add(i);
        }
        if (o.original != null) o.names.put(u.username, o.original);
        observations.add(o);
        return json(200, map("id", o.id));
    }

    // POST <base>/mupload, multipart: fields "name", "filename" and one file part
    private Res upload(Req r) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(Objects.toString(r.ex.getRequestHeaders().getFirst("Content-Type"), ""));
        if (!m.find()) throw new Http(400, map("error", "Not multipart"));
        byte[] b = r.body, delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), gap = "\r\n\r\n".getBytes(UTF_8);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = null;
        for (int at = indexOf(b, delim, 0); at >= 0; ) {
            int start = at + delim.length, next = indexOf(b, delim, start), head = indexOf(b, gap, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(b, start, head - start, UTF_8);
            byte[] data = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
            String name = attr(headers, "name"), fn = attr(headers, "filename");
            if (fn != null) {
                file = data;
                fileName = fn;
            } else if (name != null) {
                fields.put(name, new String(data, UTF_8));
            }
            at = next;
        }
        if (file == null || file.length == 0) throw new Http(400, map("error", "No file"));
        String key = fields.getOrDefault("filename", fileName);
        String hash = store(file);
        uploads.put(key, hash);
        return json(200, map("base", r.host + "/media/", "map", map(key, hash)));
    }

    // GET <base>/vote/<obsId>: the observation, everyone's votes and the token user's votes
    private Res votes(Req r, Obs o) {
        String me = r.user == null ? null : r.user.username;
        Map<String, Object> attachments = new LinkedHashMap<>(), contrib = new LinkedHashMap<>(), mine = new LinkedHashMap<>();
        contrib.put("obs", map("$name", counts(o.names)));
        mine.put("obs", map("$name", o.names.get(me)));
        for (Img i : o.imgs) {
            String u = url(r, i.hash);
            attachments.put(i.att, map("url", u, "m_url", u, "s_url", u, "tag", tag(i)));
            contrib.put(i.att, map("$q", counts(i.q)));
            if (i.q.containsKey(me) || i.tags.containsKey(me)) mine.put(i.att, map("$q", i.q.get(me), "$tag", i.tags.get(me)));
        }
        boolean geo = o.lat != 0 || o.lon != 0;
        return json(200, map("id", o.id, "obs", map("attachments", attachments, "date_obs", o.dateObs, "taxa", taxa(o),
                "original_name", o.original, "author_obs", display(o.author), "geoloc", map("lat", geo ? o.lat : null,
                        "lon", geo ? o.lon : null, "acc", geo ? o.acc : null, "location", o.locality)),
                "contrib_votes", contrib, "user_votes", me == null ? null : mine));
    }

    // POST <base>/vote/<obsId>/<imgId>/$q?val=, .../<imgId>/$tag?val=, .../obs/$name?val=
    private Res vote(Req r, Obs o, String target, String kind) {
        User u = user(r);
        String val = r.q.get("val");
        if (val == null || val.isEmpty()) throw new Http(400, map("error", "Missing val"));
        if (kind.equals("$name") && target.equals("obs")) {
            o.names.put(u.username, val);
        } else if (kind.equals("$q") || kind.equals("$tag")) {
            Img i = o.imgs.stream().filter(x -> x.att.equals(target)).findFirst()
                    .orElseThrow(() -> new Http(404, map("error", "Unknown image " + target)));
            if (!(kind.equals("$q") ? QUALITIES : ORGANS).contains(val)) throw new Http(400, map("error", "Invalid value " + val));
            (kind.equals("$q") ? i.q : i.tags).put(u.username, val);
        } else {
            throw new Http(404, map("error", "Not found"));
        }
        return json(200, map("status", "OK"));
    }

    // POST <root>/security/token/create: _username (name or email) and _password, in the query or the form body
    private Res token(Req r) {
        Map<String, String> f = new HashMap<>(r.q);
        f.putAll(form(new String(r.body, UTF_8)));
        String login = f.getOrDefault("_username", ""), password = f.getOrDefault("_password", "");
        if (login.isEmpty() || password.isEmpty()) throw new Http(400, map("Error", "Missing credentials"));
        User u = seed.users.stream().filter(x -> x.username.equalsIgnoreCase(login) || x.email.equalsIgnoreCase(login))
                .findFirst().orElse(null);
        if (u == null || !u.password.equals(password)) throw new Http(403, map("Error", "Bad credentials"));
        return json(200, map("WSSE", newToken(u), "details", details(u)));
    }

    // POST <root>/api/users with an X-wsse token of a ROLE_API user; form body from RegisterTask
    private Res register(Req r) {
        User admin = tokens.get(r.ex.getRequestHeaders().getFirst("X-wsse"));
        if (admin == null || !admin.roles.contains("ROLE_API")) throw new Http(403, map("Error", "Forbidden"));
        Map<String, String> f = form(new String(r.body, UTF_8));
        String name = f.getOrDefault("username", "").trim(), email = f.getOrDefault("email", "").trim();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (name.isEmpty()) errors.put("username", List.of("This value should not be blank."));
        else if (seed.users.stream().anyMatch(x -> x.username.equalsIgnoreCase(name))) errors.put("username", List.of("This value is already used."));
        if (!email.contains("@")) errors.put("email", List.of("This value is not a valid email address."));
        else if (seed.users.stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) errors.put("email", List.of("This value is already used."));
        if (f.getOrDefault("plainPassword", "").isEmpty()) errors.put("plainPassword", List.of("This value should not be blank."));
        if (!errors.isEmpty()) throw new Http(400, errors);
        User u = new User();
        u.username = name;
        u.email = email;
        u.firstname = f.get("firstname");
        u.lastname = f.get("lastname");
        u.password = f.get("plainPassword");
        u.roles = List.of("ROLE_MUSER");
        u.since = System.currentTimeMillis();
        seed.users.add(u);
        Map<String, Object> answer = details(u);
        answer.put("token", newToken(u));
        return json(200, answer);
    }

    // GET <root>/contributions/user/<start>: the token user's contributions, newest first
    private Res myContributions(Req r, String start) {
        User u = user(r);
        List<Obs> mine = newestFirst().stream().filter(o -> o.author == u).collect(Collectors.toList());
        int from = number(start);
        return json(200, map("my_contribs", mine.subList(Math.min(from, mine.size()), Math.min(from + PAGE, mine.size())).stream()
                .map(o -> map("id", o.id, "date_obs", o.dateObs, "origin", o.app, "taxa", taxa(o), "projects", o.projects.stream().map(k -> k.substring(k.indexOf('/') + 1)).distinct().collect(Collectors.toList()),
                        "taxa_data", map("dets", counts(o.names), "original_name", o.original, "probable_name", taxa(o)),
                        "imgs", o.imgs.stream().map(i -> map("rate", rate(i), "thumb", url(r, i.hash), "url", url(r, i.hash)))
                                .collect(Collectors.toList())))
                .collect(Collectors.toList())));
    }

    // GET <root>/contributions/user_stats: all time and the last 45 days
    private Res stats(Req r) {
        User u = user(r);
        long now = System.currentTimeMillis();
        return json(200, map("all", stat(u, 0, (int) ((now - u.since) / DAY)),
                "last_time_slice", stat(u, now - 45 * DAY, 45)));
    }

    private Map<String, Object> stat(User u, long from, int days) {
        List<Obs> mine = observations.stream().filter(o -> o.author == u && o.created >= from).collect(Collectors.toList());
        List<Img> imgs = mine.stream().flatMap(o -> o.imgs.stream()).collect(Collectors.toList());
        int contributed = mine.size();
        return map("days", days, "contributed", contributed, "images", imgs.size(),
                "rank", 1 + seed.users.stream().filter(x -> observations.stream().filter(o -> o.author == x && o.created >= from).count() > contributed).count(),
                "revised", mine.stream().filter(o -> o.names.keySet().stream().anyMatch(n -> !n.equals(u.username))).count(),
                "flowers", imgs.stream().filter(i -> "flower".equals(tag(i))).count(),
                "valid_images", imgs.stream().filter(i -> counts(i.q).getOrDefault("good", 0) > counts(i.q).getOrDefault("bad", 0) + counts(i.q).getOrDefault("noplant", 0)).count());
    }

    // GET <root>/messages?lang=&os=&version=[&lat=&lng=]
    private Res messages(Req r) {
        String lang = r.q.getOrDefault("lang", "en");
        int version;
        try {
            version = Integer.parseInt(r.q.getOrDefault("version", ""));
        } catch (NumberFormatException e) {
            version = Integer.MAX_VALUE;
        }
        boolean update = version < seed.app.latest;
        return json(200, map("messages", seed.messages.getOrDefault(lang, seed.messages.get("en")).stream()
                        .map(m -> map("msg", m)).collect(Collectors.toList()),
                "app", map("update", update, "message", update ? seed.app.message.getOrDefault(lang, seed.app.message.get("en")) : null),
                "user", r.user == null || r.user.message == null ? null : map("message", r.user.message)));
    }

    // GET <root>/donations?lang=
    private Res donations(Req r) {
        return json(200, map("enable", seed.donations.enable, "url", r.root + "/about/donations?lang=" + r.q.getOrDefault("lang", "en"),
                "duration", seed.donations.duration, "highlight", seed.donations.highlight));
    }

    // GET <root>/about/<page>[/<lang>][?lang=]
    private Res about(Req r) {
        Map<String, String> page = seed.about.get(r.p[1]);
        if (page == null) throw new Http(404, map("error", "Not found"));
        String lang = r.p.length > 2 ? r.p[2] : r.q.getOrDefault("lang", "en");
        return new Res(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + page.getOrDefault(lang, page.get("en")) + "</body></html>").getBytes(UTF_8));
    }

    // ---- helpers

    private Proj project(Req r) {
        return seed.projects.get(r.env).stream().filter(p -> p.id.equals(r.p[1])).findFirst()
                .orElseThrow(() -> new Http(404, map("error", "Unknown project " + r.p[1])));
    }

    private Obs obs(String id) {
        return observations.stream().filter(o -> o.id.equals(id)).findFirst()
                .orElseThrow(() -> new Http(404, map("error", "Unknown observation " + id)));
    }

    private User user(Req r) {
        if (r.user == null) throw new Http(401, map("error", "Invalid token"));
        return r.user;
    }

    private String newToken(User u) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u);
        return t;
    }

    private List<Obs> newestFirst() {
        List<Obs> list = new ArrayList<>(observations);
        list.sort(Comparator.comparingLong((Obs o) -> o.created).reversed());
        return list;
    }

    /** Images of the project's observations, newest first; only those currently named taxon unless it is null. */
    private List<Pic> picsOf(Proj p, String taxon) {
        return newestFirst().stream().filter(o -> o.projects.contains(p.key) && (taxon == null || taxon.equals(taxa(o))))
                .flatMap(o -> o.imgs.stream().map(i -> new Pic(o, i))).collect(Collectors.toList());
    }

    /** Changes with the project's image count, so the app reloads its cached species list. */
    private String indexKey(Req r, Proj p) {
        return p.key.replace('/', '-') + "-" + picsOf(p, null).size();
    }

    private Map<String, Object> picture(Req r, Pic x) {
        String u = url(r, x.i().hash);
        return map("id", x.i().att, "author", display(x.o().author), "tag", tag(x.i()), "url", u, "m_url", u, "s_url", u);
    }

    /**
     * Samples a grid of about 32 by 32 pixels; the 48-pixel seed PNGs give a step of max(1, 48/32)
     * = 1, so every pixel counts. An image that ImageIO cannot read, or that throws, is cached as
     * an empty array and reported as null, which similarity scores 0.
     */
    private double[] colour(String hash) {
        double[] c = colours.computeIfAbsent(hash, h -> {
            try {
                BufferedImage im = ImageIO.read(new ByteArrayInputStream(media.get(h)));
                double[] sum = new double[3];
                int n = 0;
                for (int y = 0; im != null && y < im.getHeight(); y += Math.max(1, im.getHeight() / 32)) {
                    for (int x = 0; x < im.getWidth(); x += Math.max(1, im.getWidth() / 32), n++) {
                        int rgb = im.getRGB(x, y);
                        sum[0] += rgb >> 16 & 255;
                        sum[1] += rgb >> 8 & 255;
                        sum[2] += rgb & 255;
                    }
                }
                return n == 0 ? new double[0] : new double[]{sum[0] / n, sum[1] / n, sum[2] / n};
            } catch (Exception e) {
                return new double[0];
            }
        });
        return c.length == 3 ? c : null;
    }

    /**
     * Images are keyed by the SHA-1 hex of their bytes, so identical bytes uploaded twice share
     * one media entry and one URL.
     */
    private String store(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha1(bytes)) sb.append(String.format("%02x", b));
        media.put(sb.toString(), bytes);
        return sb.toString();
    }

    private static String url(Req r, String hash) {
        return r.host + "/media/" + hash;
    }

    /** The most voted value, the earliest vote winning a tie (the author votes first). */
    private static String top(Map<String, String> votes) {
        Map<String, Integer> c = counts(votes);
        return c.entrySet().stream().reduce((a, b) -> b.getValue() > a.getValue() ? b : a).map(Map.Entry::getKey).orElse(null);
    }

    private static String taxa(Obs o) {
        return top(o.names);
    }

    private static String tag(Img i) {
        return Objects.toString(top(i.tags), i.tag);
    }

    private static Map<String, Integer> counts(Map<String, String> votes) {
        Map<String, Integer> c = new LinkedHashMap<>();
        votes.values().forEach(v -> c.merge(v, 1, Integer::sum));
        return c;
    }

    private static float rate(Img i) {
        return i.q.isEmpty() ? 0 : counts(i.q).getOrDefault("good", 0) / (float) i.q.size();
    }

    private static List<String> cn(Sp s, String lang) {
        return s.cn.getOrDefault(lang, s.cn.getOrDefault("en", List.of()));
    }

    private static String display(User u) {
        String name = (Objects.toString(u.firstname, "") + " " + Objects.toString(u.lastname, "")).trim();
        return name.isEmpty() ? u.username : name;
    }

    private static Map<String, Object> details(User u) {
        return map("username", u.username, "email", u.email, "firstname", u.firstname, "lastname", u.lastname, "roles", u.roles);
    }

    private static String date(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private static boolean is(Req r, String method, String... shape) {
        if (!r.method.equals(method) || r.p.length != shape.length) return false;
        for (int k = 0; k < shape.length; k++) {
            if (!shape[k].equals("*") && !shape[k].equals(r.p[k])) return false;
        }
        return true;
    }

    private static int number(String s) {
        try {
            return Math.max(0, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            throw new Http(400, map("error", "Invalid start " + s));
        }
    }

    private static List<String> items(String s) {
        return s == null ? List.of() : Arrays.stream(s.split(",")).filter(x -> !x.isEmpty()).collect(Collectors.toList());
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String str(JsonObject d, String key) {
        return d.has(key) && !d.get(key).isJsonNull() ? d.get(key).getAsString() : null;
    }

    private static Http refused(String message) {
        return new Http(400, map("code", "400", "message", message));
    }

    private static byte[] sha1(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Color tagColour(String name) {
        return Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
    }

    private static byte[] png(Color c) {
        BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) im.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Res json(int code, Object body) {
        return new Res(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    private class Req {
        final HttpExchange ex;
        final String env, host, root, method;
        final String[] p;
        final byte[] body;
        final Map<String, String> q;
        final User user;

        Req(HttpExchange ex, String env, String host, String root, String[] p, byte[] body) {
            this.ex = ex;
            this.env = env;
            this.host = host;
            this.root = root;
            this.p = p;
            this.body = body;
            method = ex.getRequestMethod();
            q = form(ex.getRequestURI().getRawQuery());
            user = tokens.get(Objects.toString(ex.getRequestHeaders().getFirst("x-access-token"), Objects.toString(q.get("token"), "")));
        }
    }

    private record Res(int code, String type, byte[] body) {}

    private record Pic(Obs o, Img i) {}

    private static class Http extends RuntimeException {
        final int code;
        final transient Object body;

        Http(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    // ---- seed.json shapes and the state built from them

    private static class Seed {
        List<Map<String, String>> categories;
        Map<String, List<Proj>> projects;
        List<Sp> species;
        List<User> users;
        List<Map<String, String>> votes;
        Map<String, List<String>> messages;
        Map<String, String> status;
        App app;
        Donations donations;
        Map<String, Map<String, String>> about;
    }

    private static class App {
        int latest;
        Map<String, String> message;
    }

    private static class Donations {
        boolean enable, highlight;
        int duration;
    }

    private static class Proj {
        String id, name, description;
        transient String key;
        List<String> categories, species;
        Map<String, Base> bases;
        List<Map<String, Double>> circles;
        List<Map<String, String>> partners;
    }

    private static class Base {
        String id, name;
        boolean identification;
    }

    private static class Sp {
        String name, genus, family;
        Map<String, List<String>> cn = Map.of();
        List<String> tags = List.of(), links = List.of();
        Map<String, List<String>> images = Map.of();
    }

    private static class User {
        String username, password, email, firstname, lastname, message;
        List<String> roles;
        int days;
        transient long since;
    }

    private static class Obs {
        String id, original, dateObs, locality, app;
        User author;
        Set<String> projects;
        long created;
        double lat, lon, acc;
        List<Img> imgs = new ArrayList<>();
        Map<String, String> names = new LinkedHashMap<>();
    }

    private static class Img {
        String att, hash, tag;
        Map<String, String> q = new LinkedHashMap<>(), tags = new LinkedHashMap<>();
    }
}
