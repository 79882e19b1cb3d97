/*
 * Stand-in for the app's API server (https://api.videoapp.example), which cannot be had here.
 * A small HTTP server on 127.0.0.1 that answers every endpoint of ApiRequestInterface with the
 * {code, message, data} envelope the app reads: accounts, tokens and favourites live in memory,
 * and a small fixed catalogue of videos and anchors is built below, then filtered, ordered and
 * paged for real. It serves its own plain PNG images. Payment is billing: this stand-in answers
 * unpaid and holds no way to record a payment or give download credit; only the tests' own code
 * (under src/test) records a paid transfer or credit in its state. Start: java standin.ApiServer [port].
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ApiServer {
    private static final long DAY = 24L * 3600 * 1000;
    /** charge_type (the VIP tab's radio tags) to days of VIP. */
    private static final Map<String, Integer> CHARGE_DAYS = Map.of("1", 30, "2", 90, "3", 365);

    static class Anchor {
        int id;
        String gender, nickname;

        Anchor(int id, String gender, String nickname) {
            this.id = id;
            this.gender = gender;
            this.nickname = nickname;
        }
    }

    static class Video {
        String strId, title, duration, publishTime;
        Anchor anchor;
        int hot;
    }

    static class User {
        String phone, email, password;
        long vipUntil;
        int downloads;
        Set<String> favourites = new LinkedHashSet<>();

        boolean activeVip() {
            return vipUntil > System.currentTimeMillis();
        }
    }

    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final HttpServer server;
    private final String base;
    private final List<Anchor> anchors = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    final Set<String> paidTransfers = new LinkedHashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        buildCatalogue();
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return base;
    }

    /** Three anchors a gender, 30 female and 16 male videos. */
    private void buildCatalogue() {
        String[] names = {"小雪", "甜甜", "可可", "阿杰", "大伟", "小明"};
        for (int i = 0; i < names.length; i++) {
            anchors.add(new Anchor(i + 1, i < 3 ? "female" : "male", names[i]));
        }
        for (int i = 1; i <= 46; i++) {
            Video video = new Video();
            int first = i <= 30 ? 0 : 3;
            // Uneven shares, so that the top list has an order: 2 of 5 videos, 2 of 5, 1 of 5.
            video.anchor = anchors.get(first + new int[] {0, 0, 1, 1, 2}[i % 5]);
            video.strId = String.format("v%04d", i);
            video.title = video.anchor.nickname + "的视频" + i;
            video.duration = String.format("%02d:%02d", 3 + i % 7, i * 13 % 60);
            video.publishTime = LocalDate.of(2026, 12, 1).minusDays(i).toString();
            video.hot = i * 37 % 101;
            videos.add(video);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", image(path.substring(8, path.length() - 4)));
            return;
        }
        JsonElement parsed = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        User user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("jwt-token")));
        JsonObject reply = new JsonObject();
        try {
            JsonElement data = route(path, body, user);
            if (data == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            reply.addProperty("code", 0);
            reply.addProperty("message", "");
            reply.add("data", data);
        } catch (Refusal refusal) {
            reply.addProperty("code", refusal.code);
            reply.addProperty("message", refusal.getMessage());
            reply.add("data", new JsonObject());
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement route(String path, JsonObject body, User user) {
        JsonObject data = new JsonObject();
        switch (path) {
            case "/account/register":
                return register(text(body, "phone"), text(body, "email"), text(body, "password"));
            case "/account/login":
                User found = users.get(text(body, "phone"));
                if (found == null || !found.password.equals(text(body, "password"))) {
                    throw new Refusal(1, "手机号或者密码错误");
                }
                return tokenReply(found);
            case "/video/list":
                String gender = text(body, "gender"), order = text(body, "order");
                int anchorId = body.has("anchor_id") ? body.get("anchor_id").getAsInt() : 0;
                List<Video> list = videos.stream()
                        .filter(v -> v.anchor.gender.equals(gender) && (anchorId == 0 || v.anchor.id == anchorId))
                        .sorted(order.equals("new") ? Comparator.comparing((Video v) -> v.publishTime).reversed()
                                : Comparator.comparingInt((Video v) -> v.hot).reversed())
                        .collect(Collectors.toList());
                data.add("lists", page(list, body));
                return data;
            case "/anchor/top-list":
                JsonArray lists = new JsonArray();
                anchors.stream().filter(a -> a.gender.equals(text(body, "gender")))
                        .sorted(Comparator.comparingLong(this::videoNum).reversed())
                        .forEach(a -> {
                            JsonObject row = new JsonObject();
                            row.addProperty("id", a.id);
                            row.addProperty("nickname", a.nickname);
                            row.addProperty("video_num", videoNum(a));
                            lists.add(row);
                        });
                data.add("lists", lists);
                data.addProperty("total", videos.stream().filter(v -> v.anchor.gender.equals(text(body, "gender"))).count());
                return data;
            case "/site/charge-config":
                data.addProperty("priceImageUrl", base + "/images/price.png");
                data.addProperty("payCodeImageUrl", base + "/images/paycode.png");
                data.addProperty("serviceImageUrl", base + "/images/service.png");
                return data;
        }
        if (!path.startsWith("/user/") && !path.startsWith("/video/")) {
            return null;
        }
        if (user == null) {
            throw new Refusal(401, "登录已失效，请重新登录");
        }
        switch (path) {
            case "/user/profile":
                JsonObject userInfo = new JsonObject();
                userInfo.addProperty("phone", user.phone);
                userInfo.addProperty("is_vip", user.vipUntil > 0 ? 1 : 0);
                userInfo.addProperty("is_vip_expired", !user.activeVip());
                userInfo.addProperty("vip_expired_date", date(user.vipUntil));
                JsonObject userPermit = new JsonObject();
                userPermit.addProperty("download_video_num", user.downloads);
                userPermit.addProperty("video_num", 0);
                data.add("userInfo", userInfo);
                data.add("userPermit", userPermit);
                return data;
            case "/user/collect-video-list":
                data.add("lists", page(user.favourites.stream().map(this::video).collect(Collectors.toList()), body));
                return data;
            case "/user/collect-video":
                String strId = video(text(body, "str_id")).strId;
                if (text(body, "is_collected").equals("1")) {
                    user.favourites.remove(strId);
                } else {
                    user.favourites.add(strId);
                }
                data.addProperty("isCollect", user.favourites.contains(strId));
                return data;
            case "/video/video-src":
                Video video = video(text(body, "str_id"));
                JsonObject playParams = new JsonObject();
                playParams.addProperty("url", base + "/media/" + video.strId + ".mp4");
                // Trial seconds for anyone who is not an active VIP.
                playParams.addProperty("exper", user.activeVip() ? "" : "60");
                JsonObject info = new JsonObject();
                info.addProperty("title", video.title);
                info.addProperty("q_cover", cover(video));
                info.add("playParams", playParams);
                data.add("info", info);
                data.addProperty("isCollect", user.favourites.contains(video.strId));
                return data;
            case "/video/download":
                Video wanted = video(text(body, "str_id"));
                if (user.downloads <= 0) {
                    throw new Refusal(1, "你没有足够的下载次数");
                }
                user.downloads--;
                JsonObject download = new JsonObject();
                download.addProperty("download_url", base + "/media/" + wanted.strId + ".mp4");
                data.add("info", download);
                return data;
            case "/user/weixin-charge":
                Integer days = CHARGE_DAYS.get(text(body, "charge_type"));
                if (days == null) {
                    throw new Refusal(1, "充值类型错误");
                }
                if (!paidTransfers.remove(text(body, "trans_id"))) {
                    throw new Refusal(1, "未查到该转账记录，请确认转账后再试");
                }
                user.vipUntil = Math.max(user.vipUntil, System.currentTimeMillis()) + days * DAY;
                data.addProperty("message", "充值成功，VIP将在 " + date(user.vipUntil) + " 到期");
                return data;
        }
        return null;
    }

    private JsonObject register(String phone, String email, String password) {
        if (phone.isEmpty() || password.isEmpty()) {
            throw new Refusal(1, "手机号和密码不能为空");
        }
        if (users.containsKey(phone)) {
            throw new Refusal(1, "该手机号已注册");
        }
        User user = new User();
        user.phone = phone;
        user.email = email;
        user.password = password;
        users.put(phone, user);
        return tokenReply(user);
    }

    private JsonObject tokenReply(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("token", token);
        userInfo.addProperty("phone", user.phone);
        JsonObject data = new JsonObject();
        data.add("userInfo", userInfo);
        return data;
    }

    private JsonArray page(List<Video> list, JsonObject body) {
        int size = body.get("size").getAsInt();
        int from = (body.get("page").getAsInt() - 1) * size;
        JsonArray rows = new JsonArray();
        for (Video video : list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()))) {
            JsonObject row = new JsonObject();
            row.addProperty("str_id", video.strId);
            row.addProperty("title", video.title);
            row.addProperty("duration", video.duration);
            row.addProperty("q_cover", cover(video));
            row.addProperty("publish_time", video.publishTime);
            rows.add(row);
        }
        return rows;
    }

    private Video video(String strId) {
        return videos.stream().filter(v -> v.strId.equals(strId)).findFirst()
                .orElseThrow(() -> new Refusal(404, "视频不存在"));
    }

    private long videoNum(Anchor anchor) {
        return videos.stream().filter(v -> v.anchor == anchor).count();
    }

    private String cover(Video video) {
        return base + "/images/cover-" + video.strId + ".png";
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) ? body.get(key).getAsString() : "";
    }

    private static String date(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /** A solid PNG: covers are 16:9, the charge-config images have sizes of their own. */
    private byte[] image(String name) throws IOException {
        if (!images.containsKey(name)) {
            int[] size = name.equals("paycode") ? new int[] {300, 300}
                    : name.equals("price") ? new int[] {300, 150}
                    : name.equals("service") ? new int[] {300, 100} : new int[] {320, 180};
            BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
            graphics.fillRect(0, 0, size[0], size[1]);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            images.put(name, out.toByteArray());
        }
        return images.get(name);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
