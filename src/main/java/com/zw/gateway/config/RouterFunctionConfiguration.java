package com.zw.gateway.config;

import com.zw.gateway.handler.CircuitBreakerFallbackHandler;
import com.zw.gateway.handler.ImageCodeHandler;
import com.zw.gateway.handler.SwaggerResourceHandler;
import com.zw.gateway.handler.SwaggerSecurityHandler;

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

    private final SwaggerResourceHandler swaggerResourceHandler;

    private final SwaggerSecurityHandler swaggerSecurityHandler;

    public RouterFunctionConfiguration(ImageCodeHandler imageCodeHandler,
                                       CircuitBreakerFallbackHandler circuitBreakerFallbackHandler,
                                       SwaggerResourceHandler swaggerResourceHandler,
                                       SwaggerSecurityHandler swaggerSecurityHandler) {
        this.imageCodeHandler = imageCodeHandler;
        this.circuitBreakerFallbackHandler = circuitBreakerFallbackHandler;
        this.swaggerResourceHandler = swaggerResourceHandler;
        this.swaggerSecurityHandler = swaggerSecurityHandler;
    }

    @Bean
    public RouterFunction<ServerResponse> routerFunction() {
        return RouterFunctions
                .route(RequestPredicates.GET("/code"), imageCodeHandler)
                .andRoute(RequestPredicates.path("/fallback"), circuitBreakerFallbackHandler)
                .andRoute(RequestPredicates.GET("/swagger-resources"), swaggerResourceHandler)
                .andRoute(RequestPredicates.GET("/swagger-resources/configuration/security"), swaggerSecurityHandler);
    }

    /**
     * 登录路由 ReadBody 断言：读取并缓存请求体，供验证码校验与密码解密使用
     */
    @Bean
    public Predicate<String> cacheRequestBody() {
        return body -> true;
    }
}
