/*
 * Static helpers for the gateway's request handling. They read a JSON client payload from the
 * Authorization header, parse a query string into a single-value map, and rebuild an encoded query
 * string from a map. decodeParamMap relies on decodeParams, which splits the query with
 * QUERY_PATTERN and URL-decodes each part. toParamString relies on encodeURLStr for each key and
 * value. Header problems in getClientId surface as CheckedException.
 */
package com.zw.gateway.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.exception.CheckedException;
import com.zw.gateway.constant.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * @description 服务包含的web工具类
 **/
public class WebUtils {
    private static final Logger log = LoggerFactory.getLogger(WebUtils.class);

    private static final String STRING_EMPTY = "";
    /**
     * Group 1 is the name (no & or =), group 2 an optional '=', and group 3 the value up to the
     * next '&', which may itself contain '='. For example, "x=a=b" gives name x and value "a=b".
     */
    private static final Pattern QUERY_PATTERN = Pattern.compile("([^&=]+)(=?)([^&]+)?");


    /**
     * Base64解码
     */
    @SneakyThrows
    public static JSONObject getClientId(ServerHttpRequest request) {
        // @SneakyThrows lets any checked exception raised in this method propagate without a
        // throws clause.
        String header = request.getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.startsWith(Constants.AUTHORIZATION_PREFIX)) {
            throw new CheckedException("请求头中client信息为空");
        }
        // Equal first and last positions mean zero or one dot, so the header needs at least two
        // dots to have a middle part.
        if (header.indexOf(".") == header.lastIndexOf(".")) {
            throw new CheckedException("Invalid basic authentication token");
        }
        // Takes everything between the first and last dot: "...a.b.c" gives "b", and with more
        // dots the inner ones stay in the payload.
        String payload = header.substring(header.indexOf(".") + 1, header.lastIndexOf("."));
        byte[] decoded;
        try {
            // Uses the URL-safe Base64 alphabet. Malformed input throws IllegalArgumentException,
            // which is rethrown as CheckedException.
            decoded = Base64.getUrlDecoder().decode(payload.getBytes(Constants.CHARSET_UTF8));
        } catch (IllegalArgumentException e) {
            throw new CheckedException("Failed to decode basic authentication token");
        }
        String token = new String(decoded, Constants.CHARSET_UTF8);
        // Blank decoded text is rejected. Otherwise fastjson parses it, and its own parse errors
        // pass through uncaught.
        if (!StringUtils.isBlank(token)) {
            return JSON.parseObject(token);
        } else {
            throw new CheckedException("Invalid basic authentication token");
        }
    }

    /**
     * Keeps only the first value per name: "a=1&a=2&b&c=" gives a="1", b=null and c="".
     */
    public static HashMap<String, String> decodeParamMap(String query) {

        MultiValueMap<String, String> paramsMap = decodeParams(query);
        HashMap<String, String> result = new HashMap<>(paramsMap.size());
        for (Map.Entry<String, List<String>> entry : paramsMap.entrySet()) {
            List<String> valueList = entry.getValue();
            result.put(entry.getKey(), CollectionUtils.isEmpty(valueList) ? null : valueList.get(0));
        }
        return result;
    }


    private static MultiValueMap<String, String> decodeParams(String query) {

        MultiValueMap<String, String> result = new LinkedMultiValueMap<>();
        // A null query yields an empty map.
        if (query != null) {
            Matcher matcher = QUERY_PATTERN.matcher(query);
            while (matcher.find()) {
                String name = decodeQueryParam(matcher.group(1));
                String eq = matcher.group(2);
                String value = matcher.group(3);
                if (value != null) {
                    value = decodeQueryParam(value);
                } else {
                    // A name followed by '=' but no value maps to an empty string; a bare name
                    // maps to null.
                    value = StringUtils.isNotEmpty(eq) ? STRING_EMPTY : null;
                }
                result.add(name, value);
            }
        }
        return result;
    }


    private static String decodeQueryParam(String value) {
        try {
            // URLDecoder also turns '+' into a space and decodes %XX sequences.
            return URLDecoder.decode(value, Constants.ENCODE_UTF8);
        } catch (UnsupportedEncodingException ex) {
            log.warn("Could not decode query value [" + value + "] as 'UTF-8'. Falling back on default encoding: " +
                    ex.getMessage());
            return URLDecoder.decode(value);
        }
    }
    public static String toParamString(Map<String, String> paramMap) {

        // A null or empty map gives an empty string.
        if (CollectionUtils.isEmpty(paramMap)) {
            return STRING_EMPTY;
        }

        StringBuilder builder = new StringBuilder();

        // Each pair gets a trailing '&' that the substring below removes. Order follows the map's
        // iteration, and {"q": "a b"} becomes "q=a+b".
        paramMap.forEach((k, v) -> builder.append(encodeURLStr(k)).append("=").append(encodeURLStr(v)).append("&"));

        return builder.substring(0, builder.length() - 1);
    }
    private static String encodeURLStr(String value) {

        // Null or empty keys and values encode as an empty string, so a null value yields "k=".
        if (StringUtils.isEmpty(value)) {
            return STRING_EMPTY;
        }
        try {
            return URLEncoder.encode(value, Constants.ENCODE_UTF8);
        } catch (UnsupportedEncodingException e) {
            log.error("编码格式: UTF-8 不支持");
        }

        // Reached only when the encode call throws, after the error is logged.
        return STRING_EMPTY;
    }


}
