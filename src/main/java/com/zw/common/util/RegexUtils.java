package com.zw.common.util;

import com.google.common.net.InetAddresses;

/**
 * @description 格式校验工具类
 **/
public class RegexUtils {

    /**
     * 是否为合法的 IPv4 或 IPv6 地址
     */
    public static boolean checkIpAddress(String ipAddress) {
        return ipAddress != null && InetAddresses.isInetAddress(ipAddress);
    }
}
