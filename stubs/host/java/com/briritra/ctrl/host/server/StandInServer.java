/*
 * Stand-in, not app code: one small HTTP server on a loopback port that answers for the servers
 * the app calls, routed by the original host name (see HttpsRedirect). Used as a JUnit rule (a
 * test owns its servers: started before, stopped after) or started by the host. stop() and start()
 * again keep every stand-in's state, so a test can take the servers down for a while. More
 * stand-ins join as routes in the constructor.
 */
package com.briritra.ctrl.host.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer extends ExternalResource {

    static final Gson GSON = new Gson();

    public final PlayFabStandIn playFab = new PlayFabStandIn();
    public final GameStatsStandIn gameStats = new GameStatsStandIn();
    public final MakerStandIn maker = new MakerStandIn();

    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();
    private HttpServer server;

    public StandInServer() {
        routes.put(PlayFabStandIn.HOST, playFab);
        routes.put(GameStatsStandIn.HOST, gameStats);
        routes.put(MakerStandIn.DEVICES, maker);
        routes.put(MakerStandIn.API, maker);
        routes.put(MakerStandIn.NOTIFICATION, maker);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                final HttpHandler handler = routes.get(exchange.getRequestHeaders().getFirst(HttpsRedirect.HOST_HEADER));
                if (handler == null) {
                    reply(exchange, 404, null);
                } else {
                    handler.handle(exchange);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, null);
            }
        });
        server.start();
        HttpsRedirect.publish(server.getAddress().getPort(), routes.keySet());
    }

    public void stop() {
        HttpsRedirect.withdraw();
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    static String body(HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Sends status and, unless json is null, json written by gson.
     */
    static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        final byte[] bytes = json == null ? new byte[0] : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
