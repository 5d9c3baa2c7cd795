/*
 * Serves the Swagger resource list as JSON. It asks the injected SwaggerResourcesProvider on every
 * request, so each reply reflects what the provider returns at that moment.
 */
package com.zw.gateway.handler;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import springfox.documentation.swagger.web.SwaggerResourcesProvider;

/**
 * @desc swagger资源
 **/

@Component
public class SwaggerResourceHandler implements HandlerFunction<ServerResponse> {

    private final SwaggerResourcesProvider swaggerResources;


    @NonNull
    @Override
    public Mono<ServerResponse> handle(@NonNull ServerRequest request) {
        // Status is always 200, and the provider's result is written as the body as it is.
        return ServerResponse
                .status(HttpStatus.OK)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(swaggerResources.get());
    }

    /**
     * The provider arrives by constructor injection into a final field.
     */
    public SwaggerResourceHandler(SwaggerResourcesProvider swaggerResources) {
        this.swaggerResources = swaggerResources;
    }
}
