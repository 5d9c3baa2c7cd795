/*
 * Turns any exception that reaches the WebFlux error layer into a JSON ResultEntity failure with a
 * chosen HTTP status. The constructor hands the codec writers to the base class, and the routing
 * function sends every request to renderErrorResponse. That method maps the error by checking, in
 * order, for a ResponseStatusException, a missing or unreachable service, a timeout, and anything
 * else. serviceUnavailable walks the cause chain, and extractPath builds the short service name
 * shown in the message.
 */
package com.zw.gateway.handler;

import com.zw.common.dto.ResultEntity;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.autoconfigure.web.reactive.error.AbstractErrorWebExceptionHandler;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.cloud.gateway.support.ServiceUnavailableException;
import org.springframework.cloud.gateway.support.TimeoutException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

/**
 * @desc 错误异常处理
 **/
@Component
@Order(-2)
public class CustomExceptionHandler extends AbstractErrorWebExceptionHandler {

    public CustomExceptionHandler(ErrorAttributes errorAttributes, ResourceProperties resourceProperties,
                                  ApplicationContext applicationContext, ServerCodecConfigurer configurer) {
        super(errorAttributes, resourceProperties, applicationContext);
        this.setMessageWriters(configurer.getWriters());
    }

    /**
     * 所有请求均路由到错误响应渲染
     */
    @Override
    protected RouterFunction<ServerResponse> getRoutingFunction(ErrorAttributes errorAttributes) {
        return RouterFunctions.route(RequestPredicates.all(), this::renderErrorResponse);
    }

    @NonNull
    private Mono<ServerResponse> renderErrorResponse(@NonNull ServerRequest request) {
        Throwable error = getError(request);
        HttpStatus code;
        String msg;

        // Checks run in this order and the first match wins, so an error that is also a
        // ResponseStatusException keeps its own status and message.
        if (error instanceof ResponseStatusException) {
            code = ((ResponseStatusException) error).getStatus();
            msg = error.getMessage();
        } else if (serviceUnavailable(error)) {
            code = HttpStatus.SERVICE_UNAVAILABLE;
            // Built from the request path: "/api/order/1" gives the name "order", and a path with
            // no slash after the prefix is shown whole.
            msg = "服务不可用 [" + extractPath(request.path()) + "]";
        } else if (error instanceof TimeoutException) {
            code = HttpStatus.REQUEST_TIMEOUT;
            msg = "请求超时";
        } else {
            // Any other error becomes 500 with a generic message, so its details do not reach the
            // client.
            code = HttpStatus.INTERNAL_SERVER_ERROR;
            msg = "未知错误";
        }

        return ServerResponse
                .status(code)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(ResultEntity.failure(code.value(), msg));
    }

    /**
     * 服务不可用判断，规则如下：
     * 1.未找到服务
     * 2.连接异常
     */
    private static boolean serviceUnavailable(Throwable error) {

        // These two gateway exceptions count directly, without looking at causes.
        if (error instanceof NotFoundException || error instanceof ServiceUnavailableException) {

            return true;
        }

        // Holds each cause already visited, so a cyclic cause chain ends the loop instead of
        // repeating. A null error skips the loop and returns false.
        List<Throwable> list = new ArrayList<>();

        Throwable err = error;

        while (null != err && !list.contains(err)) {
            // Matches a ConnectException at any depth, such as one wrapped by a client request
            // exception.
            if (err instanceof ConnectException) {
                return true;
            } else {
                list.add(err);
                err = err.getCause();
            }
        }

        return false;
    }

    /**
     * Same slicing as the fallback handler: "/api/user/list" yields "user", while "/api/user" is
     * returned unchanged.
     */
    private static String extractPath(String path) {
        int skipLength = "/api".length();
        int index = path.indexOf("/", (skipLength + 1));
        return index > skipLength ? path.substring((skipLength + 1), index) : path;
    }

}
