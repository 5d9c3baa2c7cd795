/*
 * Shared string constants for the gateway filters. They cover the Redis key prefix and form field
 * for captcha codes, the OAuth token path and the form fields used to recognise login and refresh
 * requests, UTF-8 names, and the exchange attribute under which the request body is cached.
 */
package com.zw.gateway.constant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * @Description 常量类
 */
public class Constants {

    /**
     * 验证码 redis key
     */
    public static final String DEFAULT_CODE_KEY = "DEFAULT_CODE_KEY_";

    /**
     * 验证码 缓存中的key
     */
    public static final String RANDOM_CODE = "randomCode";

    /**
     * 编码
     */
    public static final String ENCODE_UTF8 = StandardCharsets.UTF_8.name();

    public static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;

    public static final String FROM = "from";

    /**
     * oauth token url
     */
    public static final String OAUTH_TOKEN_URL = "/oauth/token";

    /**
     * BEARER_AUTHENTICATION
     */
    public static final String AUTHORIZATION_PREFIX = "Bearer";

    /**
     * oauth 客户端信息
     */
    public static final String CLIENT_ID = "client_id";

    /**
     * Compared with the grant_type query parameter; when the two are equal, the captcha check is
     * skipped.
     */
    public static final String REFRESH_TOKEN = "refresh_token";

    public static final String GRANT_TYPE = "grant_type";

    /**
     * 缓存请求体
     */
    public static final String CACHE_REQUEST_BODY_OBJECT_KEY = "cachedRequestBodyObject";
}
