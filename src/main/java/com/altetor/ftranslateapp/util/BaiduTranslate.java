package com.altetor.ftranslateapp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.dongliu.requests.RawResponse;
import net.dongliu.requests.Requests;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Baidu Fanyi's web client, blocking: one page visit for the session cookie and the page's token,
 * then the form post to /v2transapi signed as TranslateUtil's sign script signs the query. The
 * result is every paragraph's "dst", one a line, or the service's error text; never null.
 */
public class BaiduTranslate {
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.25 Safari/537.36 Edg/93.0.961.18";
    /** The two halves of the key i = '320305.131321201' in TranslateUtil's sign script. */
    private static final int GTK_HIGH = 320305;
    private static final int GTK_LOW = 131321201;

    /** The setting "translate.host" points every translation service at another host (a local one in tests). */
    private final String host = System.getProperty("translate.host", "https://fanyi.baidu.com");
    private String query;
    private String from;
    private String to;

    /** from and to are Baidu's language codes ("auto" detects the source). */
    public void setParams(String query, String from, String to) {
        this.query = query;
        this.from = from;
        this.to = to;
    }

    public String getTranslateResult() {
        Map<String, Object> headers = new HashMap<>();
        headers.put("User-Agent", USER_AGENT);
        String page;
        try (RawResponse response = Requests.get(host + "/").headers(headers).send()) {
            String cookie = response.getHeader("Set-Cookie");
            if (cookie != null) {
                headers.put("Cookie", cookie.split(";")[0]);
            }
            page = response.readToText();
        }
        Matcher token = Pattern.compile("token: *'(\\w+)'").matcher(page);
        headers.put("Referer", host + "/");
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("from", from);
        form.put("to", to);
        form.put("query", query);
        form.put("transtype", "translang");
        form.put("simple_means_flag", "3");
        form.put("sign", sign(query));
        form.put("token", token.find() ? token.group(1) : "");
        form.put("domain", "common");
        String response = Requests.post(host + "/v2transapi?from=" + from + "&to=" + to)
                .headers(headers).body(form).send().readToText();
        JSONObject json = JSON.parseObject(response);
        JSONObject result = json == null ? null : json.getJSONObject("trans_result");
        if (result == null || result.getJSONArray("data") == null) {
            return json != null && json.getString("errmsg") != null ? json.getString("errmsg") : "百度翻译没有返回结果：" + response;
        }
        JSONArray data = result.getJSONArray("data");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            text.append(i == 0 ? "" : "\n").append(data.getJSONObject(i).getString("dst"));
        }
        return text.toString();
    }

    /**
     * The e(r) of TranslateUtil's sign script in Java: over 30 characters only the first ten, the
     * ten around the middle and the last ten count; their UTF-8 bytes are mixed into the key.
     */
    private static String sign(String text) {
        int[] codePoints = text.codePoints().toArray();
        int length = codePoints.length;
        if (length > 30) {
            text = new String(codePoints, 0, 10) + new String(codePoints, length / 2 - 5, 10)
                    + new String(codePoints, length - 10, 10);
        }
        int p = GTK_HIGH;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            p = mix(p + (b & 0xff), "+-a^+6");
        }
        p = mix(p, "+-3^+b+-f") ^ GTK_LOW;
        long q = (p < 0 ? (p & 0x7fffffffL) + 2147483648L : p) % 1000000;
        return q + "." + (q ^ GTK_HIGH);
    }

    /** n(r, o) of the script: each three characters of o are one add-or-xor of a shift of r. */
    private static int mix(int r, String o) {
        for (int t = 0; t < o.length() - 2; t += 3) {
            char c = o.charAt(t + 2);
            int a = c >= 'a' ? c - 87 : c - '0';
            a = o.charAt(t + 1) == '+' ? r >>> a : r << a;
            r = o.charAt(t) == '+' ? r + a : r ^ a;
        }
        return r;
    }
}
