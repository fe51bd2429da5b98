/*
 * Runs one translation request off the caller's thread and reports the outcome as a String through
 * an Android Handler. getTranslateResult hands a TranslateTask to a new executor. The task checks
 * its inputs, then picks a backend by comparing the outer translateWay field against the three
 * constants. It sends either the backend's text or an error message back in Message.obj. The task
 * reads translateWay when it runs, not when it is submitted, so calling setTranslateWay in between
 * changes which backend serves a pending request.
 */
package com.altetor.ftranslateapp.util;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;

import com.altetor.gglibrary.system.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import translator.google.api.GoogleTranslator;

@Keep
public class TranslateUtil {
	/**
	 * doTranslate's switch matches this value to choose GoogleTranslator; the two constants below
	 * likewise select YoudaoTranslator and BaiduTranslate.
	 */
	public static final String TRANSLATE_WAY_GOOGLE = "谷歌";
	public static final String TRANSLATE_WAY_YOUDAO = "有道";
	public static final String TRANSLATE_WAY_BAIDU = "百度";
	
	/**
	 * The default "/" equals none of the constants, so a request that passes validation falls
	 * through the switch and sends nothing to the handler. A null value instead makes the String
	 * switch throw NullPointerException, which run reports as a message.
	 */
	private String translateWay = "/";
	
	private String mJsCommand
		= "function n(r, o) {\n"+
				"        for (var t = 0; t < o.length - 2; t += 3) {\n"+
				"            var a = o.charAt(t + 2);\n"+
				"            a = a >= 'a' ? a.charCodeAt(0) - 87 : Number(a),\n"+
				"                    a = '+' === o.charAt(t + 1) ? r >>> a : r << a,\n"+
				"                    r = '+' === o.charAt(t) ? r + a & 4294967295 : r ^ a\n"+
				"        }\n"+
				"        return r\n"+
				"    }\n"+
				"\n"+
				"    var i = '320305.131321201'\n"+
				"    function e(r) {\n"+
				"        var o = r.match(/[\\uD800-\\uDBFF][\\uDC00-\\uDFFF]/g);\n"+
				"        if (null === o) {\n"+
				"            var t = r.length;\n"+
				"            t > 30 && (r = '' + r.substr(0, 10) + r.substr(Math.floor(t / 2) - 5, 10) + r.substr(-10, 10))\n"+
				"        } else {\n"+
				"            for (var e = r.split(/[\\uD800-\\uDBFF][\\uDC00-\\uDFFF]/), C = 0, h = e.length, f = []; h > C; C++)\n"+
				"            '' !== e[C] && f.push.apply(f, a(e[C].split(''))),\n"+
				"                    C !== h - 1 && f.push(o[C]);\n"+
				"            var g = f.length;\n"+
				"            g > 30 && (r = f.slice(0, 10).join('') + f.slice(Math.floor(g / 2) - 5, Math.floor(g / 2) + 5).join('') + f.slice(-10).join(''))\n"+
				"        }\n"+
				"        var u = void 0\n"+
				"                , l = '' + String.fromCharCode(103) + String.fromCharCode(116) + String.fromCharCode(107);\n"+
				"        u = null !== i ? i : (i = window[l] || '') || '';\n"+
				"\n"+
				"        for (var d = u.split('.'), m = Number(d[0]) || 0, s = Number(d[1]) || 0, S = [], c = 0, v = 0; v < r.length; v++) {\n"+
				"            var A = r.charCodeAt(v);\n"+
				"            128 > A ? S[c++] = A : (2048 > A ? S[c++] = A >> 6 | 192 : (55296 === (64512 & A) && v + 1 < r.length && 56320 === (64512 & r.charCodeAt(v + 1)) ? (A = 65536 + ((1023 & A) << 10) + (1023 & r.charCodeAt(++v)),\n"+
				"                    S[c++] = A >> 18 | 240,\n"+
				"                    S[c++] = A >> 12 & 63 | 128) : S[c++] = A >> 12 | 224,\n"+
				"                    S[c++] = A >> 6 & 63 | 128),\n"+
				"            S[c++] = 63 & A | 128)\n"+
				"        }\n"+
				"        for (var p = m, F = '' + String.fromCharCode(43) + String.fromCharCode(45) + String.fromCharCode(97) + ('' + String.fromCharCode(94) + String.fromCharCode(43) + String.fromCharCode(54)), D = '' + String.fromCharCode(43) + String.fromCharCode(45) + String.fromCharCode(51) + ('' + String.fromCharCode(94) + String.fromCharCode(43) + String.fromCharCode(98)) + ('' + String.fromCharCode(43) + String.fromCharCode(45) + String.fromCharCode(102)), b = 0; b < S.length; b++)\n"+
				"            p += S[b],\n"+
				"                    p = n(p, F);\n"+
				"        return p = n(p, D),\n"+
				"        p ^= s,\n"+
				"                0 > p && (p = (2147483647 & p) + 2147483648),\n"+
				"                p %= 1e6,\n"+
				"                p.toString() + '.' + (p ^ m)\n"+
				"    }\n";

	public TranslateUtil(){}

	public TranslateUtil(String translateWay){
		setTranslateWay(translateWay);
	}

	public String getTranslateWay() {
		return translateWay;
	}

	public void setTranslateWay(String translateWay) {
		this.translateWay = translateWay;
	}

	public void getTranslateResult(Handler handler,String query,String from,String to){
		// Each call builds its own pool. Calling shutdown right after submit blocks further
		// submissions but lets the submitted task finish, so this method returns at once.
		ExecutorService pool = Executors.newCachedThreadPool();
		pool.submit(new TranslateTask(handler,query,from,to));
		pool.shutdown();
	}
	
	private class TranslateTask implements Runnable{
		private Handler handler;
		private String query;
		private String from;
		private String to;
		public TranslateTask(Handler handler,String query,String from,String to){
			this.handler = handler;
			this.query = query;
			this.from = from;
			this.to = to;
		}
		@Override
		public void run() {
			// Exceptions thrown on this thread, such as a failed Youdao or Baidu request or a null
			// translateWay, reach the handler as message text just like a normal result.
			try{
				doTranslate(query,from,to);
			}catch(Exception e){
				sendResult(LogUtils.getExceptionMessage(e));
			}
		}
		private synchronized void doTranslate(String query,String from,String to){
			// The checks run in the order query, from, to. The first null or empty one sends its
			// message and stops, so an empty query with no languages reports only the query
			// problem.
			if(query == null || query.isEmpty()){
				sendResult("请输入翻译内容");
				return;
			}
			if(from == null || from.isEmpty()){
				sendResult("未设置原语言");
				return;
			}
			if(to == null || to.isEmpty()){
				sendResult("未设置目标语言");
				return;
			}
			LogUtils.log("translateX--query",query);
			LogUtils.log("translateX--from",from);
			LogUtils.log("translateX--to",to);
			// The Youdao and Baidu branches block this thread until their result is back. The
			// Google branch only registers a listener and returns.
			switch(translateWay){
				case TRANSLATE_WAY_GOOGLE:
					GoogleTranslator googleTranslator = new GoogleTranslator(from,to,query);
					LogUtils.log("translateX--GOOGLE","start");
					// The result arrives asynchronously through the listener
					googleTranslator.translate(new GoogleTranslator.TranslateListener() {
						@Override
						public void onResult(String translateResult) {
							sendResult(translateResult);
							LogUtils.log("translateX--GOOGLE","listen:"+translateResult);
						}
						@Override
						public void onError(String translationError) {
							sendResult(translationError);
						}
					});
					LogUtils.log("translateX--GOOGLE  ","translateResult:"+"null");
					break;
				case TRANSLATE_WAY_YOUDAO:
					// Locking on the class means that only one Youdao request runs at a time
					// across all tasks, even though each request uses a new YoudaoTranslator.
					// Baidu requests hold a different lock, so the two services can still run
					// concurrently.
					synchronized(YoudaoTranslator.class){
						LogUtils.log("translateX--YouDao","start");
						YoudaoTranslator youdaoTranslator = new YoudaoTranslator();
						youdaoTranslator.setLanguages(from,to);
						String translateResult = youdaoTranslator.translate(query);
						sendResult(translateResult);
						LogUtils.log("translateX--YouDao","translateResult:"+translateResult);
					}
					break;
				case TRANSLATE_WAY_BAIDU:
					synchronized(BaiduTranslate.class){
						LogUtils.log("translateX--BAIDU","start");
						BaiduTranslate translator = new BaiduTranslate();
						LogUtils.log("translateX--BAIDU","init mBaiduTranslate");
						translator.setParams(query,from,to);
						LogUtils.log("translateX--BAIDU","setParams");
						String translateResult = translator.getTranslateResult();
						sendResult(translateResult);
						LogUtils.log("translateX--BAIDU","translateResult:"+translateResult);
					}
					break;
			}
		}
		/**
		 * Results and error texts both travel only in obj, and Message.what stays 0 for both, so
		 * the receiver cannot tell them apart by that field.
		 */
		private synchronized void sendResult(String result){
			Message message = new Message();
			message.obj =  result;
			handler.sendMessage(message);
		}
	}

}
