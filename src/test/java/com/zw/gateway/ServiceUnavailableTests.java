package com.zw.gateway;

import com.zw.gateway.handler.CustomExceptionHandler;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 后端服务拒绝连接时的降级与错误响应
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServiceUnavailableTests {

    @Autowired
    private WebTestClient client;

    @Autowired
    private CustomExceptionHandler customExceptionHandler;

    /**
     * 各服务实例指向本机一个无人监听的端口
     */
    @DynamicPropertySource
    static void services(DynamicPropertyRegistry registry) throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        registry.add("spring.cloud.discovery.client.simple.instances.auth[0].uri", () -> "http://localhost:" + closedPort);
        registry.add("spring.cloud.discovery.client.simple.instances.demo[0].uri", () -> "http://localhost:" + closedPort);
    }

    @Test
    void circuitBreakerFallsBack() {
        client.get().uri("/api/demo/anything").exchange().expectStatus().isEqualTo(HttpStatus.SERVICE_UNAVAILABLE)
                .expectBody().jsonPath("$.code").isEqualTo(503).jsonPath("$.message").isEqualTo("服务不可用 [demo]");
    }

    @Test
    void refusedConnectionIsServiceUnavailable() {
        client.get().uri("/api/auth/anything").exchange().expectStatus().isEqualTo(HttpStatus.SERVICE_UNAVAILABLE)
                .expectBody().jsonPath("$.message").isEqualTo("服务不可用 [auth]");
    }

    @Test
    void otherErrorIsUnknown() {
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/api/demo/anything"));
        customExceptionHandler.handle(exchange, new IllegalStateException("boom")).block();
        assertThat(exchange.getResponse().getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(exchange.getResponse().getBodyAsString().block()).contains("\"message\":\"未知错误\"");
    }
}
