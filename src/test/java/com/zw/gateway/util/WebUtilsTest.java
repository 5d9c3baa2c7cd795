package com.zw.gateway.util;

import com.zw.common.exception.CheckedException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class WebUtilsTest {

    @Test
    void formBodyIsDecodedAndEncodedBack() {
        Map<String, String> params = WebUtils.decodeParamMap("username=admin&password=a%2Bb%26c&scope=&flag");
        assertThat(params).containsEntry("username", "admin").containsEntry("password", "a+b&c")
                .containsEntry("scope", "").containsEntry("flag", null);
        params.remove("flag");
        assertThat(WebUtils.decodeParamMap(WebUtils.toParamString(params))).isEqualTo(params);
        assertThat(WebUtils.toParamString(Map.of())).isEmpty();
    }

    @Test
    void clientIdIsReadFromBearerPayload() {
        // 令牌以 URL 安全字母表编码且不带填充，此载荷编码后含 '-'
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"client_id\":\"app\",\"name\":\"~~~\"}".getBytes(StandardCharsets.UTF_8));
        assertThat(WebUtils.getClientId(bearer("Bearer head." + payload + ".sign")).getString("client_id")).isEqualTo("app");
    }

    @Test
    void missingOrBadTokenIsRefused() {
        assertThatThrownBy(() -> WebUtils.getClientId(MockServerHttpRequest.get("/").build()))
                .isInstanceOf(CheckedException.class);
        assertThatThrownBy(() -> WebUtils.getClientId(bearer("Bearer head.%%%.sign")))
                .isInstanceOf(CheckedException.class).hasMessage("Failed to decode basic authentication token");
        assertThatThrownBy(() -> WebUtils.getClientId(bearer("Bearer head..sign")))
                .isInstanceOf(CheckedException.class).hasMessage("Invalid basic authentication token");
    }

    private static MockServerHttpRequest bearer(String authorization) {
        return MockServerHttpRequest.get("/").header("Authorization", authorization).build();
    }
}
