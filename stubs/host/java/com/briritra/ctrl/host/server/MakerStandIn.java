/*
 * Stand-in for the spinner maker's servers, not app code. devices.vendor.example: POST /color
 * {"serial_number"} answers the colour registered for that serial (404 for a serial it does not
 * know). api.vendor.example: POST /stats/save keeps each stat of {"stats":[...]}, in order.
 * notification.vendor.example: GET /firmware lists the released versions, /firmware/latest the
 * last one, and each version's file is served from its location on this host.
 */
package com.briritra.ctrl.host.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MakerStandIn implements HttpHandler {

    public static final String DEVICES = "devices.vendor.example";
    public static final String API = "api.vendor.example";
    public static final String NOTIFICATION = "notification.vendor.example";

    private static final String FILES = "/firmware/files/";

    /**
     * Colour by serial number, as "Black/Blue" etc.: the devices it knows.
     */
    public final Map<String, String> colors = new ConcurrentHashMap<>();

    /**
     * The stats received, in order.
     */
    public final List<JsonObject> stats = new CopyOnWriteArrayList<>();

    private final List<Map<String, String>> versions = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * Releases a firmware version with its file; the last one released is the latest.
     */
    public void release(String version, String patchNotes, byte[] file) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        files.put(version, file);
        final Map<String, String> entry = new LinkedHashMap<>();
        entry.put("versionNumber", version);
        entry.put("location", "https://" + NOTIFICATION + FILES + version);
        entry.put("patchNotes", patchNotes);
        entry.put("versionDate", dateFormat.format(new Date()));
        versions.add(entry);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        final String call = exchange.getRequestHeaders().getFirst(HttpsRedirect.HOST_HEADER) + " "
                + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        final byte[] file = call.startsWith(NOTIFICATION + " GET " + FILES) ? files.get(call.substring(call.lastIndexOf('/') + 1)) : null;
        if (call.equals(DEVICES + " POST /color")) {
            final JsonObject request = StandInServer.GSON.fromJson(StandInServer.body(exchange), JsonObject.class);
            final JsonElement serial = request == null ? null : request.get("serial_number");
            final String color = serial == null ? null : colors.get(serial.getAsString());
            StandInServer.reply(exchange, color == null ? 404 : 200, color == null ? null : Collections.singletonMap("color", color));
        } else if (call.equals(API + " POST /stats/save")) {
            final JsonObject request = StandInServer.GSON.fromJson(StandInServer.body(exchange), JsonObject.class);
            if (request == null || !request.has("stats")) {
                StandInServer.reply(exchange, 400, null);
                return;
            }
            for (JsonElement stat : request.getAsJsonArray("stats")) {
                stats.add(stat.getAsJsonObject());
            }
            StandInServer.reply(exchange, 201, null);
        } else if (call.equals(NOTIFICATION + " GET /firmware")) {
            StandInServer.reply(exchange, 200, versions);
        } else if (call.equals(NOTIFICATION + " GET /firmware/latest") && !versions.isEmpty()) {
            StandInServer.reply(exchange, 200, versions.get(versions.size() - 1));
        } else if (file != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        } else {
            StandInServer.reply(exchange, 404, null);
        }
    }
}
