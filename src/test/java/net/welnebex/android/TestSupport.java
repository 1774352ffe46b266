package net.welnebex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Shared test helpers: the app's tasks run on real background threads and report back on the main looper. */
public final class TestSupport {
    private TestSupport() {}

    /** Runs the main looper until the condition holds (tasks finish in the background meanwhile). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in time");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the tasks a test's screens started finish within that test (AsyncTask runs them one after another). */
    public static void drainTasks() {
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        waitUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The app's resources as a build whose string {@code id} is {@code value} would have them. */
    public static Resources withString(Resources base, int id, String value) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int asked) {
                return asked == id ? value : super.getString(asked);
            }
        };
    }
}
