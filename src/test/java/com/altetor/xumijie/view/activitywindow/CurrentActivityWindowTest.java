/*
 * Drives the current-activity window end to end: two packages are installed in the shadow package
 * manager, the tool toolbar's second item opens the window, and window-state accessibility events
 * sent to the service fill its list. The test covers a repeated screen, an uninstalled package,
 * the list keeping its last three rows, copying a row, pausing, hiding to a floating icon and
 * back, and closing. The close runs in finally, so the window is removed even when an assert
 * fails.
 */
package com.altetor.xumijie.view.activitywindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ToolToolbarItems;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The current-activity window, opened from the tool toolbar and fed by the service's window changes. */
@RunWith(RobolectricTestRunner.class)
public class CurrentActivityWindowTest {

    @Test
    public void listsLastThreeScreensCopiesRowAndHidesToIconAndBack() throws Exception {
        // Only installed packages produce rows; org.sample.unknown is left out on purpose.
        for (String app : new String[] {"org.sample.notes", "org.sample.mail"}) {
            install(app);
        }
        BangAccessibilityService service = TestSupport.connectService();
        FloatBarBuilder bar = ToolToolbarItems.getInstance().create(service, 0, 0, 0);
        bar.show();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = toolbarGrid();
        // Item 1 of the tool toolbar opens the current-activity window.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        CurrentActivityWindow window = CurrentActivityWindow.getInstance(service);
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(window));
        try {
            switchTo(service, "org.sample.notes", "org.sample.notes.ListActivity");
            switchTo(service, "org.sample.notes", "org.sample.notes.ListActivity"); // the same screen again: no new row
            switchTo(service, "org.sample.mail", "org.sample.mail.InboxActivity");
            switchTo(service, "org.sample.unknown", "org.sample.unknown.Gone"); // no such app: no row
            switchTo(service, "org.sample.notes", "org.sample.notes.EditActivity");
            switchTo(service, "org.sample.mail", "org.sample.mail.ComposeActivity");
            ListView list = allOf(window, ListView.class).get(0);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                titles.add(((ActivityItem) list.getAdapter().getItem(i)).getTitle());
            }
            // Four rows are recorded (notes List, mail Inbox, notes Edit, mail Compose) and only
            // the last three are kept, so ListActivity drops out.
            assertEquals(Arrays.asList("org.sample.mail:org.sample.mail.InboxActivity",
                    "org.sample.notes:org.sample.notes.EditActivity", "org.sample.mail:org.sample.mail.ComposeActivity"), titles);

            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
            // A tapped row copies its title and a second line, joined by a newline.
            assertEquals("org.sample.mail:org.sample.mail.InboxActivity\nandroid.widget.FrameLayout",
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // Indices rely on allOf's pre-order walk following the layout order of the buttons.
            List<ImageButton> buttons = allOf(window, ImageButton.class); // close, hide, pause
            buttons.get(2).performClick(); // paused: screens are not listed
            switchTo(service, "org.sample.notes", "org.sample.notes.ListActivity");
            // While paused the new event adds nothing: still three rows, with Compose last.
            assertEquals(3, list.getAdapter().getCount());
            assertEquals("org.sample.mail:org.sample.mail.ComposeActivity", ((ActivityItem) list.getAdapter().getItem(2)).getTitle());
            // A second click on the pause button resumes listing.
            buttons.get(2).performClick();

            buttons.get(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            FloatingIcon icon = FloatingIcon.getInstance(service);
            // Hiding the window leaves it attached but GONE, with the floating icon shown in its
            // own window.
            assertEquals(View.GONE, window.getVisibility());
            assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(icon));
            assertEquals(View.VISIBLE, icon.getVisibility());

            icon.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A click on the icon swaps the two back.
            assertEquals(View.VISIBLE, window.getVisibility());
            assertEquals(View.GONE, icon.getVisibility());
        } finally {
            allOf(window, ImageButton.class).get(0).performClick(); // close
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(window));
    }

    @After
    public void tearDown() {
        // Stops the services started during the test.
        TestSupport.destroyStartedServices();
    }

    private static void switchTo(BangAccessibilityService service, String packageName, String activity) {
        // Runs the main looper after the event so the window's list update happens before the next
        // step.
        service.onAccessibilityEvent(TestSupport.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, packageName, activity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Each installed package also gets an application icon.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
    }

    private static GridView toolbarGrid() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.FloatBarGride) != null) {
                // Returns the first window's toolbar grid and fails the test when none is shown.
                return root.findViewById(R.id.FloatBarGride);
            }
        }
        throw new AssertionError("no toolbar shown");
    }

    private static <T extends View> List<T> allOf(View view, Class<T> type) {
        // Pre-order depth-first search, so results come in layout order, starting with the view
        // itself when it matches.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(allOf(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
