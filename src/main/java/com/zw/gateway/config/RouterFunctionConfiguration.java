package com.zw.gateway.config;

import com.zw.gateway.handler.CircuitBreakerFallbackHandler;
import com.zw.gateway.handler.ImageCodeHandler;

import java.util.function.Predicate;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * 网关自身处理的请求路由
 */
@Configuration
public class RouterFunctionConfiguration {

    private final ImageCodeHandler imageCodeHandler;

    private final CircuitBreakerFallbackHandler circuitBreakerFallbackHandler;

    public RouterFunctionConfiguration(ImageCodeHandler imageCodeHandler,
                                       CircuitBreakerFallbackHandler circuitBreakerFallbackHandler) {
        this.imageCodeHandler = imageCodeHandler;
        this.circuitBreakerFallbackHandler = circuitBreakerFallbackHandler;
    }

    @Bean
    public RouterFunction<ServerResponse> routerFunction() {
        return RouterFunctions
                .route(RequestPredicates.GET("/code"), imageCodeHandler)
                .andRoute(RequestPredicates.path("/fallback"), circuitBreakerFallbackHandler);
    }

    /**
     * 登录路由 ReadBody 断言：读取并缓存请求体，供验证码校验与密码解密使用
     */
    @Bean
    public Predicate<String> cacheRequestBody() {
        return body -> true;
    }
}
