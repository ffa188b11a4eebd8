/*
 * Uploads local files to OSS using short-lived credentials from STS. Spring injects the
 * configuration through instance setters that write static volatile fields, so the static methods
 * see real values only after the bean has been created. uploadFile builds an object key and calls
 * getSTS for temporary credentials. It then signs a PUT over the body's MD5, content type, date,
 * security token and resource, and sends it with Apache HttpClient. toUri, hostAndPort and
 * objectUrl turn the configured endpoints into the SDK host and the returned URL.
 */
package cn.mirevo.crm.common.utils;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.auth.signers.HmacSHA1Signer;
import com.aliyuncs.auth.sts.AssumeRoleRequest;
import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云 STS / OSS 工具：
 * getSTS 用 RAM 账号的 AccessKey 通过 STS（AssumeRole）换取临时凭证，供前端直传 OSS；
 * uploadFile 用临时凭证把本地文件 PUT 到 OSS（OSS 签名 V1），返回文件的访问地址。
 * STS 与 OSS 的地址均为配置项（aliyun.sts.endpoint、aliyun.oss.endpoint），可带 http:// 或 https://。
 */
@Component
public class AliyunOssUtils {
    private static final Logger log = LoggerFactory.getLogger(AliyunOssUtils.class);

    /**
     * Written once by the setters below when Spring builds the bean; volatile so that static
     * callers on other threads see the injected values.
     */
    private static volatile String accessKeyId;
    private static volatile String accessKeySecret;
    private static volatile String stsEndpoint;
    private static volatile String regionId;
    private static volatile String roleArn;
    private static volatile String roleSessionName;
    /**
     * Requested lifetime of each set of STS credentials, in seconds.
     */
    private static volatile long durationSeconds;
    private static volatile String ossEndpoint;
    private static volatile String bucket;

    @Value("${aliyun.access-key-id}")
    public void setAccessKeyId(String value) {
        accessKeyId = value;
    }

    @Value("${aliyun.access-key-secret}")
    public void setAccessKeySecret(String value) {
        accessKeySecret = value;
    }

    @Value("${aliyun.sts.endpoint}")
    public void setStsEndpoint(String value) {
        stsEndpoint = value;
    }

    /**
     * Region only feeds DefaultProfile; the STS host actually called comes from stsEndpoint.
     */
    @Value("${aliyun.sts.region-id:cn-hangzhou}")
    public void setRegionId(String value) {
        regionId = value;
    }

    @Value("${aliyun.sts.role-arn}")
    public void setRoleArn(String value) {
        roleArn = value;
    }

    @Value("${aliyun.sts.role-session-name:crm}")
    public void setRoleSessionName(String value) {
        roleSessionName = value;
    }

    /**
     * Falls back to 3600 seconds, one hour, when the property is absent.
     */
    @Value("${aliyun.sts.duration-seconds:3600}")
    public void setDurationSeconds(long value) {
        durationSeconds = value;
    }

    @Value("${aliyun.oss.endpoint}")
    public void setOssEndpoint(String value) {
        ossEndpoint = value;
    }

    @Value("${aliyun.oss.bucket}")
    public void setBucket(String value) {
        bucket = value;
    }

    /**
     * 通过 STS AssumeRole 获取临时访问凭证
     */
    public static AssumeRoleResponse getSTS() throws ClientException {
        // Fails before any network call when the key id, secret, STS endpoint or role ARN is
        // blank.
        checkConfigured();
        URI uri = toUri(stsEndpoint);
        DefaultProfile profile = DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret);
        // A new client is built on every call and shut down in finally, so no connection state
        // survives between calls.
        DefaultAcsClient client = new DefaultAcsClient(profile);
        try {
            AssumeRoleRequest request = new AssumeRoleRequest();
            // The SDK takes the host and optional port without a scheme; the scheme is passed
            // separately as the protocol on the next line.
            request.setSysEndpoint(hostAndPort(uri));
            // Only an explicit http scheme selects plain HTTP; https, or the default that toUri
            // adds, selects HTTPS.
            request.setSysProtocol("http".equalsIgnoreCase(uri.getScheme()) ? ProtocolType.HTTP : ProtocolType.HTTPS);
            request.setRoleArn(roleArn);
            request.setRoleSessionName(roleSessionName);
            request.setDurationSeconds(durationSeconds);
            // Throws ClientException on a service or network error, and the finally block still
            // shuts the client down.
            AssumeRoleResponse response = client.getAcsResponse(request);
            // Logs the request id and the expiry, not the keys; null Credentials log the expiry as
            // null.
            log.info("getSTS success, requestId:{}, expiration:{}", response.getRequestId(),
                    response.getCredentials() == null ? null : response.getCredentials().getExpiration());
            return response;
        } finally {
            client.shutdown();
        }
    }

    /**
     * 上传文件到 OSS：对象名为 corpId/日期/随机目录/fileName
     *
     * @return 文件的访问地址
     */
    public static String uploadFile(String corpId, File file, String fileName) throws Exception {
        // A null argument, a missing path or a directory is rejected before any STS call.
        if (file == null || !file.isFile()) {
            throw new IllegalArgumentException("file not exists: " + file);
        }
        // A blank fileName falls back to the file's own name; that name becomes the last key
        // segment and decides the content type.
        String name = StringUtils.isNotBlank(fileName) ? fileName : file.getName();
        // A blank corpId becomes "default", giving default/<today as yyyyMMdd>/<32 hex
        // chars>/report.xlsx. The random UUID segment keeps two same-day uploads with the same
        // name from overwriting each other.
        String objectKey = StringUtils.defaultIfBlank(corpId, "default") + "/"
                + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                + UUID.randomUUID().toString().replace("-", "") + "/" + name;

        // Fresh STS credentials are fetched for every upload.
        AssumeRoleResponse.Credentials credentials = getSTS().getCredentials();
        // The whole file is read into memory because the same bytes feed both the MD5 and the
        // request body.
        byte[] content = Files.readAllBytes(file.toPath());
        String contentType = contentTypeOf(name);
        // Content-MD5 is the Base64 of the raw 16-byte digest, not of its hex text.
        String contentMd5 = Base64.getEncoder().encodeToString(md5(content));
        // Computed once, so the Date that is signed and the Date header that is sent are identical
        // even if the clock crosses a second.
        String date = gmtNow();

        // The signed string is the verb, Content-MD5, Content-Type and Date, each followed by a
        // newline, then the x-oss headers, then /bucket/key. Each value must equal the header
        // actually sent, or OSS rejects the signature.
        StringBuilder stringToSign = new StringBuilder();
        stringToSign.append("PUT\n").append(contentMd5).append('\n').append(contentType).append('\n')
                .append(date).append('\n');
        // The security token is the only x-oss header, and it is signed and sent under the same
        // condition, so the string and the headers stay in step.
        if (StringUtils.isNotBlank(credentials.getSecurityToken())) {
            stringToSign.append("x-oss-security-token:").append(credentials.getSecurityToken()).append('\n');
        }
        // The signed resource uses the raw object key, while the URL built below uses the
        // percent-encoded key.
        stringToSign.append('/').append(bucket).append('/').append(objectKey);
        // HMAC-SHA1 keyed with the temporary secret.
        String signature = new HmacSHA1Signer().signString(stringToSign.toString(), credentials.getAccessKeySecret());

        String url = objectUrl(objectKey);
        HttpPut put = new HttpPut(url);
        put.setHeader("Date", date);
        put.setHeader("Content-MD5", contentMd5);
        // Sent in the form OSS <temporary key id>:<signature>, pairing the signature with the key
        // whose secret produced it.
        put.setHeader("Authorization", "OSS " + credentials.getAccessKeyId() + ":" + signature);
        if (StringUtils.isNotBlank(credentials.getSecurityToken())) {
            put.setHeader("x-oss-security-token", credentials.getSecurityToken());
        }
        // The entity's content type becomes the Content-Type header, the same value already signed
        // above.
        put.setEntity(new ByteArrayEntity(content, ContentType.create(contentType)));
        // try-with-resources closes the client and its connections after this single request, also
        // when it throws.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpResponse response = httpClient.execute(put);
            int status = response.getStatusLine().getStatusCode();
            // The body is read as UTF-8 only for logging; an absent entity becomes an empty
            // string.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // Any status outside 200-299, such as 403 for a signature mismatch, is logged with the
            // response body and raised as an IOException.
            if (status < 200 || status >= 300) {
                log.error("upload to oss failed, url:{}, status:{}, body:{}", url, status, body);
                throw new IOException("upload to oss failed, status: " + status);
            }
        }
        log.info("upload to oss success, corpId:{}, file:{}, url:{}", corpId, file.getAbsolutePath(), url);
        // The returned URL is the address the PUT went to, without signature or token.
        return url;
    }

    /**
     * ossEndpoint and bucket are not checked here; objectUrl checks them during upload.
     */
    private static void checkConfigured() {
        if (StringUtils.isAnyBlank(accessKeyId, accessKeySecret, stsEndpoint, roleArn)) {
            throw new IllegalStateException("aliyun sts is not configured");
        }
    }

    /**
     * Callers check that the endpoint is not blank first, so trim never sees null; URI.create
     * throws IllegalArgumentException on malformed text.
     */
    private static URI toUri(String endpoint) {
        String value = endpoint.trim();
        if (!value.contains("://")) {
            value = "https://" + value;
        }
        return URI.create(value);
    }

    private static String hostAndPort(URI uri) {
        return uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
    }

    /**
     * 对象地址：阿里云域名用 bucket.域名/对象名；IP 或 localhost 用 地址/bucket/对象名
     */
    private static String objectUrl(String objectKey) throws UnsupportedEncodingException {
        // Checked before the URL is built, so an unconfigured OSS fails with a clear message.
        if (StringUtils.isAnyBlank(ossEndpoint, bucket)) {
            throw new IllegalStateException("aliyun oss is not configured");
        }
        URI uri = toUri(ossEndpoint);
        StringBuilder encodedKey = new StringBuilder();
        // Each key segment is encoded separately, so the slashes between segments stay literal.
        for (String segment : objectKey.split("/")) {
            if (encodedKey.length() > 0) {
                encodedKey.append('/');
            }
            // URLEncoder turns a space into +, which a URL path reads as a literal plus, so + is
            // replaced by %20; a real plus in the name was already encoded as %2B. For example,
            // "my file.xlsx" becomes my%20file.xlsx.
            encodedKey.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        String host = uri.getHost();
        // Path style applies to localhost, to all-digit-and-dot IPv4 hosts and to bracketed IPv6
        // hosts, which contain a colon; every other host gets the bucket as a subdomain.
        boolean pathStyle = "localhost".equalsIgnoreCase(host) || host.matches("[0-9.]+") || host.contains(":");
        if (pathStyle) {
            return uri.getScheme() + "://" + hostAndPort(uri) + "/" + bucket + "/" + encodedKey;
        }
        return uri.getScheme() + "://" + bucket + "." + hostAndPort(uri) + "/" + encodedKey;
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server locale, so REPORT.XLSX and
     * report.xlsx get the same type; other names fall back to application/octet-stream.
     */
    private static String contentTypeOf(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (lower.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        }
        if (lower.endsWith(".csv")) {
            return "text/csv";
        }
        return "application/octet-stream";
    }

    /**
     * Every Java platform must provide MD5, so the declared NoSuchAlgorithmException is not
     * expected in practice.
     */
    private static byte[] md5(byte[] content) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(content);
    }

    private static String gmtNow() {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state.
        // Locale.US and the GMT zone give English day and month names in the HTTP date form that
        // the signature covers.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
