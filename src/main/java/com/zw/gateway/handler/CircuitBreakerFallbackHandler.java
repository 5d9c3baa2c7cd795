/*
 * Builds the gateway's reply when a circuit-breaker route falls back. It reads the original
 * request URIs and the breaker's exception from request attributes, logs which service and path
 * failed, and answers 503 with a JSON ResultEntity. A load-balanced URI supplies the service id
 * for the log. Any other URI supplies a short name, cut from its path, for the client message.
 */
package com.zw.gateway.handler;

import com.zw.common.dto.ResultEntity;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * @desc 服务降级处理器
 **/
@Component
public class CircuitBreakerFallbackHandler implements HandlerFunction<ServerResponse>  {

    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerFallbackHandler.class);


    @NonNull
    @Override
    public Mono<ServerResponse> handle(@NonNull ServerRequest serverRequest) {
        //原始请求地址
        Optional<Object> originalUris = serverRequest.attribute(ServerWebExchangeUtils.GATEWAY_ORIGINAL_REQUEST_URL_ATTR);
        //异常信息
        Optional<Object> exception = serverRequest.attribute(ServerWebExchangeUtils.CIRCUITBREAKER_EXECUTION_EXCEPTION_ATTR);

        // Default message, kept when the URI attribute is absent or when reading it throws.
        String friendlyMessage = "服务不可用";

        try {
            if (originalUris.isPresent()) {
                String serviceFullName = "";
                String serviceShortName = "";
                String url = "";
                //获取到请求路由
                @SuppressWarnings("unchecked") Collection<URI> uris = (Collection<URI>) originalUris.get();
                for (URI uri : uris) {
                    // With several URIs, later ones overwrite earlier values, so the last lb URI
                    // and the last non-lb URI win.
                    if ("lb".equals(uri.getScheme())) {
                        serviceFullName = uri.getHost();
                    } else {
                        String path = uri.getPath();
                        int skipLength = "/api".length();
                        int index = path.indexOf("/", (skipLength + 1));
                        // Takes the segment after the four-character prefix. For "/api/user/list",
                        // skipLength is 4 and the next slash at or after index 5 is at 9, giving
                        // "user". For "/api/user" no slash follows, so index is -1 and the whole
                        // path is used.
                        serviceShortName = index > skipLength ? path.substring((skipLength + 1), index) : path;
                        url = uri.toString();
                    }
                }

                // 服务不可用原因
                String cause = exception.map(e -> ((Throwable) e).getMessage()).orElse("");

                log.error("网关请求降级，服务：[{}]，路径：[{}]，原因：{}", serviceFullName, url, cause);

                friendlyMessage = "服务不可用 [" + serviceShortName + "]";
            }
        } catch (Exception e) {
            log.error("降级详细日志打印出错", e);
        }

        ResultEntity<?> result = new ResultEntity<>(HttpStatus.SERVICE_UNAVAILABLE.value(), friendlyMessage, null);

        return ServerResponse
                .status(HttpStatus.SERVICE_UNAVAILABLE)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(result);
    }


}
