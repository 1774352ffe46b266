/*
 * On any broadcast, schedules one OnAlarmReceiver broadcast two minutes later that wakes the
 * device. It then calls NetCounterModel.setNetUsageAlram.
 */
package net.welnebex.android.netcounter.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.welnebex.android.netcounter.model.NetCounterModel;

public class OnBootReceiver extends BroadcastReceiver {

    /**
     * Two minutes in milliseconds: 2 × 60 × 1000 = 120000.
     */
    private static final long DELAY = 2 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent onAlarmintent = new Intent(context, OnAlarmReceiver.class);
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, onAlarmintent, 0);

        // Measured from time since boot, so wall clock changes do not move it.
        final long triggerAt = SystemClock.elapsedRealtime() + DELAY;
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        NetCounterModel.setNetUsageAlram(context);
    }

}
