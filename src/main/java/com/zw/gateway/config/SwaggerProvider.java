package com.zw.gateway.config;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.cloud.gateway.config.GatewayProperties;
import org.springframework.stereotype.Component;

import springfox.documentation.swagger.web.SwaggerResource;
import springfox.documentation.swagger.web.SwaggerResourcesProvider;

/**
 * 聚合网关路由后各服务的 swagger 文档资源
 */
@Component
public class SwaggerProvider implements SwaggerResourcesProvider {

    /**
     * 路由路径 /api/{service}/** 中的服务名
     */
    private static final Pattern SERVICE_PATH = Pattern.compile("^/api/([^/]+)/");

    private static final String API_DOCS_URI = "/v2/api-docs";

    private static final String SWAGGER_VERSION = "2.0";

    private final GatewayProperties gatewayProperties;

    public SwaggerProvider(GatewayProperties gatewayProperties) {
        this.gatewayProperties = gatewayProperties;
    }

    @Override
    public List<SwaggerResource> get() {
        return gatewayProperties.getRoutes().stream()
                .flatMap(route -> route.getPredicates().stream())
                .filter(predicate -> "Path".equalsIgnoreCase(predicate.getName()))
                .flatMap(predicate -> predicate.getArgs().values().stream())
                .map(SERVICE_PATH::matcher)
                .filter(Matcher::find)
                .map(matcher -> matcher.group(1))
                .distinct()
                .map(this::swaggerResource)
                .collect(Collectors.toList());
    }

    private SwaggerResource swaggerResource(String service) {
        SwaggerResource swaggerResource = new SwaggerResource();
        swaggerResource.setName(service);
        swaggerResource.setLocation("/api/" + service + API_DOCS_URI);
        swaggerResource.setSwaggerVersion(SWAGGER_VERSION);
        return swaggerResource;
    }
}
