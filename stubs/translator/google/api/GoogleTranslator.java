/*
 * Stand-in for the GoogleTranslator client library (translator.google.api) that the app imports
 * and no package registry serves: the members the app calls. It asks Google Translate's web
 * endpoint (translate_a/single, client gtx) over HTTP and joins the translated sentences. The
 * host comes from the setting "translate.host" (a system property, as for the app's other
 * translation services), so runs and tests can point it at a local server.
 */
package translator.google.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import net.dongliu.requests.RawResponse;
import net.dongliu.requests.Requests;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleTranslator {

    public interface TranslateListener {
        void onResult(String translateResult);

        void onError(String translationError);
    }

    private final String from;
    private final String to;
    private final String query;

    /** from and to are Google's language codes ("auto" detects the source). */
    public GoogleTranslator(String from, String to, String query) {
        this.from = from;
        this.to = to;
        this.query = query;
    }

    /** Returns at once; the listener hears once, from a worker thread. */
    public void translate(TranslateListener listener) {
        new Thread(() -> {
            try {
                listener.onResult(request());
            } catch (Exception e) {
                listener.onError("翻译失败：" + e);
            }
        }).start();
    }

    private String request() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("client", "gtx");
        params.put("dt", "t");
        params.put("sl", from);
        params.put("tl", to);
        params.put("q", query);
        String host = System.getProperty("translate.host", "https://translate.googleapis.com");
        try (RawResponse response = Requests.get(host + "/translate_a/single").params(params).send()) {
            if (response.statusCode() != 200) {
                throw new Exception("HTTP " + response.statusCode());
            }
            // [[["translated","original",...], ...], ..., "detected source"]
            JSONArray sentences = JSON.parseArray(response.readToText()).getJSONArray(0);
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < sentences.size(); i++) {
                result.append(sentences.getJSONArray(i).getString(0));
            }
            return result.toString();
        }
    }
}
