package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the backend stand-in (the app's upload services can't be had here): the presigned
 * multipart object store (cmds getpresignedurl and completeuploadpart, then PUTs to /fds/OBJECT)
 * and the social multimedia upload API (/wb/open_init.json, /wb/open_upload.json). Parts are
 * checked (signature, MD5, offsets) and the finished files are written to the work folder's
 * uploads/ and recorded as "upload".
 */
class Uploads {
    /** Social API error codes: unknown or expired access token, bad parameter, failed check. */
    static final int TOKEN_EXPIRED = 21332;
    static final int BAD_PARAMETER = 10008;
    static final int CHECK_FAILED = 10009;

    private final BackendServer server;
    private final byte[] secret = new byte[16];
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, SocialUpload> socialUploads = new HashMap<>();

    private static class Upload {
        String object;
        String type;
        int partCount;
        Map<Integer, String> etags = new HashMap<>();
        Map<Integer, Integer> sizes = new HashMap<>();
    }

    private static class SocialUpload {
        String accessToken;
        String name;
        long length;
        String check;
        long received;
    }

    Uploads(BackendServer server) {
        this.server = server;
        new SecureRandom().nextBytes(secret);
    }

    /**
     * getpresignedurl (filename, partnumber, type): an upload id, its base URL and one signature
     * per part. completeuploadpart (filename, uploadid): the URL the part list is PUT to.
     */
    synchronized JsonObject command(String cmd, Map<String, String> p, String base) {
        String object = p.get("filename");
        if (Commands.isEmpty(object)) {
            return Commands.reply(Commands.EMPTY_PARAMETER, null);
        }
        String objectUrl = base + "/fds/" + BackendServer.encode(object);
        JsonObject result = new JsonObject();
        if ("getpresignedurl".equals(cmd)) {
            int partCount = p.containsKey("partnumber") && p.get("partnumber").matches("\\d+")
                    ? Integer.parseInt(p.get("partnumber")) : 0;
            if (partCount < 1) {
                return Commands.reply(Commands.EMPTY_PARAMETER, null);
            }
            Upload upload = new Upload();
            upload.object = object;
            upload.type = p.get("type");
            upload.partCount = partCount;
            String id = UUID.randomUUID().toString();
            uploads.put(id, upload);
            result.addProperty("baseurl", objectUrl + "?uploadId=" + id);
            result.addProperty("uploadid", id);
            JsonArray signatures = new JsonArray();
            for (int n = 1; partCount > 1 && n <= partCount; n++) {
                signatures.add(sign(id, n));
            }
            result.add("signatures", signatures);
        } else {
            Upload upload = uploads.get(p.get("uploadid"));
            if (upload == null || !upload.object.equals(object) || upload.partCount < 2) {
                return Commands.reply(Commands.EMPTY_PARAMETER, null);
            }
            result.addProperty("completeurl", objectUrl + "?uploadId=" + p.get("uploadid") + "&complete=1");
        }
        return Commands.reply(Commands.OK, result);
    }

    /**
     * A PUT under /fds/OBJECT: the whole object of a one-part upload, a signed part
     * (partNumber, Signature), or the completion (complete) with the list of part results.
     * Null (HTTP 400) when it does not match the upload.
     */
    synchronized JsonObject fds(String object, Map<String, String> query, String contentType, byte[] body)
            throws IOException {
        String id = query.get("uploadId");
        Upload upload = id == null ? null : uploads.get(id);
        if (upload == null || !upload.object.equals(object)) {
            return null;
        }
        JsonObject reply = new JsonObject();
        if (query.containsKey("complete")) {
            JsonArray parts = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("uploadPartResultList");
            if (parts == null || parts.size() != upload.partCount) {
                return null;
            }
            File target = uploadFile(object);
            Files.deleteIfExists(target.toPath());
            for (int n = 1; n <= upload.partCount; n++) {
                JsonObject part = parts.get(n - 1).getAsJsonObject();
                if (part.get("partNumber").getAsInt() != n || !part.get("etag").getAsString().equals(upload.etags.get(n))
                        || part.get("partSize").getAsInt() != upload.sizes.get(n)) {
                    return null;
                }
                File partFile = partFile(id, n);
                Files.write(target.toPath(), Files.readAllBytes(partFile.toPath()), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                partFile.delete();
            }
            finish(id, upload, target);
            reply.addProperty("accessKeyId", id);
            reply.addProperty("objectName", object);
        } else if (query.containsKey("partNumber")) {
            int n = Integer.parseInt(query.get("partNumber"));
            if (n < 1 || n > upload.partCount || !sign(id, n).equals(query.get("Signature"))) {
                return null;
            }
            Files.write(partFile(id, n).toPath(), body);
            upload.etags.put(n, md5(body));
            upload.sizes.put(n, body.length);
            reply.addProperty("etag", upload.etags.get(n));
            reply.addProperty("partNumber", n);
            reply.addProperty("partSize", body.length);
        } else {
            if (upload.partCount != 1) {
                return null;
            }
            File target = uploadFile(object);
            Files.write(target.toPath(), body);
            finish(id, upload, target);
            reply.addProperty("bucketName", "0".equals(upload.type) ? "images" : "1".equals(upload.type) ? "videos"
                    : contentType != null && contentType.startsWith("video") ? "videos" : "files");
            reply.addProperty("objectName", object);
        }
        return reply;
    }

    /**
     * open_init.json (access_token, name, length, check = file MD5, status_text): a file token and
     * the section size in kB (social.json "section_kb"). open_upload.json (access_token, filetoken,
     * startloc, sectioncheck = section MD5, body = section): {"succ": true}, plus "fid" once the
     * whole file arrived and matches its MD5. Errors come as {"error_code": N}.
     */
    synchronized JsonObject social(String op, Map<String, String> q, byte[] body) throws IOException {
        JsonElement config = server.data("social.json");
        JsonObject reply = new JsonObject();
        String token = q.get("access_token");
        JsonArray tokens = config == null ? null : config.getAsJsonObject().getAsJsonArray("access_tokens");
        if (token == null || tokens == null || !tokens.contains(new com.google.gson.JsonPrimitive(token))) {
            reply.addProperty("error_code", TOKEN_EXPIRED);
            return reply;
        }
        if ("open_init.json".equals(op)) {
            String length = q.get("length");
            if (Commands.isEmpty(q.get("name")) || Commands.isEmpty(q.get("check")) || length == null
                    || !length.matches("\\d+") || Long.parseLong(length) <= 0) {
                reply.addProperty("error_code", BAD_PARAMETER);
                return reply;
            }
            SocialUpload upload = new SocialUpload();
            upload.accessToken = token;
            upload.name = q.get("name");
            upload.length = Long.parseLong(length);
            upload.check = q.get("check");
            String fileToken = UUID.randomUUID().toString();
            socialUploads.put(fileToken, upload);
            Files.deleteIfExists(socialFile(fileToken).toPath());
            reply.addProperty("fileToken", fileToken);
            reply.addProperty("length", config.getAsJsonObject().get("section_kb").getAsInt());
        } else if ("open_upload.json".equals(op)) {
            String fileToken = q.get("filetoken");
            SocialUpload upload = fileToken == null ? null : socialUploads.get(fileToken);
            if (upload == null || !upload.accessToken.equals(token)
                    || !String.valueOf(upload.received).equals(q.get("startloc"))
                    || upload.received + body.length > upload.length) {
                reply.addProperty("error_code", BAD_PARAMETER);
                return reply;
            }
            if (!md5(body).equalsIgnoreCase(q.get("sectioncheck"))) {
                reply.addProperty("error_code", CHECK_FAILED);
                return reply;
            }
            File part = socialFile(fileToken);
            Files.write(part.toPath(), body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            upload.received += body.length;
            if (upload.received == upload.length) {
                if (!md5(Files.readAllBytes(part.toPath())).equalsIgnoreCase(upload.check)) {
                    reply.addProperty("error_code", CHECK_FAILED);
                    return reply;
                }
                File target = uploadFile("social/" + upload.name);
                Files.move(part.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                socialUploads.remove(fileToken);
                recordUpload(fileToken, "social/" + upload.name, target);
                reply.addProperty("fid", fileToken);
            }
            reply.addProperty("succ", true);
        } else {
            reply.addProperty("error_code", BAD_PARAMETER);
        }
        return reply;
    }

    private void finish(String id, Upload upload, File target) {
        uploads.remove(id);
        recordUpload(id, upload.object, target);
    }

    private void recordUpload(String id, String object, File target) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", id);
        fields.put("object", object);
        fields.put("size", String.valueOf(target.length()));
        fields.put("path", target.getAbsolutePath());
        server.record("upload", fields);
    }

    private File uploadFile(String object) {
        return server.workFile("uploads/" + object.replace("..", "_"));
    }

    private File partFile(String id, int n) {
        return server.workFile("uploads/parts/" + id + "." + n);
    }

    private File socialFile(String fileToken) {
        return server.workFile("uploads/parts/" + fileToken);
    }

    private String sign(String id, int partNumber) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return hex(mac.doFinal((id + ":" + partNumber).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
