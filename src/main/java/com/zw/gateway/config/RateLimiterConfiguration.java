/*
 * Builds the rate-limit key for the gateway by mapping each request to its client IP joined with
 * the host of the route it matched, so requests are counted per client and per target service.
 * getIpAddr reads forwarding headers only when the connecting peer is a loopback, site-local or
 * link-local address. It walks X-Forwarded-For from the right to skip internal proxies, then falls
 * back through other proxy headers, the peer address and finally 127.0.0.1.
 */
package com.zw.gateway.config;

import com.google.common.net.InetAddresses;
import com.zw.common.util.RegexUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.ratelimit.KeyResolver;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

import reactor.core.publisher.Mono;

/**
 * 限流配置信息
 */
@Configuration
public class RateLimiterConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RateLimiterConfiguration.class);

    /**
     * 基于请求IP和路由目标服务进行加总限流策略
     */
    @Bean(name = "ipAndServiceKeyResolver")
    public KeyResolver ipAndServiceKeyResolver() {
        // When the exchange carries no route attribute, the host part is empty and the key becomes
        // "ip:", so all such traffic from one IP shares one bucket.
        return exchange -> {
            ServerHttpRequest request = exchange.getRequest();
            String ip = getIpAddr(request);
            Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
            log.debug("触发限流策略，来源IP: [{}]，接口：[{}]", ip, request.getURI().getPath());
            String host = Optional.ofNullable(route)
                    .map(r -> r.getUri().getHost())
                    .orElse("");
            return Mono.just(ip + ":" + host);
        };
    }

    /**
     * <p>
     * 获取Ip地址
     * <p>
     * 通过 Squid等 代理软件解析获取get参数头部:X-Forwarded-For，
     * 该值为用户真实ip地址
     * <p>
     * 有些网站为了获取客户端代理ip使用了多级反向代理，
     * 这样X-Forwarded-For返回的是一个ip串，
     * 而不是一条，其格式大概为：
     * X-Forwarded-For: client1, proxy1, proxy2, proxy3
     * 其中的值通过“,”号分隔，
     * 第一部分是用户声称的ip，后面是经过的代理服务器依次追加的ip，
     * 故自右向左跳过本机及内网的代理，取第一个外网ip，均为内网ip时取第一部分。
     * <p>
     * 以上头部客户端均可伪造，仅当连接的远端地址为本机或内网的代理时才采信。
     * <p>
     * Nginx 可以使用 ngx_http_realip_module 模块，该模块在设置 set_real_ip_from 后，
     * 直接取 x-real-ip，且该 header ip 一定是可靠的，详细文档见 http://nginx.org/en/docs/http/ngx_http_realip_module.html
     * <p>
     * 各头部均不可用时取连接的远端地址，仍不可用则返回 127.0.0.1
     *
     * @param request ServerHttpRequest
     * @return 客户端IP
     */
    public static String getIpAddr(ServerHttpRequest request) {
        HttpHeaders headers = request.getHeaders();
        // Only the first value of a repeated header is kept in this map.
        Map<String, String> headerMap = headers.toSingleValueMap();
        InetSocketAddress peer = request.getRemoteAddress();
        // Headers from an unknown or non-internal peer are discarded by swapping in an empty map,
        // so every header lookup below yields null and resolution falls through to the peer
        // address.
        if (peer == null || !isInternal(peer.getAddress())) {
            headerMap = Collections.emptyMap();
        }
        String ipAddress = getForwardedIp(headerMap.get("X-Forwarded-For"));
        //如果上面判断不可靠，以如下Header值为准，尽量使用真实IP地址，而不要使用代理IP。
        if (StringUtils.isEmpty(ipAddress) || !RegexUtils.checkIpAddress(ipAddress)) {
            //Nginx 代理请求获取真实请求 IP 地址
            ipAddress = getFirstIp(headerMap.get("X-Real-IP"));
        }
        // Each fallback runs only when the previous result is empty or fails
        // RegexUtils.checkIpAddress. A header with several comma-separated values contributes only
        // its first entry, through getFirstIp.
        if (StringUtils.isEmpty(ipAddress) || !RegexUtils.checkIpAddress(ipAddress)) {
            //proxy_client获取IP
            ipAddress = getFirstIp(headerMap.get("Proxy-Client-IP"));
        }
        if (StringUtils.isEmpty(ipAddress) || !RegexUtils.checkIpAddress(ipAddress)) {
            ipAddress = getFirstIp(headerMap.get("WL-Proxy-Client-IP"));
        }
        if (StringUtils.isEmpty(ipAddress) || !RegexUtils.checkIpAddress(ipAddress)) {
            // The peer address is the last source tried before the loopback default.
            InetSocketAddress remoteAddress = request.getRemoteAddress();
            if (remoteAddress != null) {
                ipAddress = remoteAddress.getAddress().getHostAddress();
            }
            if (StringUtils.isEmpty(ipAddress) || !RegexUtils.checkIpAddress(ipAddress)) {
                ipAddress = "127.0.0.1";
            }
        }
        return ipAddress;
    }

    /**
     * Returns the text before the first comma, untrimmed, or null for a blank header; "a, b" gives
     * "a".
     */
    private static String getFirstIp(String ipAddress) {
        if (StringUtils.isBlank(ipAddress)) {
            return null;
        }
        return ipAddress.split(",")[0];
    }

    private static String getForwardedIp(String ipAddress) {
        if (StringUtils.isBlank(ipAddress)) {
            return null;
        }
        String[] ips = ipAddress.split(",");
        for (int i = ips.length - 1; i > 0; i--) {
            String ip = ips[i].trim();
            if (!RegexUtils.checkIpAddress(ip) || !isInternal(InetAddresses.forString(ip))) {
                return ip;
            }
        }
        return ips[0];
    }

    private static boolean isInternal(InetAddress address) {
        // Internal here means loopback (127/8, ::1), site-local (10/8, 172.16/12, 192.168/16) or
        // link-local (169.254/16).
        return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
    }

}
