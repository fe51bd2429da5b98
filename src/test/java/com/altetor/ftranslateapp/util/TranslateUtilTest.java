/*
 * Calls TranslateUtil directly for each of its three way names, with the local TranslateServer's
 * address in "translate.host", and collects what it sends to a Handler on the main looper. The
 * translate helper pumps the main looper until a message arrives and requires exactly one. The
 * tests cover the echoed result for each way, line-by-line handling of multiline input, the
 * messages for empty input or a missing code, and an error text when nothing is listening on the
 * port.
 */
package com.altetor.ftranslateapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import webstub.TranslateServer;

/** The three translation ways of TranslateUtil, each against the local stand-in of its web service. */
@RunWith(RobolectricTestRunner.class)
public class TranslateUtilTest {
    private TranslateServer server;

    @Before
    public void setUp() throws Exception {
        server = new TranslateServer(0);
        System.setProperty("translate.host", server.host());
    }

    @After
    public void tearDown() {
        System.clearProperty("translate.host");
        server.stop();
    }

    @Test
    public void eachWayTranslatesWithItsServiceAndCodes() throws Exception {
        // Each input line comes back as its own echoed line, joined by a newline in the same
        // order.
        assertEquals("[zh-CN→en] 早上好\n[zh-CN→en] 晚安", translate("谷歌", "早上好\n晚安", "auto", "en"));
        assertEquals("[en→zh-CHS] good morning", translate("有道", "good morning", "AUTO", "zh-CHS"));
        assertEquals("[zh→jp] 第一段\n[zh→jp] 第二段", translate("百度", "第一段\n第二段", "zh", "jp"));
    }

    @Test
    public void missingInputIsReportedBeforeAnyRequest() throws Exception {
        // The server is stopped first, so these messages must come from checks made before any
        // request.
        server.stop();
        assertEquals("请输入翻译内容", translate("谷歌", "", "auto", "en"));
        assertEquals("未设置原语言", translate("有道", "hello", "", "en"));
        assertEquals("未设置目标语言", translate("百度", "hello", "en", null));
    }

    @Test
    public void unreachableServiceGivesAnErrorText() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that was just free, so the request
        // finds no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("translate.host", "http://127.0.0.1:" + port);
        assertTrue(translate("谷歌", "hello", "auto", "en").startsWith("翻译失败："));
        for (String way : new String[] {"有道", "百度"}) {
            // For the other two ways only the shape of the message is checked: present, not
            // echoing the query, and on one line.
            String message = translate(way, "hello", "auto", "en");
            assertNotNull(message);
            assertFalse(message.contains("hello"));
            // The exception's message, on one line; no stack trace.
            assertFalse(message, message.contains("\n"));
        }
    }

    /** Asks as the translator dialog does and returns the one message its handler receives. */
    private static String translate(String way, String query, String from, String to) throws InterruptedException {
        List<Object> messages = new ArrayList<>();
        // The callback records msg.obj and returns true, telling the Handler the message was
        // handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.obj));
        TranslateUtil util = new TranslateUtil();
        util.setTranslateWay(way);
        util.getTranslateResult(handler, query, from, to);
        // Up to 1000 rounds of 10 ms, idling the main looper so that a message posted from a
        // worker thread reaches the callback.
        for (int i = 0; i < 1000 && messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, messages.size());
        return (String) messages.get(0);
    }
}
