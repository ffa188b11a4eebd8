/** Stand-in for the maker's HTTP utility (com.kuaike.common) on Apache HttpClient 4, written from how this code uses it. */
package com.kuaike.common.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP 请求工具，返回响应体文本
 */
public final class HttpClientUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpClientUtils.class);

    private static final int TIMEOUT_MILLIS = 30_000;

    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MILLIS)
                    .setConnectionRequestTimeout(TIMEOUT_MILLIS)
                    .setSocketTimeout(TIMEOUT_MILLIS)
                    .build())
            .setMaxConnTotal(100)
            .setMaxConnPerRoute(20)
            .build();

    private HttpClientUtils() {
    }

    /**
     * GET 请求，参数拼到查询串
     */
    public static String doGet(String url, Map<String, String> params) throws IOException {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach(builder::addParameter);
            }
            return execute(new HttpGet(builder.build()), StandardCharsets.UTF_8);
        } catch (URISyntaxException e) {
            throw new IOException("invalid url: " + url, e);
        }
    }

    /**
     * POST 请求，参数以 JSON 作为请求体
     */
    public static String doJsonPost(String url, Map<String, Object> params, String charset) throws IOException {
        Charset cs = toCharset(charset);
        HttpPost post = new HttpPost(url);
        String body = JacksonUtil.obj2Str(params);
        post.setEntity(new StringEntity(body == null ? "null" : body, ContentType.APPLICATION_JSON.withCharset(cs)));
        return execute(post, cs);
    }

    /**
     * POST 表单请求，可带请求头
     */
    public static String doPost(String url, Map<String, String> params, Map<String, String> headers, String charset)
            throws IOException {
        Charset cs = toCharset(charset);
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            params.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v)));
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, cs));
        return execute(post, cs);
    }

    private static String execute(HttpRequestBase request, Charset charset) throws IOException {
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? null : EntityUtils.toString(entity, charset);
            if (status < 200 || status >= 300) {
                log.warn("http {} {} status={} body={}", request.getMethod(), request.getURI(), status, body);
            }
            return body;
        }
    }

    private static Charset toCharset(String charset) {
        return charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset);
    }
}
