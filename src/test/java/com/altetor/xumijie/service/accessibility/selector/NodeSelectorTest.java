/*
 * Tests the extractor's star pointer end to end on a 360 by 800 mdpi screen. setUp connects the
 * service, enables accessibility and gives the service one window whose root holds a large text
 * node with the smaller SEND node inside its area. dragStarOntoSend opens the extractor toolbar,
 * drags its float button and replays the accessibility events the button sent back into the
 * service, the way the system would. The first test checks which node is marked and the screenshot
 * request handed to the capture handler. The second goes through the consent activity and the
 * screenshot service, then checks the crop in the sheet and the back action when the sheet closes.
 */
package com.altetor.xumijie.service.accessibility.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.altetor.extractoruiapp.ViewIds;
import com.altetor.extractoruiapp.jieba.TabbedBottomSheetDialog;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.screenshotapp.Fragment.ScreenShotForegroundService;
import com.altetor.screenshotapp.Fragment.ServiceIntermediator;
import com.altetor.screenshotapp.ShotStartUpActivity;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.overlay.FluentRectView;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.contracts.FloatButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ExtractorToolbarItems;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import devicestub.ScreenDevice;

/**
 * The extractor's pointer: the star dragged from the extractor toolbar's button picks a node of the
 * screen's windows, and the pick is captured (mode 10 of the screenshot service) into the sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
public class NodeSelectorTest {
    /** The node the star is dragged onto: no text, so its label is its description. */
    private static final Rect SEND = new Rect(40, 150, 200, 250);

    private BangAccessibilityService service;
    private AccessibilityManager accessibility;
    private ServiceController<ScreenShotForegroundService> shotService;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        service = TestSupport.connectService();
        accessibility = (AccessibilityManager) service.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Enables the manager so views may send accessibility events; the shadow keeps a list of
        // those sent, which dragStarOntoSend reads and replays.
        shadowOf(accessibility).setEnabled(true);
        // Another app's window: a text and, over it, a smaller button.
        AccessibilityNodeInfo root = node(null, new Rect(0, 0, 360, 800));
        // The text node covers (20, 100)-(340, 400) and SEND covers (40, 150)-(200, 250), so a
        // point inside SEND lies in both nodes; the first test expects SEND, the smaller one, to
        // be picked.
        node(root, new Rect(20, 100, 340, 400)).setText("你好世界");
        node(root, SEND).setContentDescription("发送");
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setRoot(root);
        // getWindows on the service now returns only this window.
        shadowOf(service).setWindows(Collections.singletonList(window));
    }

    @After
    public void tearDown() {
        // Stays null in the first test, which never builds the screenshot service.
        if (shotService != null) {
            shotService.destroy();
        }
        // ServiceIntermediator is a shared singleton, so the cutout handler and shot callback one
        // test installs would otherwise still be set in the next.
        ServiceIntermediator.getInstance().setCutoutHandler(null);
        ServiceIntermediator.getInstance().setShotCallback(null);
        idle();
    }

    /**
     * Every node is visible to the user and belongs to "com.example.notes", the package the first
     * test expects in the screenshot request; a null parent makes the node a root.
     */
    private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        node.setPackageName("com.example.notes");
        if (parent != null) {
            shadowOf(parent).addChild(node);
        }
        return node;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An id of 0 tests each window's root view itself rather than a descendant; the first view of
     * the wanted type wins, and null means no window holds one.
     */
    private static <T extends View> T window(Class<T> type, int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = id == 0 ? root : root.findViewById(id);
            if (type.isInstance(found)) {
                return type.cast(found);
            }
        }
        return null;
    }

    /** The activity the capture starts, half a second after the confirm, off the main thread. */
    private static Intent startedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /**
     * obtain puts the point into both the raw and the local coordinates; offsetLocation then
     * shifts only the local ones to (25, 25), so the raw point still gives the finger's place on
     * screen.
     */
    private static MotionEvent touch(long time, int action, float rawX, float rawY) {
        MotionEvent event = MotionEvent.obtain(time, time, action, rawX, rawY, 0);
        // The finger stays at (25, 25) of the button, which follows it.
        event.offsetLocation(25 - rawX, 25 - rawY);
        return event;
    }

    /**
     * Picks "应用" on the extractor toolbar, drags its button so that the star lands on SEND, holds
     * still and lifts; the accessibility events the button sent reach the service as the system
     * hands them on (with their source's node). Returns the frame's colour after the hold.
     */
    private int dragStarOntoSend() throws Exception {
        // Builds the toolbar at (0, 0) with top-start gravity, so its window sits in the screen's
        // top-left corner.
        FloatBarBuilder bar = ExtractorToolbarItems.getInstance().create(service, 0, 0, Gravity.TOP | Gravity.START);
        bar.show();
        idle();
        GridView grid = window(GridView.class, R.id.FloatBarGride);
        // Clicks the item at position 2, as the method's doc describes, after which a FloatButton
        // window exists for the drag.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        idle();
        FloatButton button = window(FloatButton.class, 0);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // Counts the events sent so far so that only those the drag produces are replayed
        // afterwards.
        int sent = shadowOf(accessibility).getSentAccessibilityEvents().size();
        long t = SystemClock.uptimeMillis();
        // The star trails the button 80 px up-left: a finger at (200, 300) puts it at about (100, 200).
        float[][] path = {{at[0] + 25, at[1] + 25}, {280, 450}, {240, 380}, {200, 300}, {200, 300}};
        for (int i = 0; i < path.length; i++) {
            button.dispatchTouchEvent(touch(t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, path[i][0], path[i][1]));
            idle();
            Thread.sleep(50);
        }
        // Runs 1300 ms of main-looper time with the finger still before the lift; the colour read
        // later is the one shown after this hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        button.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 200, 300));
        idle();

        // The private nodeSelector field is read so the loop below can watch the size of its nodes
        // list.
        NodeSelector selector = ReflectionHelpers.getField(service, "nodeSelector");
        List<AccessibilityEvent> events = shadowOf(accessibility).getSentAccessibilityEvents();
        int colour = 0;
        // Each replayed event gets as its source node the node made from the view that sent it,
        // because the service reads the event's source.
        for (AccessibilityEvent event : events.subList(sent, events.size())) {
            ShadowAccessibilityRecord record = Shadow.extract(event);
            record.setSourceNode(record.getSourceRoot().createAccessibilityNodeInfo());
            service.onAccessibilityEvent(event);
            // For events of type 136 the loop waits up to 200 rounds of 10 ms for the selector's
            // list to reach 3 entries, the number of nodes in setUp's window, since the list is
            // filled apart from the test thread.
            for (int i = 0; i < 200 && event.getEventType() == 136 && ((List<?>) ReflectionHelpers.getField(selector, "nodes")).size() < 3; i++) {
                Thread.sleep(10);
            }
            idle();
            // For events of type 546 the paint colour of the FluentRectView overlay is taken right
            // after the event is handled; the first test expects red there.
            if (event.getEventType() == 546) {
                colour = ((Paint) ReflectionHelpers.getField(FluentRectView.getInstance(service), "paint")).getColor();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return colour;
    }

    @Test
    public void starPicksTheSmallestNodeUnderItAndConfirmCapturesIt() throws Exception {
        int marked = dragStarOntoSend();
        assertEquals(Color.RED, marked);
        assertEquals(SEND, FluentRectView.getInstance(service).getCurrentRect());

        // The started activity's class must be ShotStartUpActivity.
        Intent started = startedActivity();
        assertEquals(ShotStartUpActivity.class.getName(), started.getComponent().getClassName());
        // The capture thread posts the mode right after starting the activity.
        EventMessage mode = null;
        for (int i = 0; i < 500 && mode == null; i++) {
            Thread.sleep(10);
            mode = EventBus.getDefault().getStickyEvent(EventMessage.class);
        }
        assertEquals("message_shotscreen_extrac_ui_cut", mode.getMessage());
        // Running the cutout handler makes the shot callback a ScreenshotHandler whose request
        // carries the node's description as its label, since SEND has no text.
        ServiceIntermediator.getInstance().runCutoutHandler();
        ScreenshotRequest request = ((ScreenshotHandler) ServiceIntermediator.getInstance().getShotCallback()).request;
        assertEquals("发送", request.label);
        assertEquals(SEND, request.rect);
        assertEquals("com.example.notes", request.packageName);

        // A frame shorter than the node reaches down (one taken before the screen turned): the crop ends at its edge.
        ServiceIntermediator.getInstance().getShotCallback().onBitmap(Bitmap.createBitmap(360, 200, Bitmap.Config.ARGB_8888));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TabbedBottomSheetDialog);
        Bitmap crop = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(ViewIds.image_view)).getDrawable()).getBitmap();
        assertEquals(Arrays.asList(SEND.width(), 200 - SEND.top), Arrays.asList(crop.getWidth(), crop.getHeight()));
    }

    @Test
    public void captureCropsTheScreenToTheNodeAndClosingTheSheetPressesBack() throws Exception {
        // What the other app's window shows: red left of x = 120, blue right of it.
        TestSupport.showRedBlueScreen(service, 360, 800, 120);
        idle();
        dragStarOntoSend();

        // The system starts the activity; the user allows the capture; the service it asks for starts.
        Activity consent = Robolectric.buildActivity(ShotStartUpActivity.class, startedActivity()).setup().get();
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(consent).getNextStartedActivityForResult();
        shadowOf(consent).receiveResult(asked.intent, Activity.RESULT_OK, ScreenDevice.consentResult());
        idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent startService = shadowOf(app).getNextStartedService();
        // Other services may have been started first, so started services are skipped until the
        // screenshot service's intent comes up.
        while (!startService.getComponent().getClassName().equals(ScreenShotForegroundService.class.getName())) {
            startService = shadowOf(app).getNextStartedService();
        }
        // Builds and starts the screenshot service from the intent it was asked with, so it can
        // take the frame that fills the sheet.
        shotService = Robolectric.buildService(ScreenShotForegroundService.class, startService).create().startCommand(0, 1);
        idle();

        TabbedBottomSheetDialog sheet = (TabbedBottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet has to open on the page at index 2 of its ViewPager.
        assertEquals(2, ((ViewPager) sheet.findViewById(ViewIds.viewPager)).getCurrentItem());
        Bitmap crop = ((BitmapDrawable) ((ImageView) sheet.findViewById(ViewIds.image_view)).getDrawable()).getBitmap();
        assertEquals(SEND.width(), crop.getWidth());
        assertEquals(SEND.height(), crop.getHeight());
        assertEquals(Color.RED, crop.getPixel(79, 50));
        assertEquals(Color.BLUE, crop.getPixel(80, 50));

        sheet.findViewById(ViewIds.closeButton).performClick();
        idle();
        // Closing the sheet performs exactly one global action, BACK, and no other.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }
}
