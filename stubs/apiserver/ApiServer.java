// A plain stand-in for the app's API server, a sign-in service that can't be had here.
// Start: java stubs/apiserver/ApiServer.java, on port 8080.
package apiserver;

import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

public class ApiServer {
    public final Map<String, Boolean> logins = new ConcurrentHashMap<>();
    public final List<String> points = new CopyOnWriteArrayList<>();
    public final HttpServer http;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://localhost:" + http.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The served picture is a blank 200 by 200 image that encodes nothing, so a sign-in here
        // is completed by requesting /scan with the code that /send_md5 prints, not by scanning
        // anything.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_BINARY), "png", png);
        http.createContext("/qrcode.png", exchange -> send(exchange, png.toByteArray()));
        http.createContext("/", exchange -> {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes());
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(nameValue[0], URLDecoder.decode(nameValue[nameValue.length - 1], "UTF-8"));
            }
            String code = params.getOrDefault("code", "");
            String answer = switch (exchange.getRequestURI().getPath()) {
                case "/qrcode" -> "{\"code\":0,\"data\":[{\"imgUrl\":\"" + base + "/qrcode.png\"}]}";
                case "/send_md5" -> {
                    logins.putIfAbsent(code, false);
                    System.out.println("To log in: curl '" + base + "/scan?code=" + code + "'");
                    yield "{\"code\":0}";
                }
                case "/check_login" -> "{\"code\":0,\"data\":" + logins.getOrDefault(code, false) + "}";
                case "/scan" -> logins.replace(code, true) == null ? "{\"code\":1}" : "{\"code\":0}";
                case "/point_track" -> {
                    points.add(params.get("point") + " " + code);
                    yield "{\"code\":0}";
                }
                default -> "{\"code\":404}";
            };
            send(exchange, answer.getBytes());
        });
        http.start();
    }

    public static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(8080);
    }
}
