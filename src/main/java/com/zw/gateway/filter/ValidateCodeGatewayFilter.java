/*
 * Gateway filter factory that checks a one-time captcha on token requests. A request is checked
 * only if its path contains /oauth/token, its grant_type query parameter is not refresh_token, and
 * a cached form body exists. The client id comes from the body or, failing that, from a Bearer
 * Authorization header. Only the "user" client, or a request whose client cannot be determined,
 * must supply a randomCode whose Redis key exists. The key is deleted on success so each code
 * works once, and any failure is rendered by GateWayUtil.handleException.
 */
package com.zw.gateway.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.zw.common.exception.ZwCommonException;
import com.zw.gateway.constant.Constants;
import com.zw.gateway.util.GateWayUtil;
import com.zw.gateway.util.WebUtils;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * @Description 验证码
 */
@Component
public class ValidateCodeGatewayFilter extends AbstractGatewayFilterFactory<Object> {

    private static final Logger log = LoggerFactory.getLogger(ValidateCodeGatewayFilter.class);

    private static final Set<String> CHECK_CODE_CLIENTS = ImmutableSet.of("user");

    private final ObjectMapper objectMapper;

    private final ReactiveRedisTemplate<String, String> redisTemplate;

    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {
            ServerHttpRequest request = exchange.getRequest();

            //不是登录请求，直接放行
            if (!StringUtils.containsIgnoreCase(request.getURI().getPath(), Constants.OAUTH_TOKEN_URL)) {
                return chain.filter(exchange);
            }

            // 刷新token，直接放行
            String grantType = request.getQueryParams().getFirst(Constants.GRANT_TYPE);
            if (Objects.equals(Constants.REFRESH_TOKEN, grantType)) {
                return chain.filter(exchange);
            }

            String cachedBody = exchange.getAttribute(Constants.CACHE_REQUEST_BODY_OBJECT_KEY);
            if (cachedBody == null) {
                return chain.filter(exchange);
            }
            HashMap<String, String> body = WebUtils.decodeParamMap(cachedBody);

            // 请求体中无客户端时取请求头中的客户端
            String clientId = body.get(Constants.CLIENT_ID);
            // The header is consulted only when the body has no client_id and the Authorization
            // value starts with "Bearer"; the id is then read from what WebUtils.getClientId
            // returns.
            if (clientId == null && StringUtils.startsWith(request.getHeaders().getFirst(HttpHeaders.AUTHORIZATION), Constants.AUTHORIZATION_PREFIX)) {
                clientId = WebUtils.getClientId(request).getString(Constants.CLIENT_ID);
            }
            // 客户端配置是否需要校验，无法确定客户端时同样校验
            if (clientId != null && !CHECK_CODE_CLIENTS.contains(clientId)) {
                return chain.filter(exchange);
            }

            // chain.filter runs only after the key deletion emits. Errors from checkCode,
            // including the captcha exceptions, are logged and turned into an error response.
            return checkCode(body)
                    .flatMap(res -> chain.filter(exchange))
                    .doOnError(e -> log.error("验证码校验失败", e))
                    .onErrorResume(e -> GateWayUtil.handleException(exchange, objectMapper, e));
        };
    }

    /**
     * Looks up DEFAULT_CODE_KEY plus the randomCode field, so randomCode=abc checks
     * "DEFAULT_CODE_KEY_abc". A blank code fails with CAPTCHA_NOT_NULL. A missing key fails with
     * CAPTCHA_IS_ILLEGAL, thrown inside map, which Reactor turns into an error signal. On success
     * the key is deleted and the delete count is emitted.
     */
    private Mono<Object> checkCode(HashMap<String, String> body) {
        String randomCode = body.get(Constants.RANDOM_CODE);
        if (StringUtils.isBlank(randomCode)) {
            return Mono.error(ZwCommonException.CAPTCHA_NOT_NULL.build());
        }
        String key = Constants.DEFAULT_CODE_KEY + randomCode;
        return redisTemplate.hasKey(key)
                .map(keyExist -> {
                    if (keyExist != null && keyExist) {
                        return true;
                    }
                    throw ZwCommonException.CAPTCHA_IS_ILLEGAL.build();
                })
                .flatMap(res -> redisTemplate.delete(key));
    }

    public ValidateCodeGatewayFilter(ObjectMapper objectMapper, ReactiveRedisTemplate<String, String> redisTemplate) {
        this.objectMapper = objectMapper;
        this.redisTemplate = redisTemplate;

    }
}
