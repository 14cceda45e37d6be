/*
 * Finds views by the text they show and drives the Robolectric main looper: texts walks the view
 * tree, text and shows build on it, click and longClick run the handler and then idle, and until
 * polls a condition while queued and delayed main-thread work runs.
 */
package com.dw.bluetalk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: find views by their text, and wait while background threads post to the main looper. */
final class Screen {
    private Screen() {}

    static List<TextView> texts(View root, String text) {
        List<TextView> out = new ArrayList<>();
        collect(root, text, out);
        return out;
    }

    private static void collect(View v, String text, List<TextView> out) {
        // Matches by substring, in depth-first order with each parent before its children.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    static TextView text(View root, String text) {
        List<TextView> all = texts(root, text);
        // Fails the test when nothing matches, and otherwise returns the first match in tree
        // order.
        assertTrue("no view shows \"" + text + "\"", all.size() > 0);
        return all.get(0);
    }

    static boolean shows(View root, String text) {
        // isShown is true only when the view and all its ancestors are visible, so hidden matches
        // don't count.
        for (TextView t : texts(root, text)) if (t.isShown()) return true;
        return false;
    }

    /** Clicks the view, or the nearest clickable parent. */
    static void click(View v) {
        View c = v;
        while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
        assertTrue("nothing clickable around " + v, c != null);
        c.performClick();
        // Runs what the click posted to the main looper before the test checks the screen.
        idle();
    }

    /** Long-presses the view, or the nearest long-clickable parent. */
    static void longClick(View v) {
        View c = v;
        while (c != null && !c.isLongClickable()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
        assertTrue("nothing long-clickable around " + v, c != null);
        c.performLongClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks about every 40 ms (20 ms of looper time, then 20 ms of sleep) for up to 15 seconds of
     * wall time, then fails naming what it waited for.
     */
    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The looper's clock moves with real time, so delayed posts run as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what);
    }
}
