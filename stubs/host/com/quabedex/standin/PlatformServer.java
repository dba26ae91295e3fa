// Stand-in for the platform's HTTP API, a server that can't be had here: a small working
// replacement on 127.0.0.1 that answers the three form-encoded POSTs of
// lanmerio.http.RetrofitFactory from the partners and vehicles in platform-data.txt beside it.
package com.quabedex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lanmerio.http.HTTPConfigs;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
    public static final String DATA = "stubs/host/com/quabedex/standin/platform-data.txt";

    /** App key to partner key. */
    public final Map<String, String> partners = new ConcurrentHashMap<>();
    /** QR code to the vehicle's MAC, ble_st, ble_key and ble_pwd. */
    public final Map<String, String[]> vehicles = new LinkedHashMap<>();
    private final AtomicLong lastOrder = new AtomicLong(System.currentTimeMillis() * 1000);
    private final HttpServer server;

    public PlatformServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA))) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("partner")) {
                partners.put(fields[1], fields[2]);
            } else if (fields[0].equals("vehicle")) {
                vehicles.put(fields[1], Arrays.copyOfRange(fields, 2, 6));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points lanmerio.http.HTTPConfigs' URLs at this server. */
    public void pointAppHere() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        HTTPConfigs.PRE_RELEASE_URL = base + "/v1/";
        HTTPConfigs.GENERATE_ORDER_URL = base + "/order/index.ashx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        byte[] reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), form).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        String type = form.get("t");
        String appKey = form.get("ak");
        String partnerKey = appKey == null ? null : partners.get(appKey);
        boolean partner = partnerKey != null && partnerKey.equals(form.get("sk"));
        if (path.equals("/v1/") && "verification".equals(type)) {
            return partner ? reply(0, null, null) : reply(-2, "appKey or partnerKey is wrong", null);
        }
        if (path.equals("/v1/sdk/") && "get_vehicle".equals(type)) {
            String[] vehicle = vehicles.get(form.get("id"));
            if (!partner) {
                return reply(-2, "appKey or partnerKey is wrong", null);
            } else if (vehicle == null) {
                return reply(-1, "vehicle does not exist", null);
            }
            return reply(0, null, new JSONObject().put("mac", vehicle[0]).put("ble_st", Integer.parseInt(vehicle[1]))
                    .put("ble_key", vehicle[2]).put("ble_pwd", vehicle[3]));
        }
        if (path.equals("/order/index.ashx") && "generate_seatcode_lockorder".equals(type)) {
            if (partnerKey == null) {
                return reply(-2, "appKey is wrong", null);
            }
            return reply(0, null, String.valueOf(lastOrder.incrementAndGet()));
        }
        return reply(-100, "unknown request", null);
    }

    private static JSONObject reply(int errcode, String message, Object data) throws JSONException {
        JSONObject reply = new JSONObject().put("errcode", errcode);
        return errcode == 0 ? reply.put("data", data) : reply.put("message", message);
    }
}
