/*
 * Global filter, run first, that rejects repeated submissions carrying the same Resubmit-Token
 * header within two seconds. The first request with a token atomically creates a Redis key with a
 * two-second expiry and proceeds. Any request with the same token while that key exists gets a
 * RESUBMIT_ERROR response from GateWayUtil.handleException and never reaches the route. Requests
 * without the header are not checked.
 */
package com.zw.gateway.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zw.common.exception.ZwCommonException;
import com.zw.gateway.util.GateWayUtil;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * @Description: 防重提交
 */
@Component
public class ResubmitGlobalFilter implements Ordered, GlobalFilter {

    private static final Logger log = LoggerFactory.getLogger(ResubmitGlobalFilter.class);

    private final RedisTemplate<String, String> redisTemplate;

    private final ObjectMapper objectMapper;

    private static final String RESUBMIT_TOKEN = "Resubmit-Token";

    private static final String REDIS_RESUBMIT_PREFIX = "resubmit:";


    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();

        // 防重token有 且 redis中存在，则拦截
        List<String> resubmitTokenList = request.getHeaders().get(RESUBMIT_TOKEN);
        if (CollectionUtils.isEmpty(resubmitTokenList)) {
            return chain.filter(exchange);
        }
        // Only the first value of the header is used.
        String resubmitToken = resubmitTokenList.get(0);
        String redisResubmitKey = REDIS_RESUBMIT_PREFIX + resubmitToken;
        // 原子地设置重复提交token为2秒内有效，已存在则拦截
        Boolean isAbsent = redisTemplate.opsForValue().setIfAbsent(redisResubmitKey, "", 2, TimeUnit.SECONDS);
        // A null reply from Redis is treated like a newly set key, so the request passes.
        if (Objects.nonNull(isAbsent) && !isAbsent) {
            return GateWayUtil.handleException(exchange, objectMapper,ZwCommonException.RESUBMIT_ERROR.build());
        }
        return chain.filter(exchange);
    }


    @Override
    public int getOrder() {
        // HIGHEST_PRECEDENCE puts this filter ahead of the other global filters, so duplicates are
        // stopped before any further work is done.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    public ResubmitGlobalFilter(RedisTemplate<String, String> redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }
}
