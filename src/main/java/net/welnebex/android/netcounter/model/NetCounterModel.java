/*
 * Builds three interfaces from the device, each with one Total counter, and keeps them in two
 * SQLite tables: interfaces holds each last kernel reading, counters the totals keyed by interface
 * and type. load fills the objects from both tables; addReading marks the model dirty when bytes
 * were added; insert writes the rows and update rewrites them, both clearing the dirty flag.
 * Registered listeners hear of loads, changes and started or ended operations. Static methods
 * schedule and cancel an hourly alarm that submits the usage.
 */
package net.welnebex.android.netcounter.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.welnebex.android.netcounter.service.SubmitNetUsageAlram;

/**
 * The counted interfaces of the device (cell, WiFi, Bluetooth) and their counters, kept in SQLite.
 */
public class NetCounterModel implements IModel {

	private static final String TABLE_INTERFACES = "interfaces";

	private static final String TABLE_COUNTERS = "counters";

	/**
	 * The constructor fixes the order as cell, WiFi, Bluetooth; lookups go by kernel name.
	 */
	private final List<Interface> mInterfaces = new ArrayList<Interface>();

	/**
	 * A copy-on-write list lets a listener be added or removed while a notification is looping
	 * over the list.
	 */
	private final List<IModelListener> mModelListeners = new CopyOnWriteArrayList<IModelListener>();

	private final List<IOperation> mOperationListeners = new CopyOnWriteArrayList<IOperation>();

	/**
	 * update only changes rows that exist, so while this is true the rows must first come from
	 * insert; load or insert sets it to false.
	 */
	private boolean mNew = true;

	private boolean mDirty = false;

	/**
	 * Set only by remove; nothing in this class sets it back.
	 */
	private boolean mDeleted = false;

	public NetCounterModel(Device device) {
		mInterfaces.add(new Interface(device.getCell(), "Cell"));
		mInterfaces.add(new Interface(device.getWiFi(), "WiFi"));
		mInterfaces.add(new Interface(device.getBluetooth(), "Bluetooth"));
	}

	public List<Interface> getInterfaces() {
		return mInterfaces;
	}

	/**
	 * @return The interface with this kernel name, or null
	 */
	public Interface getInterface(String name) {
		for (Interface intr : mInterfaces) {
			// If two interfaces share a name, the first one is returned.
			if (intr.getName().equals(name)) {
				return intr;
			}
		}
		return null;
	}

	/**
	 * Adds the kernel's byte counts of one interface; see Interface.addReading.
	 */
	public synchronized void addReading(Interface intr, long tx, long rx) {
		// The |= keeps the flag set, so a later reading that adds nothing does not hide unsaved
		// bytes.
		mDirty |= intr.addReading(tx, rx);
	}

	public boolean isNew() {
		return mNew;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public boolean isDirty() {
		return mDirty;
	}

	public synchronized void insert(SQLiteDatabase db) {
		for (Interface intr : mInterfaces) {
			// db.insert returns -1 instead of throwing when a row with this key already exists;
			// the flags are cleared either way.
			db.insert(TABLE_INTERFACES, null, interfaceValues(intr));
			for (Counter counter : intr.getCounters()) {
				db.insert(TABLE_COUNTERS, null, counterValues(intr, counter));
			}
		}
		mNew = false;
		mDirty = false;
	}

	public synchronized void update(SQLiteDatabase db) {
		for (Interface intr : mInterfaces) {
			db.update(TABLE_INTERFACES, interfaceValues(intr), "name = ?", new String[] { intr.getName() });
			for (Counter counter : intr.getCounters()) {
				// The type is passed as a string argument; SQLite compares it with the INTEGER
				// column by type affinity.
				db.update(TABLE_COUNTERS, counterValues(intr, counter), "interface = ? AND type = ?",
						new String[] { intr.getName(), String.valueOf(counter.getType()) });
			}
		}
		mDirty = false;
	}

	public synchronized void load(SQLiteDatabase db) {
		for (Interface intr : mInterfaces) {
			Cursor cur = db.query(TABLE_INTERFACES, new String[] { "last_tx", "last_rx" }, "name = ?",
					new String[] { intr.getName() }, null, null, null);
			// One stored interface row is enough to mark the whole model as not new.
			if (cur.moveToFirst()) {
				// Restores the last kernel reading, so the next addReading counts from it.
				// Example: stored last_tx 5000 and a kernel reading of 7000 add 2000.
				intr.mLast[0] = cur.getLong(0);
				intr.mLast[1] = cur.getLong(1);
				mNew = false;
			}
			cur.close();
			for (Counter counter : intr.getCounters()) {
				cur = db.query(TABLE_COUNTERS, new String[] { "tx", "rx" }, "interface = ? AND type = ?",
						new String[] { intr.getName(), String.valueOf(counter.getType()) }, null, null, null);
				if (cur.moveToFirst()) {
					// A counter with no stored row keeps its current value, which is zero on a
					// fresh model.
					counter.set(cur.getLong(0), cur.getLong(1));
				}
				cur.close();
			}
		}
		// The values just loaded match the database, so nothing is unsaved.
		mDirty = false;
		for (IModelListener listener : mModelListeners) {
			listener.modelLoaded(this);
		}
	}

	public synchronized void remove(SQLiteDatabase db) {
		// Every row in both tables is deleted, but the in-memory counts stay as they are.
		db.delete(TABLE_COUNTERS, null, null);
		db.delete(TABLE_INTERFACES, null, null);
		mDeleted = true;
	}

	public void addModelListener(IModelListener eventListener) {
		mModelListeners.add(eventListener);
	}

	public void removeModelListener(IModelListener eventListener) {
		mModelListeners.remove(eventListener);
	}

	public void addOperationListener(IOperation operationListener) {
		mOperationListeners.add(operationListener);
	}

	public void removeOperationListener(IOperation operationListener) {
		mOperationListeners.remove(operationListener);
	}

	public void notifyModelChanged() {
		for (IModelListener listener : mModelListeners) {
			listener.modelChanged(this);
		}
	}

	public void notifyOperationStarted() {
		for (IOperation listener : mOperationListeners) {
			listener.operationStarted();
		}
	}

	public void notifyOperationEnded() {
		for (IOperation listener : mOperationListeners) {
			listener.operationEnded();
		}
	}

	/**
	 * An hourly alarm to SubmitNetUsageAlram, which submits the counted usage.
	 */
	public static void setNetUsageAlram(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first alarm comes about an hour from now; an inexact alarm may be batched with
		// others, and RTC_WAKEUP wakes the device for it.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, getNetUsagePendingIntent(context));
	}

	public static void cancleNetUsageAlram(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getNetUsagePendingIntent(context));
	}

	private static PendingIntent getNetUsagePendingIntent(Context context) {
		// The same target and request code give an equal PendingIntent each time, so setting the
		// alarm again replaces the earlier one and cancel finds it.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, SubmitNetUsageAlram.class), 0);
	}

	private static ContentValues interfaceValues(Interface intr) {
		ContentValues values = new ContentValues();
		values.put("name", intr.getName());
		values.put("last_tx", intr.mLast[0]);
		values.put("last_rx", intr.mLast[1]);
		return values;
	}

	private static ContentValues counterValues(Interface intr, Counter counter) {
		ContentValues values = new ContentValues();
		values.put("interface", intr.getName());
		values.put("type", counter.getType());
		values.put("tx", counter.getBytes()[0]);
		values.put("rx", counter.getBytes()[1]);
		return values;
	}

	/**
	 * The database that holds the counters.
	 */
	public static class Database extends SQLiteOpenHelper {

		public Database(Context context) {
			// onUpgrade does nothing, so raising this version leaves the existing tables as they
			// are.
			super(context, "netcounter.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_INTERFACES
					+ " (name TEXT PRIMARY KEY, last_tx INTEGER, last_rx INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_COUNTERS
					+ " (interface TEXT, type INTEGER, tx INTEGER, rx INTEGER, PRIMARY KEY (interface, type))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
