/*
 * Global filter that measures the time from entering the filter until the rest of the chain
 * completes, and logs it per request. Requests at or over the slow threshold (1000 ms unless
 * configured) are logged at error level together with the cached request body, with password and
 * client_secret values masked. Faster requests, and paths containing "overload/", are logged at
 * info level without the body.
 */
package com.zw.gateway.filter;

import com.alibaba.fastjson.JSON;
import com.zw.gateway.constant.Constants;

import java.net.URI;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class GlobalRtRecorder implements GlobalFilter, Ordered {

    private static final Logger log = LoggerFactory.getLogger(GlobalRtRecorder.class);

    /**
     * Matches a password or client_secret pair at the start of a form body or after an "&", up to
     * the next "&". The replacement keeps the separator and the name, so "a=1&password=x&b=2"
     * becomes "a=1&password=******&b=2".
     */
    private static final Pattern CREDENTIAL_PATTERN = Pattern.compile("(^|&)(password|client_secret)=[^&]*");

    @Value("${gateway.rt-recorder.slow:1000}")
    private long slowThreshold;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // 记录调用耗时
        final long begin = System.currentTimeMillis();
        // then() runs the timing callback only after the downstream chain completes; if the chain
        // signals an error, the callback does not run.
        return chain.filter(exchange).then(
                Mono.fromRunnable(
                        () -> {
                            long duration = System.currentTimeMillis() - begin;
                            URI uri = exchange.getRequest().getURI();
                            String url = uri.toString();
                            String slowApiMark = "overload/";
                            if (duration >= slowThreshold && null != uri.getRawPath() && !uri.getPath().contains(slowApiMark)) {
                                // Only String bodies go through the mask; any other object is
                                // serialised to JSON as it is.
                                Object body = exchange.getAttribute(Constants.CACHE_REQUEST_BODY_OBJECT_KEY);
                                // 隐去密码等凭据
                                if (body instanceof String) {
                                    body = CREDENTIAL_PATTERN.matcher((String) body).replaceAll("$1$2=******");
                                }
                                log.error("接口耗时：{}ms，路径：[{}]，参数：{}", duration, url, JSON.toJSONString(body));
                            } else {
                                log.info("接口耗时：{}ms，路径：[{}]", duration, url);
                            }
                        })
        );
    }

    @Override
    public int getOrder() {
        // Places this filter late in the global chain, just ahead of filters at LOWEST_PRECEDENCE.
        return Ordered.LOWEST_PRECEDENCE - 1;
    }
}
