package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (the app's backend can't be had here): the form commands of the
 * one endpoint and its H5 help pages. Each reply is {"rval": code, "result": ...} computed from the
 * data folder and the request; rval 1 = empty parameter, 2 = already latest (versioncheck),
 * 99 = unregistered command.
 */
class Commands {
    static final int OK = 0;
    static final int EMPTY_PARAMETER = 1;
    static final int ALREADY_LATEST = 2;
    static final int UNREGISTERED = 99;

    private static final String[] LOCATIONS = {"local", "singapore", "out"};

    private final BackendServer server;
    private final Uploads uploads;

    Commands(BackendServer server, Uploads uploads) {
        this.server = server;
        this.uploads = uploads;
    }

    JsonObject run(Map<String, String> p, String base) throws IOException {
        String cmd = p.get("cmd");
        if (isEmpty(cmd)) {
            return reply(EMPTY_PARAMETER, null);
        }
        switch (cmd) {
            case "agreeprivacy":
                return agreePrivacy(p);
            case "feedback":
                return store(cmd, p, "question");
            case "upload_gpuinfo":
                return store(cmd, p, "uuid", "patch_results");
            case "isnetwork":
                return reply(OK, null);
            case "ad":
                return ad(p, base);
            case "sample":
                return sample(p, base);
            case "versioncheck":
                return versionCheck(p, base);
            case "sdwhitelist":
                return sdWhiteList(p);
            case "sysdetail":
            case "syslist":
                return notices(cmd, p, base);
            case "sysmsg":
                return messages(p);
            case "audios":
                return audios(base);
            case "getpresignedurl":
            case "completeuploadpart":
                return uploads.command(cmd, p, base);
            default:
                return reply(UNREGISTERED, null);
        }
    }

    /** Types 1 (privacy policy) and 2 (user agreement) are consents; 3 revokes them. */
    private JsonObject agreePrivacy(Map<String, String> p) {
        String type = p.get("type");
        if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type)) {
            return reply(EMPTY_PARAMETER, null);
        }
        server.record("agreeprivacy", p);
        return reply(OK, null);
    }

    private JsonObject store(String cmd, Map<String, String> p, String... required) {
        for (String key : required) {
            if (isEmpty(p.get(key))) {
                return reply(EMPTY_PARAMETER, null);
            }
        }
        server.record(cmd, p);
        return reply(OK, null);
    }

    /** The splash ad of the caller's location (ad.json keyed by location, "out" for the rest). */
    private JsonObject ad(Map<String, String> p, String base) throws IOException {
        JsonObject ads = object(server.data("ad.json"));
        JsonObject ad = ads.has(location(p.get("location"))) ? ads.getAsJsonObject(location(p.get("location")))
                : ads.getAsJsonObject("out");
        JsonObject result = new JsonObject();
        if (ad == null) {
            result.addProperty("ad_switch", 0);
        } else {
            result.addProperty("title", string(ad, "title"));
            result.addProperty("url", link(base, string(ad, "page")));
            result.addProperty("pic_detail", BackendServer.fileUrl(base, string(ad, "picture")));
            result.addProperty("ad_switch", ad.has("ad_switch") ? ad.get("ad_switch").getAsInt() : 0);
        }
        return reply(OK, result);
    }

    /** Banners and sample media shown to the caller's location; sizes are read off the files. */
    private JsonObject sample(Map<String, String> p, String base) throws IOException {
        JsonObject data = object(server.data("sample.json"));
        String location = location(p.get("location"));
        JsonArray topList = new JsonArray();
        for (JsonObject banner : shownAt(data.getAsJsonArray("top_list"), location)) {
            JsonObject item = new JsonObject();
            item.addProperty("title", string(banner, "title"));
            item.addProperty("thumb", BackendServer.fileUrl(base, string(banner, "thumb")));
            item.addProperty("url", link(base, string(banner, "page")));
            topList.add(item);
        }
        JsonArray sampleList = new JsonArray();
        for (JsonObject media : shownAt(data.getAsJsonArray("sample_list"), location)) {
            JsonObject item = new JsonObject();
            int type = media.get("type").getAsInt();
            item.addProperty("type", type);
            item.addProperty("title", string(media, "title"));
            item.addProperty("thumb", BackendServer.fileUrl(base, string(media, "thumb")));
            if (type == 0) {
                item.addProperty("image_url", BackendServer.fileUrl(base, string(media, "file")));
                item.addProperty("image_size", server.dataFile("files/" + string(media, "file")).length());
            } else {
                item.addProperty("video_duration", media.get("video_duration").getAsInt());
                JsonArray streams = new JsonArray();
                for (JsonElement e : media.getAsJsonArray("streamlist")) {
                    JsonObject stream = e.getAsJsonObject().deepCopy();
                    String file = string(stream, "file");
                    stream.remove("file");
                    stream.addProperty("fileurl", BackendServer.fileUrl(base, file));
                    stream.addProperty("video_size", server.dataFile("files/" + file).length());
                    streams.add(stream);
                }
                item.add("streamlist", streams);
            }
            sampleList.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("top_list", topList);
        result.add("sample_list", sampleList);
        return reply(OK, result);
    }

    /**
     * For each of soft/hard/remoter whose version the caller sent, the latest one of versions.json
     * when it is newer, else an empty object. rval 2 when none is newer.
     */
    private JsonObject versionCheck(Map<String, String> p, String base) throws IOException {
        JsonObject versions = object(server.data("versions.json"));
        String[][] kinds = {{"soft", "software_version_code"}, {"hard", "hardware_version_code"},
                {"remoter", "remoterware_version_code"}};
        JsonObject result = new JsonObject();
        boolean newer = false;
        for (String[] kind : kinds) {
            JsonObject latest = versions.getAsJsonObject(kind[0]);
            String current = p.get(kind[1]);
            JsonObject info = new JsonObject();
            if (latest != null && !isEmpty(current) && compareVersion(string(latest, "version_name"), current) > 0) {
                info.addProperty("version_name", string(latest, "version_name"));
                info.addProperty("version_code", latest.get("version_code").getAsInt());
                info.addProperty("download_url", BackendServer.fileUrl(base, string(latest, "file")));
                info.addProperty("content", string(latest, "content"));
                newer = true;
            }
            result.add(kind[0], info);
        }
        if (!newer) {
            return reply(ALREADY_LATEST, null);
        }
        result.addProperty("location", location(p.get("app_location")));
        return reply(OK, result);
    }

    /**
     * The whole white list, oldest change first. The app replaces all its cached rows with a
     * reply, so every reply carries every entry; update_time (the newest entry the app holds) only
     * tells whether anything changed since, and the list is the same either way.
     */
    private JsonObject sdWhiteList(Map<String, String> p) throws IOException {
        List<JsonObject> cards = objects(server.data("sdwhitelist.json"));
        cards.sort(Comparator.comparingLong(card -> card.get("update_time").getAsLong()));
        JsonArray result = new JsonArray();
        cards.forEach(result::add);
        return reply(OK, result);
    }

    /**
     * Release notes, newest first. sysdetail: those of one sys (2 app, 3 firmware) older than the
     * id cursor, at most count. syslist: one group per system the caller's app follows, its own
     * sys and the camera firmware (3), each given by its newest note, with its title.
     */
    private JsonObject notices(String cmd, Map<String, String> p, String base) throws IOException {
        if (isEmpty(p.get("sys"))) {
            return reply(EMPTY_PARAMETER, null);
        }
        long sys = number(p.get("sys"));
        boolean detail = "sysdetail".equals(cmd);
        List<JsonObject> notes = objects(server.data("notices.json"));
        notes.removeIf(note -> note.get("sys").getAsLong() != sys && (detail || note.get("sys").getAsLong() != 3));
        notes = page(notes, detail ? p.get("id") : null, detail ? p.get("count") : null);
        if (!detail) {
            List<Long> seen = new ArrayList<>();
            notes.removeIf(note -> seen.contains(note.get("sys").getAsLong()) || !seen.add(note.get("sys").getAsLong()));
        }
        JsonArray result = new JsonArray();
        for (JsonObject note : notes) {
            JsonObject item = new JsonObject();
            item.addProperty("id", note.get("id").getAsString());
            item.addProperty("createtime", string(note, "createtime"));
            item.addProperty("sys", note.get("sys").getAsInt());
            item.addProperty("version", string(note, "version"));
            item.addProperty("sysinfo", string(note, "sysinfo"));
            if (detail) {
                // Only releases whose file is still hosted get a download link.
                boolean hosted = server.dataFile("files/" + string(note, "file")).isFile();
                item.addProperty("url", hosted ? BackendServer.fileUrl(base, string(note, "file")) : "");
            } else {
                item.addProperty("title", string(note, "title"));
            }
            result.add(item);
        }
        return reply(OK, result);
    }

    /** Messages newest first, the ones older than the id cursor, at most count. */
    private JsonObject messages(Map<String, String> p) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonObject message : page(objects(server.data("messages.json")), p.get("id"), p.get("count"))) {
            JsonObject msg = new JsonObject();
            msg.addProperty("id", message.get("id").getAsString());
            msg.addProperty("title", string(message, "title"));
            msg.addProperty("content", string(message, "content"));
            msg.addProperty("url", string(message, "url"));
            JsonObject item = new JsonObject();
            item.addProperty("sendtime", string(message, "sendtime"));
            item.add("msg", msg);
            result.add(item);
        }
        return reply(OK, result);
    }

    private JsonObject audios(String base) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonObject track : objects(server.data("audios.json"))) {
            JsonObject item = new JsonObject();
            item.addProperty("name", string(track, "name"));
            item.addProperty("type", string(track, "type"));
            item.addProperty("url", BackendServer.fileUrl(base, string(track, "file")));
            result.add(item);
        }
        return reply(OK, result);
    }

    /**
     * The H5 page of a type (1 FAQ, 2 manual, 3 agreement, 4 privacy) in the language "LL-CC":
     * html/TYPE/ll-cc.html, else html/TYPE/ll.html, else html/TYPE/en.html; null when none.
     */
    byte[] page(String type, String lang) throws IOException {
        if (isEmpty(type) || !type.matches("\\d+")) {
            return null;
        }
        String tag = lang == null ? "" : lang.toLowerCase().replaceAll("-$", "");
        String[] names = {tag, tag.contains("-") ? tag.substring(0, tag.indexOf('-')) : tag, "en"};
        for (String name : names) {
            File file = server.dataFile("html/" + type + "/" + name + ".html");
            if (!name.isEmpty() && file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
        }
        return null;
    }

    /** Sorted newest (highest id) first; then the ones below the cursor id, at most count. */
    private static List<JsonObject> page(List<JsonObject> items, String cursor, String count) {
        items.sort(Comparator.comparingLong((JsonObject item) -> item.get("id").getAsLong()).reversed());
        if (!isEmpty(cursor)) {
            long below = number(cursor);
            items.removeIf(item -> item.get("id").getAsLong() >= below);
        }
        long limit = number(count);
        return limit > 0 && items.size() > limit ? new ArrayList<>(items.subList(0, (int) limit)) : items;
    }

    /** Items with no "locations" list are shown everywhere. */
    private static List<JsonObject> shownAt(JsonArray items, String location) {
        List<JsonObject> shown = new ArrayList<>();
        if (items != null) {
            for (JsonElement e : items) {
                JsonArray at = e.getAsJsonObject().getAsJsonArray("locations");
                if (at == null || at.contains(new com.google.gson.JsonPrimitive(location))) {
                    shown.add(e.getAsJsonObject());
                }
            }
        }
        return shown;
    }

    /** Dotted version names compared part by part as numbers; > 0 when a is newer. */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static String location(String code) {
        for (String location : LOCATIONS) {
            if (location.equals(code)) {
                return location;
            }
        }
        return "out";
    }

    /** A page given by a relative link ("index.php?cmd=html&type=2") is served here. */
    private static String link(String base, String page) {
        return page.startsWith("http") ? page : base + "/" + page;
    }

    static JsonObject reply(int rval, JsonElement result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("rval", rval);
        if (result != null) {
            reply.add("result", result);
        }
        return reply;
    }

    private static JsonObject object(JsonElement e) {
        return e == null ? new JsonObject() : e.getAsJsonObject();
    }

    private static List<JsonObject> objects(JsonElement e) {
        List<JsonObject> list = new ArrayList<>();
        if (e != null) {
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(item.getAsJsonObject());
            }
        }
        return list;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** The leading digits as a number, 0 when there are none. */
    private static long number(String s) {
        if (s == null) {
            return 0;
        }
        String digits = s.trim().replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
