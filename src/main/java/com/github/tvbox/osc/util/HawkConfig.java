/*
 * Holds the API server's base address and the endpoint paths appended to it.
 */
package com.github.tvbox.osc.util;

public class HawkConfig {
    /**
     * Not final: the test constructor replaces it with the local server's address.
     */
    public static String API_HOST = "http://localhost:8080";

    public static final String URL_QR_CODE = "/qrcode";
    public static final String URL_SEND_MD5 = "/send_md5";
    public static final String URL_CHECK_LOGIN = "/check_login";
    public static final String URL_POINT_TRACK = "/point_track";
}
