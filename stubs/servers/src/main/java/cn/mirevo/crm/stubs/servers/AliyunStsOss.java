/**
 * Stand-in for Aliyun STS and OSS as AliyunOssUtils calls them (settings aliyun.sts.endpoint and
 * aliyun.oss.endpoint, both http://127.0.0.1:18080):
 * STS: RPC call "/?Action=AssumeRole&RoleArn=..&RoleSessionName=..&DurationSeconds=.." answers the JSON the Aliyun SDK
 * parses, with newly issued temporary credentials kept in memory;
 * OSS (path style): "PUT /{bucket}/{key}" checks the OSS V1 signature made with those credentials and keeps the bytes,
 * "GET /{bucket}/{key}" gives them back. Objects are kept as files under the data dir (objects/, their content types
 * under types/), so that they outlive a restart as the addresses stored in the CRM's tables do.
 */
package cn.mirevo.crm.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AliyunStsOss {

    /** Issued temporary credentials by AccessKeyId. */
    private static final Map<String, Credential> CREDENTIALS = new ConcurrentHashMap<>();
    /** Data dir: objects/bucket/key holds an object's bytes, types/bucket/key its content type. */
    private static Path dataDir;

    private record Credential(String secret, String token, long expiresAt) {
    }

    private AliyunStsOss() {
    }

    static void start(String host, int port, String dir) throws Exception {
        dataDir = Paths.get(dir);
        Http.start(host, port, exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("/".equals(path)) {
                sts(exchange);
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                put(exchange, path);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                get(exchange, path);
            } else {
                ossError(exchange, 405, "MethodNotAllowed", "method not allowed");
            }
        });
    }

    private static void sts(HttpExchange exchange) throws Exception {
        Map<String, String> params = Http.params(exchange);
        String requestId = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        if (!"AssumeRole".equals(params.get("Action"))) {
            stsError(exchange, 400, requestId, "InvalidAction.NotFound", "unsupported action: " + params.get("Action"));
            return;
        }
        String roleArn = params.get("RoleArn");
        String sessionName = params.get("RoleSessionName");
        // In this stub any AccessKeyId and Signature pass once they are present, unlike STS, which
        // verifies the signature with the caller's AccessKey secret.
        if (isBlank(params.get("AccessKeyId")) || isBlank(params.get("Signature"))) {
            stsError(exchange, 400, requestId, "MissingAccessKeyId", "AccessKeyId and Signature are mandatory");
            return;
        }
        if (isBlank(roleArn) || isBlank(sessionName)) {
            stsError(exchange, 400, requestId, "MissingParameter", "RoleArn and RoleSessionName are mandatory");
            return;
        }
        long duration = isBlank(params.get("DurationSeconds")) ? 3600 : Long.parseLong(params.get("DurationSeconds"));
        // The upper bound is fixed at 3600 here, while STS allows up to the role's configured
        // maximum session duration.
        if (duration < 900 || duration > 3600) {
            stsError(exchange, 400, requestId, "InvalidParameter.DurationSeconds",
                    "DurationSeconds must be between 900 and 3600");
            return;
        }
        String keyId = "STS." + random(12);
        Credential credential = new Credential(random(20), random(40),
                System.currentTimeMillis() + duration * 1000);
        CREDENTIALS.put(keyId, credential);

        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("AccessKeyId", keyId);
        credentials.put("AccessKeySecret", credential.secret());
        credentials.put("SecurityToken", credential.token());
        credentials.put("Expiration", iso.format(new Date(credential.expiresAt())));
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("Arn", roleArn + "/" + sessionName);
        // Here the part before the colon comes from the issued key id, not from the role's own id
        // as in STS.
        user.put("AssumedRoleId", Math.abs(keyId.hashCode()) + ":" + sessionName);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("RequestId", requestId);
        body.put("AssumedRoleUser", user);
        body.put("Credentials", credentials);
        Http.json(exchange, 200, body);
    }

    private static void put(HttpExchange exchange, String path) throws Exception {
        byte[] data = Http.body(exchange);
        String auth = header(exchange, "Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            ossError(exchange, 403, "AccessDenied", "missing or malformed Authorization");
            return;
        }
        String keyId = auth.substring(4, auth.lastIndexOf(':'));
        Credential credential = CREDENTIALS.get(keyId);
        if (credential == null) {
            ossError(exchange, 403, "InvalidAccessKeyId", "unknown AccessKeyId " + keyId);
            return;
        }
        if (credential.expiresAt() < System.currentTimeMillis()) {
            ossError(exchange, 403, "SecurityTokenExpired", "the security token has expired");
            return;
        }
        if (!credential.token().equals(header(exchange, "x-oss-security-token"))) {
            ossError(exchange, 403, "InvalidSecurityToken", "wrong x-oss-security-token");
            return;
        }
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        String givenMd5 = header(exchange, "Content-MD5");
        if (givenMd5 != null && !givenMd5.equals(md5)) {
            ossError(exchange, 400, "InvalidDigest", "Content-MD5 does not match the body");
            return;
        }
        // Date is only signed and never checked against the clock, unlike OSS, which rejects a
        // request time too far off with RequestTimeTooSkewed.
        String contentType = header(exchange, "Content-Type");
        // OSS V1: VERB, Content-MD5, Content-Type, Date, x-oss-* headers (sorted, lower case), /bucket/key
        StringBuilder toSign = new StringBuilder("PUT\n")
                .append(givenMd5 == null ? "" : givenMd5).append('\n')
                .append(contentType == null ? "" : contentType).append('\n')
                .append(header(exchange, "Date") == null ? "" : header(exchange, "Date")).append('\n');
        Map<String, String> ossHeaders = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith("x-oss-")) {
                ossHeaders.put(lower, values.get(0).trim());
            }
        });
        ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        // Only the path is signed as the resource here, while OSS also signs certain sub-resources
        // taken from the query string.
        toSign.append(path);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(credential.secret().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(auth.substring(auth.lastIndexOf(':') + 1))) {
            ossError(exchange, 403, "SignatureDoesNotMatch", "the request signature does not match");
            return;
        }
        // Any bucket is accepted and created on first write, unlike OSS, which answers
        // NoSuchBucket for a bucket that does not exist.
        Files.createDirectories(stored("objects", path).getParent());
        Files.createDirectories(stored("types", path).getParent());
        Files.write(stored("objects", path), data);
        Files.write(stored("types", path), (contentType == null ? "application/octet-stream" : contentType)
                .getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("ETag", "\"" + hex(Base64.getDecoder().decode(md5)) + "\"");
        Http.send(exchange, 200, "application/xml", new byte[0]);
    }

    private static void get(HttpExchange exchange, String path) throws Exception {
        // Reads need no Authorization here, unlike OSS for a bucket that is not public-read.
        if (!Files.isRegularFile(stored("objects", path))) {
            ossError(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        Http.send(exchange, 200, new String(Files.readAllBytes(stored("types", path)), StandardCharsets.UTF_8),
                Files.readAllBytes(stored("objects", path)));
    }

    private static Path stored(String kind, String path) {
        return dataDir.resolve(kind).resolve(path.substring(1));
    }

    private static void stsError(HttpExchange exchange, int status, String requestId, String code, String message)
            throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("RequestId", requestId);
        body.put("HostId", "sts.aliyuncs.com");
        body.put("Code", code);
        body.put("Message", message);
        Http.json(exchange, status, body);
    }

    private static void ossError(HttpExchange exchange, int status, String code, String message) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>";
        Http.send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String random(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return s.substring(0, length);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
