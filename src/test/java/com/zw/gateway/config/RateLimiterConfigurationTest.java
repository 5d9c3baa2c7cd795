package com.zw.gateway.config;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;

import static com.zw.gateway.config.RateLimiterConfiguration.getIpAddr;
import static org.assertj.core.api.Assertions.assertThat;

class RateLimiterConfigurationTest {

    private static final InetSocketAddress PROXY = new InetSocketAddress("10.0.0.254", 40000);

    @Test
    void headersAreTriedInOrderSkippingInvalidValues() {
        assertThat(getIpAddr(MockServerHttpRequest.get("/").remoteAddress(PROXY)
                .header("X-Forwarded-For", "10.0.0.1,10.0.0.2").header("X-Real-IP", "10.0.0.3").build()))
                .isEqualTo("10.0.0.1");
        assertThat(getIpAddr(MockServerHttpRequest.get("/").remoteAddress(PROXY)
                .header("X-Forwarded-For", "unknown").header("X-Real-IP", "unknown").header("Proxy-Client-IP", "10.0.0.4").build()))
                .isEqualTo("10.0.0.4");
    }

    @Test
    void forwardingHeadersAreTrustedFromInternalProxiesOnly() {
        assertThat(getIpAddr(MockServerHttpRequest.get("/").remoteAddress(new InetSocketAddress("203.0.113.9", 40000))
                .header("X-Forwarded-For", "198.51.100.1").header("X-Real-IP", "198.51.100.2").build()))
                .isEqualTo("203.0.113.9");
        // 代理追加的地址在右，客户端自带的在左
        assertThat(getIpAddr(MockServerHttpRequest.get("/").remoteAddress(PROXY)
                .header("X-Forwarded-For", "198.51.100.1, 203.0.113.7, 10.0.0.2").build()))
                .isEqualTo("203.0.113.7");
    }

    @Test
    void remoteAddressIsLastResort() {
        assertThat(getIpAddr(MockServerHttpRequest.get("/").header("X-Real-IP", "unknown")
                .remoteAddress(new InetSocketAddress("127.0.0.5", 40000)).build()))
                .isEqualTo("127.0.0.5");
        assertThat(getIpAddr(MockServerHttpRequest.get("/").build())).isEqualTo("127.0.0.1");
    }
}
