/*
 * Launches the app under Robolectric as the launcher would, follows it to the screen it settles on
 * and prints that screen's text. start resolves the manifest's launch intent and builds that
 * activity. It then loops: each pass idles the main looper for 200 ms of clock time and switches
 * to any activity the current screen started. print walks the final screen's view tree
 * depth-first.
 */
package net.welnebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StubServer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the backend replacement, launches the app as Android does (the
 * launcher activity of the manifest), follows it to the screen it routes to and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // At most 50 passes, so 10 s of looper time per screen, since the counter restarts on each
        // new screen.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                // A finishing screen keeps waiting for its successor. Any other screen counts as
                // settled once i passes 10, which is after 12 quiet passes, or 2.4 s.
                if (screen.isFinishing()) continue;
                if (i > 10) break;
                continue;
            }
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Restarting the count gives the new screen its own full wait; the loop's increment
            // then makes it 1.
            i = 0;
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Returning here skips the view and its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The text if it is not empty, otherwise the hint in brackets, otherwise nothing, and
            // empty results are not printed.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (shown.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children get the same indent, so the printed list is flat, not nested.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
