/*
 * Stand-in for PlayFab's client API (https://<title id>.playfabapi.com/Client/<Call>), not app
 * code: only the calls the app makes, JSON in, {"code":200,"status":"OK","data":{...}} out, errors
 * as PlayFab writes them. Players live in memory; a session ticket from a login names the player of
 * each later call (X-Authorization). The client never writes statistics: each won game in a
 * player_completed_game event adds its totalScore to the statistic totalScore and raises
 * bestScore_<difficulty> to it. Title data is whatever the host puts in titleData.
 */
package com.briritra.ctrl.host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves one call per request under a lock: a login finds or creates a player and hands out a
 * ticket, and every other call looks up its player from that ticket in sessions and fills a data
 * map. ok wraps that map in the success envelope, while error sends PlayFab's error shape with the
 * same HTTP status.
 */
public class PlayFabStandIn implements HttpHandler {

    /**
     * The SDK calls https://{PlayFabSettings.TitleId}.playfabapi.com; PlayfabImpl sets the title
     * id to YOUR_PLAYFAB_TITLE_ID.
     */
    public static final String HOST = "YOUR_PLAYFAB_TITLE_ID.playfabapi.com";

    public static class Player {
        public final String playFabId;
        public final String customId;
        public volatile String displayName;
        public final Map<String, Integer> statistics = new ConcurrentHashMap<>();
        /**
         * Event bodies received, in order.
         */
        public final List<JsonObject> events = new CopyOnWriteArrayList<>();

        Player(String playFabId, String customId) {
            this.playFabId = playFabId;
            this.customId = customId;
        }
    }

    public final Map<String, String> titleData = new ConcurrentHashMap<>();

    /**
     * In the order their accounts were created.
     */
    public final List<Player> players = new CopyOnWriteArrayList<>();

    private final Map<String, Player> sessions = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        final String call = exchange.getRequestURI().getPath();
        final JsonObject sent = StandInServer.GSON.fromJson(StandInServer.body(exchange), JsonObject.class);
        final JsonObject request = sent != null ? sent : new JsonObject();
        if (call.equals("/Client/LoginWithCustomID")) {
            login(exchange, request);
            return;
        }
        final Player player = sessions.get(exchange.getRequestHeaders().getFirst("X-Authorization"));
        if (player == null) {
            error(exchange, 401, "Unauthorized", "NotAuthenticated", 1074, "This API method requires a session ticket");
            return;
        }
        final Map<String, Object> data = new LinkedHashMap<>();
        switch (call) {
            case "/Client/GetAccountInfo":
                // No call here registers a username, so AccountInfo carries none.
                data.put("AccountInfo", Collections.singletonMap("PlayFabId", player.playFabId));
                break;
            case "/Client/UpdateUserTitleDisplayName": {
                final String name = string(request, "DisplayName");
                if (name == null || name.length() < 3 || name.length() > 25) {
                    error(exchange, 400, "BadRequest", "InvalidParams", 1000, "DisplayName must be between 3 and 25 characters");
                    return;
                }
                for (Player other : players) {
                    if (other != player && name.equalsIgnoreCase(other.displayName)) {
                        error(exchange, 400, "BadRequest", "NameNotAvailable", 1058, "Name not available");
                        return;
                    }
                }
                player.displayName = name;
                data.put("DisplayName", name);
                break;
            }
            case "/Client/GetLeaderboard": {
                // A request without StatisticName gets an empty Leaderboard here, where PlayFab
                // rejects it because the name is required.
                final List<Player> board = board(string(request, "StatisticName"));
                final int start = integer(request, "StartPosition", 0);
                data.put("Leaderboard", entries(board, start, integer(request, "MaxResultsCount", 10), string(request, "StatisticName")));
                break;
            }
            case "/Client/GetLeaderboardAroundPlayer": {
                final List<Player> board = board(string(request, "StatisticName"));
                final int max = integer(request, "MaxResultsCount", 10);
                final int index = board.indexOf(find(string(request, "PlayFabId"), player));
                data.put("Leaderboard", index < 0 ? new ArrayList<>()
                        : entries(board, Math.max(0, index - (max - 1) / 2), max, string(request, "StatisticName")));
                break;
            }
            case "/Client/GetPlayerStatistics": {
                final List<Map<String, Object>> statistics = new ArrayList<>();
                player.statistics.forEach((name, value) -> {
                    if (wanted(request, "StatisticNames", name)) {
                        final Map<String, Object> statistic = new LinkedHashMap<>();
                        statistic.put("StatisticName", name);
                        statistic.put("Value", value);
                        statistic.put("Version", 0);
                        statistics.add(statistic);
                    }
                });
                data.put("Statistics", statistics);
                break;
            }
            case "/Client/GetTitleData": {
                final Map<String, String> values = new LinkedHashMap<>();
                titleData.forEach((key, value) -> {
                    if (wanted(request, "Keys", key)) {
                        values.put(key, value);
                    }
                });
                data.put("Data", values);
                break;
            }
            case "/Client/WritePlayerEvent": {
                final JsonObject body = request.has("Body") ? request.getAsJsonObject("Body") : new JsonObject();
                player.events.add(body);
                if ("player_completed_game".equals(string(request, "EventName")) && "didWin".equals(string(body, "result"))) {
                    final int score = body.get("totalScore").getAsInt();
                    player.statistics.merge("totalScore", score, Integer::sum);
                    player.statistics.merge("bestScore_" + string(body, "difficulty"), score, Math::max);
                }
                data.put("EventId", player.playFabId + "-" + player.events.size());
                break;
            }
            default:
                error(exchange, 404, "NotFound", "APINotFound", 1123, "No API method " + call);
                return;
        }
        ok(exchange, data);
    }

    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        final String customId = string(request, "CustomId");
        Player player = null;
        for (Player known : players) {
            if (known.customId.equals(customId)) {
                player = known;
            }
        }
        final boolean create = player == null;
        if (create) {
            if (customId == null || !request.has("CreateAccount") || !request.get("CreateAccount").getAsBoolean()) {
                error(exchange, 400, "BadRequest", "AccountNotFound", 1001, "User not found");
                return;
            }
            player = new Player(String.format("%016X", players.size() + 1), customId);
            players.add(player);
        }
        final String ticket = player.playFabId + "-" + (sessions.size() + 1);
        // Tickets here are short "<PlayFabId>-<n>" strings that stay valid for the life of this
        // object, unlike PlayFab's opaque tickets, which expire.
        sessions.put(ticket, player);
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("SessionTicket", ticket);
        data.put("PlayFabId", player.playFabId);
        data.put("NewlyCreated", create);
        // The SDK reads SettingsForUser.NeedsAttribution after every login; no install attribution
        // is served here.
        data.put("SettingsForUser", Collections.singletonMap("NeedsAttribution", false));
        ok(exchange, data);
    }

    /**
     * Players holding the statistic, highest value first (earlier accounts first on a tie).
     */
    private List<Player> board(String statistic) {
        final List<Player> board = new ArrayList<>();
        for (Player player : players) {
            if (statistic != null && player.statistics.containsKey(statistic)) {
                board.add(player);
            }
        }
        board.sort((a, b) -> Integer.compare(b.statistics.get(statistic), a.statistics.get(statistic)));
        return board;
    }

    private static List<Map<String, Object>> entries(List<Player> board, int start, int max, String statistic) {
        final List<Map<String, Object>> entries = new ArrayList<>();
        for (int position = start; position < board.size() && position < start + max; position++) {
            final Player player = board.get(position);
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("PlayFabId", player.playFabId);
            entry.put("DisplayName", player.displayName);
            entry.put("Position", position);
            entry.put("StatValue", player.statistics.get(statistic));
            entries.add(entry);
        }
        return entries;
    }

    private Player find(String playFabId, Player fallback) {
        for (Player player : players) {
            if (player.playFabId.equals(playFabId)) {
                return player;
            }
        }
        return fallback;
    }

    private static boolean wanted(JsonObject request, String listName, String name) {
        if (!request.has(listName) || !request.get(listName).isJsonArray()) {
            return true;
        }
        final JsonArray list = request.getAsJsonArray(listName);
        for (JsonElement element : list) {
            if (name.equals(element.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static String string(JsonObject object, String name) {
        final JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static int integer(JsonObject object, String name, int fallback) {
        final JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? fallback : element.getAsInt();
    }

    private static void ok(HttpExchange exchange, Map<String, Object> data) throws IOException {
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", 200);
        response.put("status", "OK");
        response.put("data", data);
        StandInServer.reply(exchange, 200, response);
    }

    private static void error(HttpExchange exchange, int code, String status, String error, int errorCode, String message) throws IOException {
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", code);
        response.put("status", status);
        response.put("error", error);
        response.put("errorCode", errorCode);
        response.put("errorMessage", message);
        StandInServer.reply(exchange, code, response);
    }
}
