// Stand-in for the member server, which can't be had here: accounts, sessions, orders and the
// share-link subscription, served over HTTP on 127.0.0.1 by the JDK's server, with the accounts
// loaded from accounts.json beside this file. Billing is a stand-in too: an order stays unpaid
// unless a test marks it paid in the order store.
package memberserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MemberServer {
    /** Orders by id: {order_id, plan, status, username}. */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** Accounts by username: {username, password, plan, expires_at}. */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final JSONObject plans;
    private final String subscription;
    private final HttpServer server;

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) { super(message); this.status = status; }
    }

    public MemberServer() throws Exception {
        JSONObject data;
        try (InputStream input = MemberServer.class.getResourceAsStream("accounts.json")) {
            data = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        plans = data.getJSONObject("plans");
        subscription = data.getString("subscription");
        JSONArray list = data.getJSONArray("accounts");
        for (int index = 0; index < list.length(); index++) {
            JSONObject account = list.getJSONObject(index);
            accounts.put(account.getString("username"), account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The base address MemberApi's server setting points at. */
    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String[] path = exchange.getRequestURI().getPath().substring(5).split("/");
            boolean post = exchange.getRequestMethod().equals("POST");
            JSONObject input = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)) : null;
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String session = header == null ? "" : header.replaceFirst("^Bearer ", "");
            Object answer = route(path, post, input, session);
            if (answer instanceof String) type = "text/plain";
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = error instanceof Refusal ? ((Refusal) error).status : 400;
            body = ("{\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }

    private Object route(String[] path, boolean post, JSONObject input, String session) throws Exception {
        String action = (post ? "POST " : "GET ") + path[0] + (path.length > 2 ? "/status" : "");
        switch (action) {
        case "POST login": {
            JSONObject account = signIn(input.optString("username"), input.optString("password"), false);
            return new JSONObject().put("token", open(account));
        }
        case "GET account": {
            JSONObject account = account(session);
            return new JSONObject().put("username", account.getString("username")).put("subscription",
                    new JSONObject().put("plan", account.getString("plan"))
                            .put("expires_at", account.getString("expires_at"))
                            .put("available", Instant.parse(account.getString("expires_at")).isAfter(Instant.now())));
        }
        case "GET subscription":
            account(session);
            return subscription;
        case "POST checkout": {
            if (path.length < 2 || !plans.has(path[1])) throw new Refusal(400, "套餐无效");
            JSONObject result = new JSONObject();
            JSONObject account = sessions.containsKey(session) ? account(session) : null;
            if (account == null) {
                account = signIn(input.optString("username"), input.optString("password"), true);
                result.put("token", open(account));
            }
            byte[] random = new byte[6];
            new SecureRandom().nextBytes(random);
            StringBuilder id = new StringBuilder("D1").append(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                    .withZone(ZoneOffset.UTC).format(Instant.now()));
            for (byte item : random) id.append(String.format("%02X", item & 255));
            JSONObject order = new JSONObject().put("order_id", id.toString()).put("plan", path[1])
                    .put("status", "pending").put("username", account.getString("username"));
            orders.put(id.toString(), order);
            return result.put("order_id", id.toString()).put("plan", path[1]).put("status", "pending");
        }
        case "POST payment":
            return new JSONObject().put("url", "https://pay.norlevan.example/order/" + order(path[1]).getString("order_id"));
        case "GET payment/status": {
            JSONObject order = order(path[1]);
            synchronized (order) {
                // A paid order extends its account's plan once, counted from its expiry or from now.
                if (order.getString("status").equals("paid") && !order.optBoolean("applied")) {
                    JSONObject account = accounts.get(order.getString("username"));
                    Instant from = Instant.parse(account.getString("expires_at"));
                    if (from.isBefore(Instant.now())) from = Instant.now().truncatedTo(ChronoUnit.SECONDS);
                    account.put("plan", order.getString("plan")).put("expires_at",
                            from.plus(plans.getInt(order.getString("plan")), ChronoUnit.DAYS).toString());
                    order.put("applied", true);
                }
            }
            return new JSONObject().put("status", order.getString("status")).put("ready", order.optBoolean("applied"));
        }
        case "POST password": {
            JSONObject account = account(session);
            if (!account.getString("password").equals(input.optString("current_password")))
                throw new Refusal(400, "当前密码不正确");
            String next = input.optString("new_password");
            if (next.isEmpty() || !next.equals(input.optString("confirmation")))
                throw new Refusal(400, "新密码为空或两次输入不一致");
            account.put("password", next);
            return new JSONObject().put("ok", true);
        }
        case "POST logout":
            sessions.remove(session);
            return new JSONObject().put("ok", true);
        default:
            throw new Refusal(404, "接口不存在");
        }
    }

    /** Checks a name and password; with create, a new name becomes an account with no plan yet. */
    private JSONObject signIn(String username, String password, boolean create) throws Exception {
        if (username.isEmpty() || password.isEmpty()) throw new Refusal(400, "请输入用户名和密码");
        if (create) accounts.putIfAbsent(username, new JSONObject().put("username", username)
                .put("password", password).put("plan", "none").put("expires_at", Instant.EPOCH.toString()));
        JSONObject account = accounts.get(username);
        if (account == null || !account.getString("password").equals(password))
            throw new Refusal(401, "用户名或密码错误");
        return account;
    }

    private String open(JSONObject account) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.getString("username"));
        return token;
    }

    private JSONObject account(String session) throws Refusal {
        String username = sessions.get(session);
        if (username == null) throw new Refusal(401, "请先登录");
        return accounts.get(username);
    }

    private JSONObject order(String id) throws Refusal {
        JSONObject order = orders.get(id);
        if (order == null) throw new Refusal(404, "订单不存在");
        return order;
    }
}
