/*
 * Tests how NetCounterModel turns byte counts into totals. One test runs NetCounterService once.
 * It checks that the stored TOTAL for the Wi-Fi interface lies between the kernel counts read
 * before and after the run, and that a model reloaded from the database holds the same totals. The
 * operation listener marks the end of the counting pass, which the test waits for. The other test
 * feeds readings straight into a new model to show how differences and counter resets add up.
 */
package net.welnebex.android.netcounter.service;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import net.welnebex.android.WelneBex;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.netcounter.model.Counter;
import net.welnebex.android.netcounter.model.Device;
import net.welnebex.android.netcounter.model.IOperation;
import net.welnebex.android.netcounter.model.Interface;
import net.welnebex.android.netcounter.model.NetCounterModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The counting service against the kernel's per-interface byte counts. */
@RunWith(RobolectricTestRunner.class)
public class NetCounterServiceTest {

    /**
     * Reads the host's sysfs statistics and returns {tx, rx}. The test compares this array with
     * getBytes index by index, so index 0 is sent bytes and index 1 received bytes.
     */
    private static long[] kernel(String iface) throws Exception {
        String dir = "/sys/class/net/" + iface + "/statistics/";
        return new long[] {Long.parseLong(Files.readString(Paths.get(dir + "tx_bytes")).trim()),
                Long.parseLong(Files.readString(Paths.get(dir + "rx_bytes")).trim())};
    }

    @Test
    public void countingPassTurnsKernelBytesIntoStoredTotals() throws Exception {
        NetCounterApplication app = ((WelneBex) RuntimeEnvironment.getApplication()).netcounterApp;
        NetCounterModel model = app.getAdapter(NetCounterModel.class);
        AtomicBoolean ended = new AtomicBoolean();
        model.addOperationListener(new IOperation() {
            public void operationStarted() {}
            public void operationEnded() { ended.set(true); }
        });
        String wifi = Device.getDevice().getWiFi(); // no build.prop here: eth0
        long[] before = kernel(wifi);

        Robolectric.buildService(NetCounterService.class).create().startCommand(0, 1);
        waitUntil(ended::get);

        long[] after = kernel(wifi);
        long[] total = model.getInterface(wifi).getCounters().get(Counter.TOTAL).getBytes();
        // Traffic can happen between the two kernel reads, so the total only needs to fall within
        // the before and after bounds.
        for (int i = 0; i < 2; i++) assertTrue(before[i] <= total[i] && total[i] <= after[i]);
        // A separate model loaded from the database must hold the same totals, which shows the
        // pass stored them.
        NetCounterModel reloaded = new NetCounterModel(Device.getDevice());
        reloaded.load(app.getAdapter(SQLiteDatabase.class));
        assertArrayEquals(total, reloaded.getInterface(wifi).getCounters().get(Counter.TOTAL).getBytes());
    }

    @Test
    public void readingsAddOnlyWhatChangedAndSurviveACounterReset() {
        NetCounterModel model = new NetCounterModel(Device.getDevice());
        Interface cell = model.getInterface(Device.getDevice().getCell());
        model.addReading(cell, 100, 200);
        model.addReading(cell, 150, 260);
        model.addReading(cell, 10, 20); // rebooted: the kernel counts from 0 again
        // The first reading gives 100 and 200, and the second adds 50 and 60, reaching 150 and
        // 260. The third is lower than the last one, so it is taken as a fresh count from 0 and
        // adds 10 and 20 in full: 160 and 280.
        assertArrayEquals(new long[] {160, 280}, cell.getCounters().get(Counter.TOTAL).getBytes());
    }
}
