/*
 * Stand-in for the game stats server (https://stats-host.example), not app code. POST
 * /game/events keeps each game report it receives, in order; GET /game/events/levelseed counts
 * them per level seed: wins, losses and quits, and the win ratio (wins / games).
 */
package com.briritra.ctrl.host.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles requests one at a time (synchronized), keeping only reports that carry levelSeed and
 * result (else 400) and grouping them by seed in first-seen order, where any result other than
 * didWin or didLose counts as a quit; unknown calls get 404.
 */
public class GameStatsStandIn implements HttpHandler {

    public static final String HOST = "stats-host.example";

    /**
     * The reports received, in order.
     */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        final String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (call.equals("POST /game/events")) {
            final JsonObject report = StandInServer.GSON.fromJson(StandInServer.body(exchange), JsonObject.class);
            if (report == null || !report.has("levelSeed") || !report.has("result")) {
                StandInServer.reply(exchange, 400, null);
                return;
            }
            reports.add(report);
            StandInServer.reply(exchange, 201, null);
        } else if (call.equals("GET /game/events/levelseed")) {
            StandInServer.reply(exchange, 200, Collections.singletonMap("levelseeds", levelSeeds()));
        } else {
            StandInServer.reply(exchange, 404, null);
        }
    }

    private List<Map<String, Object>> levelSeeds() {
        final Map<String, int[]> counts = new LinkedHashMap<>();
        for (JsonObject report : reports) {
            final int[] count = counts.computeIfAbsent(report.get("levelSeed").getAsString(), seed -> new int[3]);
            final JsonElement result = report.get("result");
            count["didWin".equals(result.getAsString()) ? 0 : "didLose".equals(result.getAsString()) ? 1 : 2]++;
        }
        final List<Map<String, Object>> list = new ArrayList<>();
        counts.forEach((seed, count) -> {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("levelseed", seed);
            entry.put("wincount", count[0]);
            entry.put("losecount", count[1]);
            entry.put("quitcount", count[2]);
            entry.put("winratio", count[0] / (float) (count[0] + count[1] + count[2]));
            list.add(entry);
        });
        return list;
    }
}
