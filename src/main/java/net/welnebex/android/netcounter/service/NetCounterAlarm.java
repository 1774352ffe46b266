/*
 * Schedules a repeating broadcast to the given receiver class at one of two rates: every 30
 * seconds in the HIGH state, or hourly in the LOW state. registerAlarm switches rates only when
 * the requested state differs from the current one. It reuses the same PendingIntent, so each new
 * schedule replaces the previous one.
 */
package net.welnebex.android.netcounter.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

import net.welnebex.android.WelneBex;
import net.welnebex.android.netcounter.NetCounterApplication;

public class NetCounterAlarm {

    public NetCounterAlarm(Service service, Class<? extends BroadcastReceiver> onAlarmReceiverClass) {
        mAm = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(service, onAlarmReceiverClass);
        mAs = PendingIntent.getBroadcast(service, 0, intent, 0);

        mApp = ((WelneBex) service.getApplication()).netcounterApp;
    }

    enum State {
        LOW, HIGH
    };

    private final AlarmManager mAm;

    private final PendingIntent mAs;

    private static final long INTER_STANDBY = AlarmManager.INTERVAL_HOUR;

    private static final long INTER_ACTIVE = 30000;

    private final NetCounterApplication mApp;

    private State mCurrentState = null;

    public State getCurrentState() {
        return mCurrentState;
    }

    /**
     * Returns true only when the state changed and a new alarm was set; asking for the current
     * state again does nothing. The state starts as null, so the first call always registers.
     */
    public boolean registerAlarm(State state) {
        boolean retVal = false;

        if (mCurrentState != state) {
            switch (state) {
                case HIGH:
                    registerActiveAlarm();
                    break;
                case LOW:
                    registerStandbyAlarm();
                    break;
            }
            mCurrentState = state;
            retVal = true;
        }

        return retVal;
    }

    private void registerActiveAlarm() {
        mApp.notifyForDebug("Register ACTIVE alarm");

        final long triggerAt = SystemClock.elapsedRealtime() + INTER_ACTIVE;
        mAm.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAt, INTER_ACTIVE, mAs);
    }

    /**
     * Fires at minute 59 of the current hour and then hourly, using RTC_WAKEUP so the device
     * wakes. If that moment has already passed, AlarmManager fires at once.
     */
    private void registerStandbyAlarm() {
        mApp.notifyForDebug("Register STANDBY alarm");

        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        final long triggerAt = calendar.getTimeInMillis();
        mAm.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, INTER_STANDBY, mAs);
    }

}
