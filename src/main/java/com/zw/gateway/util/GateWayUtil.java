package com.zw.gateway.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zw.common.dto.ResultEntity;
import com.zw.common.exception.ZwCommonException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * @description 网关工具类
 **/
public class GateWayUtil {

    /**
     * 将异常以 JSON 格式的 ResultEntity 写回并结束请求
     */
    public static Mono<Void> handleException(ServerWebExchange exchange, ObjectMapper objectMapper, Throwable e) {
        ResultEntity<?> result;
        HttpStatus status;
        if (e instanceof ZwCommonException) {
            status = HttpStatus.BAD_REQUEST;
            result = ResultEntity.failure(((ZwCommonException) e).getCode(), e.getMessage());
        } else {
            status = HttpStatus.INTERNAL_SERVER_ERROR;
            result = ResultEntity.failure(status.value(), "未知错误");
        }
        ServerHttpResponse response = exchange.getResponse();
        response.setStatusCode(status);
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        return Mono.fromCallable(() -> objectMapper.writeValueAsBytes(result))
                .map(bytes -> response.bufferFactory().wrap(bytes))
                .flatMap(buffer -> response.writeWith(Mono.just(buffer)));
    }
}
