/*
 * Each start command re-arms the alarm for the current update policy and queues one counting pass
 * on a single worker thread, so passes run one after another in start order. A pass reads each
 * interface's transmit and receive byte counts from sysfs and hands each pair to the shared model.
 * It then saves the model with insert or update and notifies listeners. The alarm is registered
 * with OnAlarmReceiver, which starts this service again when it fires.
 */
package net.welnebex.android.netcounter.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.welnebex.android.WelneBex;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.netcounter.model.Interface;
import net.welnebex.android.netcounter.model.NetCounterModel;

/**
 * Counts on each start: adds what the kernel counted on each interface since the last reading.
 * It keeps running so that its alarm keeps its state and is set again only when the policy changes.
 */
public class NetCounterService extends Service {

	private static final String TAG = "NetCounterService";

	private NetCounterApplication mApp;

	private NetCounterAlarm mAlarm;

	private ExecutorService mWorker;

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = ((WelneBex) getApplication()).netcounterApp;
		mAlarm = new NetCounterAlarm(this, OnAlarmReceiver.class);
		// One thread, so a pass queued while another runs waits its turn instead of reading the
		// same model at the same time.
		mWorker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Policy 1 selects the HIGH alarm state and any other value LOW; the alarm is registered
		// again on every start.
		mAlarm.registerAlarm(NetCounterApplication.getUpdatePolicy() == 1 ? NetCounterAlarm.State.HIGH
				: NetCounterAlarm.State.LOW);
		mWorker.execute(new Runnable() {
			public void run() {
				count();
			}
		});
		// START_STICKY asks the system to recreate the service after it is killed, which keeps the
		// alarm and worker in place.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown lets passes already queued finish but accepts no new ones.
		mWorker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void count() {
		NetCounterModel model = mApp.getAdapter(NetCounterModel.class);
		SQLiteDatabase db = mApp.getAdapter(SQLiteDatabase.class);
		// Started and ended bracket the pass; the finally block ends it even when reading or
		// saving throws.
		model.notifyOperationStarted();
		try {
			for (Interface intr : model.getInterfaces()) {
				long tx = readStatistic(intr.getName(), "tx_bytes");
				long rx = readStatistic(intr.getName(), "rx_bytes");
				// An interface that is down or absent has no statistics
				if (tx >= 0 && rx >= 0) {
					model.addReading(intr, tx, rx);
				}
			}
			// A model never stored is inserted; one already stored is written only when isDirty
			// reports a change.
			if (model.isNew()) {
				model.insert(db);
			} else if (model.isDirty()) {
				model.update(db);
			}
			model.notifyModelChanged();
		} finally {
			model.notifyOperationEnded();
		}
	}

	/**
	 * @return The kernel's count in /sys/class/net/<iface>/statistics/<name>, or -1
	 */
	private static long readStatistic(String iface, String name) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/sys/class/net/" + iface + "/statistics/" + name));
			// On an empty file readLine returns null and trim throws, and a line that is not a
			// number throws NumberFormatException; both reach the catch and give -1.
			return Long.parseLong(br.readLine().trim());
		} catch (Exception e) {
			Log.d(TAG, "No " + name + " for " + iface);
			return -1;
		} finally {
			// br is still null when the file could not be opened, so there is nothing to close.
			if (br != null) {
				try {
					br.close();
				} catch (final IOException e) {
				}
			}
		}
	}

}
