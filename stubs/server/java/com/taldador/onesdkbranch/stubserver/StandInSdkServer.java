/*
 * Stand-in for the SDK server, the backend the SDK posts to, on 127.0.0.1. It answers the
 * interface-info request with its own endpoint addresses and each endpoint with a reply of the shape
 * the SDK reads. It holds only the SDK's public key, so it cannot read a request: it checks that
 * "data" is base64 of whole 128-byte RSA blocks and refuses anything else (HTTP 400). What it keeps
 * is its own state: the last session it issued, whether that player bound an email, the orders it
 * placed and which H5 orders were paid on its pay page.
 */
package com.taldador.onesdkbranch.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class StandInSdkServer {
    private static final String[] ENDPOINTS = {
            "loginFuncName", "registerFuncName", "guestFuncName", "facebookLoginFuncName", "googleLoginFuncName",
            "forgetPasswordFuncName", "modifyPasswordFuncName", "bindFuncName", "forceBindFuncName",
            "submitForgetPasswordFuncName", "submitModifyPasswordFuncName", "submitBindFuncName",
            "submitForceBindEmailFuncName", "logoutFuncName", "pOrderFuncName", "payCallbackFuncName",
            "updateUserLogsFuncName", "updateGameInfoFuncName", "md5CodeFuncName", "clearAccountFuncName",
            "pH5CallbackStatusFuncName", "clientPayCallbackFuncName", "autologinFuncName",
            "modifyNickNameFuncName", "checkPlayerForceBindStateFuncName", "unForceBindFuncName"};
    private static final String[] FLAGS = {
            "guestBtnIsCanShow", "fbBtnIsCanShow", "googleBtnIsCanShow", "isShowPayBtn", "isShowChangeLanguage",
            "isShowrizhi"};

    private final HttpServer server;
    private final String root;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> nextReplies = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    private final Set<String> paidOrders = new HashSet<>();
    private int users;
    private int orders;
    private JSONObject session;
    private boolean emailBound;
    private String lastH5Order;

    private StandInSdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 at the port (0: any free one). */
    public static StandInSdkServer start(int port) throws IOException {
        return new StandInSdkServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The address of an endpoint, e.g. "interfaceInfo" or "loginFuncName". */
    public String address(String endpoint) {
        return root + "/sdk/" + endpoint;
    }

    /** The endpoints posted to, in order; a refused post is listed as "refused:" and its endpoint. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Makes the endpoint's next reply this one, as a server that fails or refuses would answer. */
    public void replyNext(String endpoint, JSONObject reply) {
        nextReplies.put(endpoint, new String[] {"application/json", reply.toString()});
    }

    /** Makes the endpoint's next reply this text, e.g. an error page or nothing at all. */
    public void replyNext(String endpoint, String page) {
        nextReplies.put(endpoint, new String[] {"text/html", page});
    }

    /** Holds the endpoint's next reply, as a slow server would, until the returned latch opens. */
    public CountDownLatch holdNext(String endpoint) {
        CountDownLatch gate = new CountDownLatch(1);
        held.put(endpoint, gate);
        return gate;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        try {
            if (path.startsWith("/sdk/") && exchange.getRequestMethod().equals("POST")) {
                String endpoint = path.substring("/sdk/".length());
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!isEncrypted(body)) {
                    requests.add("refused:" + endpoint);
                    send(exchange, 400, "text/plain", "data must be base64 of whole 128-byte RSA blocks");
                    return;
                }
                requests.add(endpoint);
                CountDownLatch gate = held.remove(endpoint);
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                String[] reply = nextReplies.remove(endpoint);
                if (reply != null) {
                    send(exchange, 200, reply[0], reply[1]);
                } else {
                    send(exchange, 200, "application/json", answer(endpoint).toString());
                }
            } else if (path.equals("/pay/suspension")) {
                send(exchange, 200, "text/html", "<html><body><h1>Top up</h1><p>" + uri.getQuery() + "</p></body></html>");
            } else if (path.equals("/pay/game")) {
                lastH5Order = query(uri, "txtOrderID");
                send(exchange, 200, "text/html", "<html><body><h1>Order " + lastH5Order + "</h1><p>" + uri.getQuery()
                        + "</p><a href=\"/pay/game/paid?txtOrderID=" + lastH5Order + "\">Pay</a></body></html>");
            } else if (path.equals("/pay/game/paid")) {
                synchronized (paidOrders) {
                    paidOrders.add(query(uri, "txtOrderID"));
                }
                send(exchange, 200, "text/html", "<html><body><h1>Paid</h1></body></html>");
            } else {
                send(exchange, 404, "text/plain", "no such page");
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isEncrypted(String body) {
        try {
            byte[] data = Base64.getDecoder().decode(new JSONObject(body).getString("data"));
            return data.length > 0 && data.length % 128 == 0;
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
    }

    private JSONObject answer(String endpoint) throws JSONException {
        switch (endpoint) {
            case "interfaceInfo": {
                JSONObject info = ok("");
                for (String name : ENDPOINTS) {
                    info.put(name, address(name));
                }
                info.put("suspensionPayAddress", root + "/pay/suspension?");
                info.put("gamePayAddress", root + "/pay/game?");
                for (String flag : FLAGS) {
                    info.put(flag, true);
                }
                return info;
            }
            case "loginFuncName":
            case "registerFuncName":
                return newSession("2", "player%d@example.com");
            case "guestFuncName":
                return newSession("1", "guest%d");
            case "googleLoginFuncName":
                return newSession("3", "google%d");
            case "facebookLoginFuncName":
                return newSession("4", "facebook%d");
            case "autologinFuncName":
                if (session == null) {
                    return fail("401", "The session has expired, please log in");
                }
                return session.put("access_token", UUID.randomUUID().toString()).put("logintime", now());
            case "forgetPasswordFuncName":
            case "modifyPasswordFuncName":
            case "bindFuncName":
            case "forceBindFuncName":
                return ok("A code was sent to the email");
            case "submitForgetPasswordFuncName":
            case "submitModifyPasswordFuncName":
                return ok("The password was changed");
            case "submitBindFuncName":
                if (session == null) {
                    return fail("401", "Please log in");
                }
                session.put("type", "2").put("account", String.format("player%d@example.com", users));
                return ok("The email was bound").put("account", session.getString("account"));
            case "submitForceBindEmailFuncName":
                emailBound = true;
                return activation(ok("The email was bound"));
            case "checkPlayerForceBindStateFuncName":
                return emailBound ? ok("The email is bound") : fail("505", "Bind an email to get the reward");
            case "unForceBindFuncName":
                emailBound = false;
                return ok("The email was unbound");
            case "logoutFuncName":
                return ok("Logged out");
            case "clearAccountFuncName":
                session = null;
                return ok("The account was deleted");
            case "modifyNickNameFuncName":
                return session == null ? fail("401", "Please log in") : ok("").put("name", session.getString("name"));
            case "pOrderFuncName":
                orders++;
                return ok("").put("order_number", String.format("SDK%06d", orders));
            case "payCallbackFuncName":
                return ok("The purchase was credited").put("order_number", String.format("SDK%06d", orders));
            case "pH5CallbackStatusFuncName":
                synchronized (paidOrders) {
                    if (lastH5Order != null && paidOrders.contains(lastH5Order)) {
                        return ok("The order was paid").put("order_number", lastH5Order);
                    }
                }
                return fail("402", "The order was not paid");
            case "updateGameInfoFuncName":
                if (session != null && session.getString("type").matches("[34]") && !emailBound) {
                    return fail("505", "Bind an email to keep this account");
                }
                return ok("");
            default:
                return ok("");
        }
    }

    private JSONObject newSession(String type, String accountFormat) throws JSONException {
        users++;
        emailBound = false;
        session = activation(ok(""))
                .put("user_id", String.valueOf(1000 + users))
                .put("unique_id", "u" + (1000 + users))
                .put("account", String.format(accountFormat, users))
                .put("name", "Player" + users)
                .put("online", "7200")
                .put("access_token", UUID.randomUUID().toString())
                .put("regist_time", now())
                .put("type", type)
                .put("logintime", now())
                .put("bind_btn", "0");
        return session;
    }

    private JSONObject activation(JSONObject reply) throws JSONException {
        return reply.put("activation_code", "GIFT-" + (1000 + users))
                .put("activation_config", "100 gems;1 sword;3 potions")
                .put("activation_status", "1");
    }

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("code", "200").put("msg", msg);
    }

    private static JSONObject fail(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String query(URI uri, String key) {
        for (String pair : uri.getQuery() == null ? new String[0] : uri.getQuery().split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
