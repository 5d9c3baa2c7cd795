/*
 * Issues a random code on each request. It makes a UUID string, stores it in Redis under a
 * constant prefix plus the code with a 60-second expiry, and returns the code in a JSON
 * ResultEntity with status 200.
 */
package com.zw.gateway.handler;

import com.zw.common.dto.ResultEntity;
import com.zw.gateway.constant.Constants;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * @description 验证码处理器 生成uuid作为随机码 存入redis(60秒有效) 返回值为该随机码
 **/
@Component
public class ImageCodeHandler implements HandlerFunction<ServerResponse> {

    private static final Logger log = LoggerFactory.getLogger(ImageCodeHandler.class);

    private final RedisTemplate<String, String> redisTemplate;

    @Override
    @NonNull
    public Mono<ServerResponse> handle(@NonNull ServerRequest request) {
        String randomCode = UUID.randomUUID().toString();
        // Key and value are both built from the code, so the key alone identifies it. After 60
        // seconds Redis drops the entry.
        redisTemplate.opsForValue().set(Constants.DEFAULT_CODE_KEY + randomCode, randomCode, 60L, TimeUnit.SECONDS);

        return ServerResponse
                .status(HttpStatus.OK)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(new ResultEntity(randomCode));
    }

    /**
     * The String-typed RedisTemplate is supplied by constructor injection and never reassigned.
     */
    public ImageCodeHandler(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }
}
