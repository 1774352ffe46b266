package net.welnebex.android.netcounter;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.welnebex.android.netcounter.model.Device;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.netcounter.service.NetCounterService;

/**
 * The net counter's share of the application: the update policy, the counting service, and the
 * model and database it keeps.
 */
public class NetCounterApplication {

	private static final String TAG = "NetCounter";

	/**
	 * 1 while a screen is shown (fast sampling), 0 otherwise (hourly).
	 */
	private static int sUpdatePolicy = 0;

	private final Context mContext;

	private NetCounterModel mModel = null;

	private SQLiteDatabase mDb = null;

	public NetCounterApplication(Context context) {
		mContext = context;
	}

	public static void setUpdatePolicy(int policy) {
		sUpdatePolicy = policy;
	}

	public static int getUpdatePolicy() {
		return sUpdatePolicy;
	}

	/**
	 * Starts the counting service, which applies the update policy and counts once.
	 */
	public void startService() {
		mContext.startService(new Intent(mContext, NetCounterService.class));
	}

	/**
	 * @return The shared NetCounterModel (loaded from the database) or SQLiteDatabase, else null
	 */
	public synchronized <T> T getAdapter(Class<T> cls) {
		if (cls == SQLiteDatabase.class) {
			if (mDb == null) {
				mDb = new NetCounterModel.Database(mContext).getWritableDatabase();
			}
			return cls.cast(mDb);
		}
		if (cls == NetCounterModel.class) {
			if (mModel == null) {
				mModel = new NetCounterModel(Device.getDevice());
				mModel.load(getAdapter(SQLiteDatabase.class));
			}
			return cls.cast(mModel);
		}
		return null;
	}

	public void notifyForDebug(String msg) {
		Log.d(TAG, msg);
	}

}
