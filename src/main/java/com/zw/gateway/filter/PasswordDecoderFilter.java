/*
 * Gateway filter factory that decrypts the password field before forwarding a request. It acts on
 * requests whose path contains /oauth/token and that carry a cached form body. The body is parsed
 * into a map, and the password is Base64-decoded and decrypted with AES/ECB/PKCS5Padding under the
 * configured key. The map is then serialised back into the outgoing body. Other requests, and
 * requests without a cached body, pass through unchanged.
 */
package com.zw.gateway.filter;

import com.zw.gateway.constant.Constants;
import com.zw.gateway.util.WebUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.cloud.gateway.filter.factory.rewrite.ModifyRequestBodyGatewayFilterFactory;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * @Description 网关层密码解密
 */

@Component
public class PasswordDecoderFilter extends AbstractGatewayFilterFactory<Object> {

    private static final Logger log = LoggerFactory.getLogger(PasswordDecoderFilter.class);

    private static final String ALGORITHM_STR = "AES/ECB/PKCS5Padding";

    private static final String PASSWORD = "password";

    private static final String KEY_ALGORITHM = "AES";

    /**
     * AES accepts only keys of 16, 24 or 32 bytes; any other length makes cipher init throw, which
     * decryptAES turns into an empty string.
     */
    @Value("${security.encode.key:1234567812345678}")
    private String encodeKey;

    /**
     * Returns the plaintext, or "" when Base64 decoding, key setup or decryption (for example bad
     * padding) throws. Such failures are logged only at debug level.
     */
    private static String decryptAES(String password, String encodeKey) {
        try {
            byte[] data = Base64.getDecoder().decode(password.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(ALGORITHM_STR);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encodeKey.getBytes(), KEY_ALGORITHM));
            byte[] decryptBytes = cipher.doFinal(data);

            return new String(decryptBytes);
        } catch (Exception e) {
            log.debug("密码AES解码错误", e);
        }
        return "";
    }

    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {
            URI uri = exchange.getRequest().getURI();
            // 不是登录请求，直接向下执行
            if (!StringUtils.containsIgnoreCase(uri.getPath(), Constants.OAUTH_TOKEN_URL)) {
                return chain.filter(exchange);
            }

            // Relies on the body having been cached as a String under this attribute; null means
            // there is nothing to rewrite.
            String cachedBody = exchange.getAttribute(Constants.CACHE_REQUEST_BODY_OBJECT_KEY);
            if (cachedBody == null) {
                return chain.filter(exchange);
            }

            // 获取请求密码并解密，以缓存的请求体改写请求
            ModifyRequestBodyGatewayFilterFactory.Config modifyRequestConfig = new ModifyRequestBodyGatewayFilterFactory.Config()
                    .setContentType("application/x-www-form-urlencoded")
                    .setRewriteFunction(String.class, String.class, (serverExchange, originalRequestBody) -> Mono.just(decryptPassword(cachedBody)));
            // A new ModifyRequestBodyGatewayFilterFactory is built for each login request. Its
            // rewrite function ignores the body it reads and returns the decrypted form of the
            // cached body, sent as application/x-www-form-urlencoded.
            return new ModifyRequestBodyGatewayFilterFactory().apply(modifyRequestConfig).filter(exchange, chain);
        };
    }

    /**
     * Example: "username=a&password=<base64>" becomes "username=a&password=<plaintext>". A blank
     * or absent password leaves the map unchanged. A failed decryption replaces the password with
     * "" instead of keeping the ciphertext.
     */
    private String decryptPassword(String originalRequestBody) {

        Map<String, String> queryParams = WebUtils.decodeParamMap(originalRequestBody);
        String password = queryParams.get(PASSWORD);
        if (StringUtils.isNotBlank(password)) {
            // 密码解密
            String decryptedPassword;
            // decryptAES already catches its own exceptions, so this catch only covers errors that
            // escape it.
            try {
                decryptedPassword = decryptAES(password, encodeKey);
            } catch (Exception e) {
                decryptedPassword = "";
            }
            if (StringUtils.isEmpty(decryptedPassword)) {
                log.error("密码解密失败");
            }
            queryParams.put(PASSWORD, decryptedPassword);
        }

        return WebUtils.toParamString(queryParams);
    }
}
