/*
 * Exercises two screens that need no server. The first is the net counter screen, whose
 * NetCounterService alarm interval depends on whether the screen is shown. The second is
 * LocationAlertUi, which prints the coordinates and entering flag from its starting intent.
 * Services the activity starts are taken from the application's started-service queue and run by
 * hand, since Robolectric only records them.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import net.welnebex.android.WelneBex;
import net.welnebex.android.netcounter.model.Device;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.netcounter.service.NetCounterService;
import net.welnebex.android.ui.embee_pay.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The net counter screen and the location alert screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void netCounterShowsTheCountsAndSamplesFastOnlyWhileShown() {
        NetCounterModel model = ((WelneBex) app).netcounterApp.getAdapter(NetCounterModel.class);
        model.addReading(model.getInterface(Device.getDevice().getCell()), 2048, 512);
        // Kept to read the repeating alarm NetCounterService schedules.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Resuming MainActivity starts NetCounterService; that intent is run as start id 1.
        Intent counting = shadowOf(app).getNextStartedService();
        ServiceController<NetCounterService> service = Robolectric.buildService(NetCounterService.class, counting)
                .create().startCommand(0, 1);
        // While the screen is shown the sampling alarm repeats every 30000 ms.
        assertEquals(30000, alarms.getScheduledAlarms().get(0).interval);
        TextView detail = screen.get().findViewById(R.id.txtDetail);
        waitUntil(() -> detail.getText().length() > 0);
        // 2048 bytes are shown as 2.0 KB and 512 as 512 B; only the cell line and the start of the
        // WiFi line are checked.
        assertTrue(detail.getText().toString().startsWith("Cell (rmnet0)\n---- Total Tx=2.0 KB, Rx=512 B \nWiFi ("));

        screen.pause();
        // Pausing starts the service again; running that intent as start id 2 on the same instance
        // must replace the alarm, leaving one hourly RTC_WAKEUP alarm rather than adding a second.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.getScheduledAlarms().get(0).interval);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.getScheduledAlarms().get(0).type);
    }

    @Test
    public void locationAlertUiShowsThePositionAndWhetherItWasAnEntry() {
        Intent alert = new Intent(app, LocationAlertUi.class).putExtra(LocationAlertUi.EXTRA_LAT_KEY, 37.808)
                .putExtra(LocationAlertUi.EXTRA_LONG_KEY, -122.4177).putExtra("entering", true);
        LocationAlertUi screen = Robolectric.buildActivity(LocationAlertUi.class, alert).setup().get();
        // The expected text uses the same %f format, so it has six decimals (37.808000) and the
        // same locale separator as the screen.
        assertEquals(String.format("Lat=%f, Lang=%f", 37.808, -122.4177),
                ((TextView) screen.findViewById(R.id.txtLatLang)).getText().toString());
        assertEquals("Is Entering = true", ((TextView) screen.findViewById(R.id.txtIsEntering)).getText().toString());
    }
}
