/*
 * Stand-in for the three translation web services the app calls (Google's translate_a/single,
 * Youdao's web form, Baidu's web form), which can't be reached from here. A small HTTP server on
 * this machine answers each request in the shape the app's client parses. The result is computed
 * from the request's text and languages: each line becomes "[from→to] line", and an "auto" source
 * is detected (Chinese when the line holds a CJK character, else English). Youdao and Baidu first
 * hand out a session cookie (Baidu also a page token), and the form post must bring it back.
 * Point the setting at it: -Dtranslate.host=http://127.0.0.1:PORT (main prints it).
 */
package webstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TranslateServer extends LocalServer {
    /** Session cookie value -> Baidu page token ("" for a Youdao session). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 at the given port (0: any free one). */
    public TranslateServer(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        TranslateServer server = new TranslateServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dtranslate.host=" + server.host());
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if ("/translate_a/single".equals(path)) {
                google(exchange, query);
            } else if ("/translate_o".equals(path)) {
                youdao(exchange, parse(body(exchange)));
            } else if ("/v2transapi".equals(path)) {
                baidu(exchange, parse(body(exchange)));
            } else if ("/".equals(path)) {
                // Youdao's page is asked with keyfrom=dict2.index, Baidu's plainly.
                String cookie = UUID.randomUUID().toString().replace("-", "");
                boolean youdao = query.containsKey("keyfrom");
                String token = youdao ? "" : Integer.toHexString(cookie.hashCode());
                sessions.put(cookie, token);
                exchange.getResponseHeaders().add("Set-Cookie",
                        (youdao ? "OUTFOX_SEARCH_USER_ID=" : "BAIDUID=") + cookie + "; path=/");
                send(exchange, 200, "<html><script>window.common = { token: '" + token + "' };</script></html>");
            } else {
                send(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    /** gtx shape: [[[translation, original, null, null, 1], ...], null, source]; one sentence a line. */
    private void google(HttpExchange exchange, Map<String, String> query) throws IOException {
        String q = query.get("q");
        String to = query.get("tl");
        if (q == null || to == null || to.isEmpty()) {
            send(exchange, 400, "q and tl are needed");
            return;
        }
        String from = source(query.get("sl"), q, "zh-CN");
        JSONArray sentences = new JSONArray();
        for (String line : q.split("(?<=\n)")) {
            JSONArray sentence = new JSONArray();
            sentence.add(translate(line, from, to));
            sentence.add(line);
            sentence.add(null);
            sentence.add(null);
            sentence.add(1);
            sentences.add(sentence);
        }
        JSONArray reply = new JSONArray();
        reply.add(sentences);
        reply.add(null);
        reply.add(from);
        send(exchange, 200, reply.toJSONString());
    }

    /** {"errorCode":0,"translateResult":[[{"src","tgt"}, ...]]}, or errorCode 50 without the session cookie. */
    private void youdao(HttpExchange exchange, Map<String, String> form) throws IOException {
        JSONObject reply = new JSONObject();
        if (!"".equals(sessions.get(cookie(exchange, "OUTFOX_SEARCH_USER_ID"))) || form.get("i") == null) {
            reply.put("errorCode", 50);
        } else {
            String from = source(form.get("from"), form.get("i"), "zh-CHS");
            JSONArray group = new JSONArray();
            for (String line : form.get("i").split("\n")) {
                JSONObject entry = new JSONObject();
                entry.put("src", line);
                entry.put("tgt", translate(line, from, form.get("to")));
                group.add(entry);
            }
            JSONArray result = new JSONArray();
            result.add(group);
            reply.put("errorCode", 0);
            reply.put("translateResult", result);
        }
        send(exchange, 200, reply.toJSONString());
    }

    /** {"trans_result":{"data":[{"src","dst"}, ...],"from","to"}}, or errno/errmsg without cookie and token. */
    private void baidu(HttpExchange exchange, Map<String, String> form) throws IOException {
        JSONObject reply = new JSONObject();
        String token = sessions.get(cookie(exchange, "BAIDUID"));
        if (token == null || token.isEmpty() || !token.equals(form.get("token"))) {
            reply.put("errno", 997);
            reply.put("errmsg", "未登录或token已失效");
        } else {
            String query = form.get("query");
            String from = source(form.get("from"), query, "zh");
            JSONArray data = new JSONArray();
            for (String line : query.split("\n")) {
                JSONObject entry = new JSONObject();
                entry.put("src", line);
                entry.put("dst", translate(line, from, form.get("to")));
                data.add(entry);
            }
            JSONObject result = new JSONObject();
            result.put("data", data);
            result.put("from", from);
            result.put("to", form.get("to"));
            reply.put("trans_result", result);
        }
        send(exchange, 200, reply.toJSONString());
    }

    private static String translate(String line, String from, String to) {
        return "[" + from + "→" + to + "] " + line;
    }

    /** The given source code, or for "auto" the detected one: chinese for CJK text, else "en". */
    private static String source(String from, String text, String chinese) {
        if (from != null && !from.equalsIgnoreCase("auto")) {
            return from;
        }
        return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)
                ? chinese : "en";
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
                text.getBytes(StandardCharsets.UTF_8));
    }
}
