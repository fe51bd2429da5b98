/*
 * Checks on-screen translation by feeding the service accessibility events whose source nodes sit
 * in windows of a chosen id and type. The active window's tree is set up through screen or child.
 * A local TranslateServer, or in one test the googleAsking HttpServer, is named through the
 * translate.host system property, and each label reads "[en→zh-CN] " followed by the text. Labels
 * are found as TranslateTextView window roots. Because translations arrive off the main thread,
 * await polls with real sleeps and main-looper idles. The tests cover which package and window
 * type start translation, that a repeated window is ignored until a scroll, that two quick scrolls
 * clear labels, that each text is asked once, how a narrow label wraps, and shutdown during
 * requests.
 */
package com.altetor.xumijie.service.accessibility.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.alibaba.fastjson.JSONArray;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.overlay.TranslateTextView;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import webstub.TranslateServer;

/** On-screen translation: the service hands window events of the reader app to ScreenTranslator, which labels the text. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTranslatorTest {
    private static final String READER = "com.example.reader";
    private TranslateServer server;
    private BangAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        // The property is set before the service connects; tearDown clears it and stops the server
        // so each test starts with its own.
        server = new TranslateServer(0);
        System.setProperty("translate.host", server.host());
        service = TestSupport.connectService();
    }

    @After
    public void tearDown() {
        System.clearProperty("translate.host");
        server.stop();
    }

    @Test
    public void readerWindowGetsTranslationLabelsThatAnInputMethodClears() throws Exception {
        screen("Good morning", "Read on");
        // Window id 7 of application type from the reader package starts translation of both lines
        // of the screen.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        await(() -> labels().equals(Arrays.asList("[en→zh-CN] Good morning", "[en→zh-CN] Read on")));
        // The second label lies over the second line's node, (10, 300)-(410, 360), and its
        // window's x equals that node's left edge, 10.
        assertEquals(10, ((WindowManager.LayoutParams) shown().get(1).getLayoutParams()).x);
        assertEquals(new Rect(10, 300, 410, 360), shown().get(1).getRect());
        // A content change from an input-method window, id 9 of another package, must remove every
        // label.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.ime", 9, AccessibilityWindowInfo.TYPE_INPUT_METHOD));
        idle();
        assertEquals(0, labels().size());
    }

    @Test
    public void otherAppsAndTheSameWindowAgainAreLeftAlone() throws Exception {
        screen("Hello");
        // An event from another package produces no labels, even though the active window holds
        // text.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.other", 5, AccessibilityWindowInfo.TYPE_APPLICATION));
        idle();
        assertEquals(0, labels().size());
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        await(() -> labels().equals(Arrays.asList("[en→zh-CN] Hello")));
        // New text, then a content change for the same window id 7: the old label stays and
        // "Changed" is never translated.
        screen("Changed");
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        idle();
        assertEquals(Arrays.asList("[en→zh-CN] Hello"), labels());
    }

    @Test
    public void aScrollLetTheSameWindowBeTranslatedAgain() throws Exception {
        screen("Page one");
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        await(() -> labels().equals(Arrays.asList("[en→zh-CN] Page one")));
        // A scroll lets window 7 be translated again; the 1000 ms wall sleep outlasts the delay
        // after a scroll, which the next test shows a second scroll breaking.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        Thread.sleep(1000);
        screen("Page two");
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        await(() -> labels().equals(Arrays.asList("[en→zh-CN] Page two")));
    }

    @Test
    public void aSecondScrollWithinTheDelayClearsTheLabels() throws Exception {
        screen("Page one");
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        await(() -> labels().equals(Arrays.asList("[en→zh-CN] Page one")));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        // Two scrolls back to back, within that delay, clear the labels instead of leading to a
        // new translation.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
        idle();
        assertEquals(0, labels().size());
    }

    @Test
    public void eachTextIsAskedOnceAndANarrowLabelKeepsItsLinesInside() throws Exception {
        // Synchronized because the HTTP server's threads add to the list while the test thread
        // reads it.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer google = googleAsking(asked);
        // Points translation at the stub so every requested text is recorded.
        System.setProperty("translate.host", "http://127.0.0.1:" + google.getAddress().getPort());
        try {
            // A heading holding a narrow line of text, and an empty input field without a hint.
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
            // The heading holds the narrow line inside its area; the empty field has no text and
            // no hint, so it must give no label and no request.
            AccessibilityNodeInfo heading = child(root, "Chapter one", new Rect(10, 200, 410, 400));
            child(heading, "Good morning everyone", new Rect(10, 300, 110, 360));
            child(root, "", new Rect(10, 500, 410, 560));
            shadowOf(service).setRootInActiveWindow(root);
            service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
            await(() -> labels().size() == 2);
            // Waits a little longer and idles so that any late second request for a text would
            // already be in the list before it is checked.
            Thread.sleep(300);
            idle();
            // Requests arrive in no fixed order, so a sorted copy is compared.
            List<String> texts = new ArrayList<>(asked);
            Collections.sort(texts);
            assertEquals(Arrays.asList("Chapter one", "Good morning everyone"), texts);
            assertEquals(2, labels().size());

            // 32 characters in 100 px wrap into 5 lines of 12 px within the 60 px label.
            TranslateTextView narrow = shown().get(1);
            // The 100 by 60 bitmap matches the narrow node's size, (10, 300)-(110, 360).
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
            narrow.draw(canvas);
            // The legacy canvas shadow records every drawText call, so the count of 5 is the
            // number of lines drawn, and each line's baseline must stay within the 60 px height.
            ShadowLegacyCanvas drawn = Shadow.extract(canvas);
            assertEquals(5, drawn.getTextHistoryCount());
            for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
                assertTrue(drawn.getDrawnTextEvent(i).y <= 60);
            }
        } finally {
            google.stop(0);
        }
    }

    @Test
    public void turningTheServiceOffWithTranslationsUnderwayEndsQuietly() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // Collects exceptions that go uncaught on any thread, so a crash in a translation thread
        // after the service is gone shows up as an entry.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            screen("Good night");
            service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, READER, 7, AccessibilityWindowInfo.TYPE_APPLICATION));
            // Destroys the service while the translation started by the event is still underway;
            // the 1000 ms sleep and idle give its threads time to finish before crashes are
            // checked.
            service.onDestroy();
            Thread.sleep(1000);
            idle();
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Puts back the handler that was in place, so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Google's endpoint answering as TranslateServer does, keeping each text it is asked. */
    private static HttpServer googleAsking(List<String> asked) throws Exception {
        // Binds to loopback on port 0, so the JDK picks a free port that the test reads back
        // through getAddress.
        HttpServer google = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        google.createContext("/", exchange -> {
            String q = "";
            // Takes the value of the last q parameter in the raw query and URL-decodes it before
            // recording it.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("q=")) {
                    q = URLDecoder.decode(pair.substring(2), "UTF-8");
                }
            }
            asked.add(q);
            // Replies with the JSON array [[["[en→zh-CN] " + q, q, null, null, 1]], null, "en"];
            // the Content-Length is the byte length of the UTF-8 encoding, not the character
            // count.
            byte[] reply = JSONArray.toJSONString(Arrays.asList(Collections.singletonList(
                    Arrays.asList("[en→zh-CN] " + q, q, null, null, 1)), null, "en")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        google.start();
        return google;
    }

    private static AccessibilityNodeInfo child(AccessibilityNodeInfo parent, String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setBoundsInScreen(bounds);
        ((ShadowAccessibilityNodeInfo) Shadow.extract(parent)).addChild(node);
        return node;
    }

    /** The reader's active window: a root holding one text node a line, 100 px apart. */
    private void screen(String... lines) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (int i = 0; i < lines.length; i++) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(lines[i]);
            node.setBoundsInScreen(new Rect(10, 200 + 100 * i, 410, 260 + 100 * i));
            ((ShadowAccessibilityNodeInfo) Shadow.extract(root)).addChild(node);
        }
        shadowOf(service).setRootInActiveWindow(root);
    }

    /** An event as the system sends it: its source node lies in a window of the given id and type. */
    private static AccessibilityEvent event(int type, String packageName, int windowId, int windowType) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        ((ShadowAccessibilityWindowInfo) Shadow.extract(window)).setType(windowType);
        ((ShadowAccessibilityWindowInfo) Shadow.extract(window)).setId(windowId);
        AccessibilityNodeInfo source = AccessibilityNodeInfo.obtain();
        source.setPackageName(packageName);
        source.setClassName("android.widget.TextView");
        ((ShadowAccessibilityNodeInfo) Shadow.extract(source)).setAccessibilityWindowInfo(window);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        event.setClassName("android.widget.TextView");
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        return event;
    }

    /** The translation labels on screen, top to bottom. */
    private static List<TranslateTextView> shown() {
        List<TranslateTextView> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root instanceof TranslateTextView) {
                shown.add((TranslateTextView) root);
            }
        }
        shown.sort((a, b) -> a.getRect().top - b.getRect().top);
        return shown;
    }

    private static List<String> labels() {
        List<String> texts = new ArrayList<>();
        shown().forEach(label -> texts.add(label.getDrawText()));
        return texts;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 500 rounds of 10 ms, about five seconds, idling each time; the final assertion's
     * message lists the labels shown, to tell what was on screen when it failed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(labels().toString(), condition.getAsBoolean());
    }
}
