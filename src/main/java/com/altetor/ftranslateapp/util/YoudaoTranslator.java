/*
 * Posts a query to the Youdao web translation endpoint with the fields of its desktop web client
 * and returns the first translated segment. translate sets the order: initSession first fetches a
 * cookie and derives bv, then postRequest builds the form. Headers and params persist on the
 * instance, so each call overwrites them.
 */
package com.altetor.ftranslateapp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.dongliu.requests.Requests;

import org.apache.commons.codec.digest.DigestUtils;

import java.util.HashMap;
import java.util.Map;

public class YoudaoTranslator {
	/** The setting "translate.host" points every translation service at another host (a local one in tests). */
	private String host = System.getProperty("translate.host", "https://fanyi.youdao.com");
	/**
	 * This is built from host once, when the instance is created, so a later change to
	 * translate.host affects only new instances.
	 */
	private String url = host + "/translate_o?smartresult=dict&smartresult=rule";
	private String salt;
    private String secretKey = "YOUR_YOUDAO_SECRET_KEY";
    private String timestamp;
    private String browserVersion;
    private String sign;
    private String from = "auto";
    private String to = "auto";
    private String query;
    private Map<String, Object> params = new HashMap<>();
    private Map<String, Object> headers = new HashMap<>();

    private String signature(String input) {
        return this.digest(input);
    }

    private String timestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    private String digest(String input) {
        return DigestUtils.md5Hex(input);
    }

    private Map<String, Object> buildParams(String q) {
        // "i" must be computed first, because prepareQuery sets sign, timestamp and salt, which
        // the puts below read. Moving this line would send the previous call's values or null.
        this.params.put("i", this.prepareQuery(q));
        this.params.put("from", this.from);
        this.params.put("to", this.to);
        this.params.put("smartresult", "dict");
        this.params.put("client", "fanyideskweb");
        this.params.put("sign", this.sign);
        this.params.put("Its", this.timestamp);
        this.params.put("bv", this.browserVersion);
        this.params.put("salt", this.salt);
        this.params.put("doctype", "json");
        this.params.put("version", "2.1");
        this.params.put("keyfrom", "fanyi.web");
        this.params.put("action", "FY_BY_REALTlME");
        return this.params;
    }

    private String generateSalt() {
        // Appends one random digit to the timestamp; for example, timestamp "12345" and digit 7
        // give "123457".
        this.salt = "" + this.timestamp + (int)(Math.random() * 10);
        return this.salt;
    }

    private String generateSign() {
        // The sign is the 32-character MD5 hex of the client tag, query, salt and key, so it
        // matches the salt that is sent in params.
        return this.digest("fanyideskweb" + this.query + this.salt + this.secretKey);
    }

    public Map<String, Object> getHeaders() {
        if (this.headers.get("Referer") == null) {
            this.headers.put("Referer", host + "/?keyfrom=dict2.index");
        }

        return this.headers;
    }

    public String postRequest(String q) {
        return Requests.post(this.url).headers(this.getHeaders()).body(this.buildParams(q)).send().readToText();
    }

    public String translate(String q) {
        this.initSession("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.25 Safari/537.36 Edg/93.0.961.18");
        String response = this.postRequest(q);
        System.out.print(response + "\n");
        // A missing translateResult returns "kong". An empty array, or a response that is not a
        // JSON object, throws an exception.
        JSONArray translateResult = (JSONArray) JSON.parseObject(response).get("translateResult");
        if(translateResult == null) return "kong";
        JSONArray firstGroup = (JSONArray)translateResult.get(0);
        JSONObject firstEntry = (JSONObject)firstGroup.get(0);
        return (String)firstEntry.get("tgt");
    }

    public String prepareQuery(String _query) {
        this.query = _query;
        this.timestamp = this.timestamp();
        this.salt = this.generateSalt();
        this.sign = this.generateSign();
        return this.query;
    }
    
    public void setLanguages(String from, String to){
    	this.from = from;
    	this.to = to;
    }

    public void initSession(String userAgent) {
        this.headers.put("User-Agent", userAgent);
        String setCookie = Requests.get(host + "/?keyfrom=dict2.index").headers(this.headers).send().getHeader("Set-Cookie");
        // Keeps only the first cookie pair; for example, "A=1; Path=/" becomes "A=1;", and that
        // value is sent on the POST.
        String cookie = setCookie.split(";")[0] + ";";
        this.headers.put("Cookie", cookie);
        System.out.println(cookie);
        // bv is the MD5 hex of the same user agent that is set as the User-Agent header.
        this.browserVersion = this.signature(userAgent);
    }
}
