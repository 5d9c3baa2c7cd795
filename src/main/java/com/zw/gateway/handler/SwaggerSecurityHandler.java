/*
 * Returns the Swagger security configuration as JSON. It uses the container's bean when one
 * exists; otherwise it builds a default on each request.
 */
package com.zw.gateway.handler;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import springfox.documentation.swagger.web.SecurityConfiguration;
import springfox.documentation.swagger.web.SecurityConfigurationBuilder;

/**
 * @desc Swagger安全认证配置
 **/

@Component
public class SwaggerSecurityHandler implements HandlerFunction<ServerResponse> {

    private SecurityConfiguration securityConfiguration;

    /**
     * Optional injection: with no SecurityConfiguration bean this setter is not called and the
     * field stays null, which handle covers.
     */
    @Autowired(required = false)
    public void setSecurityConfiguration(SecurityConfiguration securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
    }

    @NonNull
    @Override
    public Mono<ServerResponse> handle(@NonNull ServerRequest request) {
        // Optional.ofNullable swaps a null field for the builder's default object, so the reply is
        // 200 with a non-null body.
        return ServerResponse
                .status(HttpStatus.OK)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Optional
                        .ofNullable(securityConfiguration)
                        .orElse(SecurityConfigurationBuilder.builder().build()));
    }


}
