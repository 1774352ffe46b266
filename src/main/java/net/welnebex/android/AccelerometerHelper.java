package net.welnebex.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.FloatMath;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * AccelerometerHelper class used for getting accelerometer data. This is singleton class - One can get an instance (indexed by name)
 * of this class by calling AccelerometerHelper.getInstance().
 * 
 *
 */
public class AccelerometerHelper implements SensorEventListener, Handler.Callback {
	private static final int QUIT = 1;
	private static final int PROCESS_ACC_DATA = 2;
		
	/**
	 * Instances are keyed by name. Only the context passed on the first call for a name is kept.
	 */
	static HashMap<String, AccelerometerHelper> singletonInstances = new HashMap<String, AccelerometerHelper>();
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mGravitySensor;
	  
	private float[] gravity;
	private Context context;
	private int dataLimit = 1000;
	private int dataCount = 0;
	private boolean gravityObtained = false;	 
	// Shows toasts on the thread that started the updates.
	Handler showToast;
	
	private boolean gettingUpdate = false;
	
	// A background thread and a handler are used for receiving Accelerometer data.
	// A handler running on the background thread will handle the Accelerometer data.
	// This is to avoid any processing taking place on the main thread. 
	Handler accDataHandler = null;	
	
	
	
	/**
	 * Constructor. Private.
	 * Users of this class should only get instance using static method getInstance().
	 * @param context Application context 
	 */
	private AccelerometerHelper(Context context) {
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);	    
		mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
	    this.context = context;
	    gravity = new float[3];
		// The log file is only scheduled for deletion when the VM exits. Appended data stays until
		// then.
		File file = SDCardUtils.getFile(context, "LOG", "AccData.txt");
		file.deleteOnExit();
	}
	
	public static AccelerometerHelper getInstance(String name, Context context){
		AccelerometerHelper helper = singletonInstances.get(name);
		
		// An existing instance is returned unchanged, whatever context is passed.
		if (singletonInstances.containsKey(name)){
			helper = singletonInstances.get(name);
		} else{
			helper = new AccelerometerHelper(context);
			singletonInstances.put(name, helper);
		}
		return helper;
	}

	/**
	 * Starts receiving accelerometer update event as well as create a thread and handler for receiving
	 * the Accelerometer data.
	 */
	public void startGettingUpdate(){
		if (!gettingUpdate){
		    // Only the gravity sensor is registered here. The accelerometer is registered after
		    // the first gravity reading arrives in handleMessage.
		    mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_GAME);
			gettingUpdate = true;
			
			// Run background thread which will process the Accelerometer Data.
			Thread serviceThread = new Thread(new Runnable() {	
				@Override
				public void run() {
					Looper.prepare();
					
					// accDataHandler is set on the background thread, so it may still be null just
					// after start. Events arriving before then are dropped in onSensorChanged.
					accDataHandler = new Handler(AccelerometerHelper.this);
					
					Looper.loop();
				}
			});
			serviceThread.start();
			
			// Handler bound to the calling thread.
			// This handler is used to display accel data as toasts.
			showToast = new Handler(new Handler.Callback() {	
				@Override
				public boolean handleMessage(Message msg) {
					
					String message = (String)msg.obj;
					Toast.makeText (context, message, Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}
	}
	
	public void stopGettingUpdate(){
		mSensorManager.unregisterListener(this);
		gettingUpdate = false;
		// accDataHandler is created asynchronously by the service thread, so it is null before the
		// first start and may still be null just after start. QUIT ends that thread's loop.
		if (accDataHandler != null){
			Message msg = accDataHandler.obtainMessage(QUIT);
			accDataHandler.sendMessage(msg);
		}
	}
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (accDataHandler != null){
			// The framework reuses the event object for later readings, so the background thread
			// gets this reading's sensor type, values and timestamp as copies.
			Message msg = accDataHandler.obtainMessage(PROCESS_ACC_DATA, event.sensor.getType(), 0, event.values.clone());
			msg.getData().putLong("timestamp", event.timestamp);
			accDataHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Override this function as the callback function for the Handler class.
	 * It is here where the Accelerometer data gets processed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		
		if (QUIT == msg.what){
			// Quits the background thread's own looper. Messages still queued after this are not
			// processed.
			Looper.myLooper().quit();
		}
		else if (PROCESS_ACC_DATA == msg.what){
			float[] values = (float[])msg.obj;
			
			// We first get the gravity to remove its value from acceleromter data.
			if (msg.arg1 == Sensor.TYPE_GRAVITY){
				// A single gravity reading seeds the filter, and then the gravity sensor is
				// swapped for the accelerometer.
				mSensorManager.unregisterListener(this, mGravitySensor);
				gravity[0] = values[0];
				gravity[1] = values[1];
				gravity[2] = values[2];
				
				mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			}
			else{
				float x = values[0];
				float y = values[1];
				float z = values[2];
				
				// Low-pass filter to track gravity.
				gravity[0] = 0.8f*gravity[0] + (1 - 0.8f)*x;
				// The weights sum to about 1. With gravity 9.8 and reading 10, the new gravity is
				// 0.8*9.8 + 0.2*10 = 9.84.
				gravity[1] = 0.8f*gravity[1] + (1 - 0.8f)*y;
				gravity[2] = 0.8f*gravity[2] + (1 - 0.8f)*z;
				
				// Subtracting the filtered gravity leaves only the linear acceleration.
				x -= gravity[0];
				y -= gravity[1];
				z -= gravity[2];
				  
				float linearMag = FloatMath.sqrt (x*x + y*y + z*z);
				float gravMag = FloatMath.sqrt (gravity[0]*gravity[0] + gravity[1]*gravity[1] + gravity[2]*gravity[2]);
							
				// Only samples with linear magnitude above 5 are toasted, written to the log, and
				// counted.
				if (linearMag > 5) {
					Calendar cal = Calendar.getInstance ();					
					String logLine = String.format ("%s %s  %.4f %.4f\n",
							Long.toString (cal.getTimeInMillis ()),
							Long.toString (msg.getData().getLong("timestamp")),
							linearMag,
							gravMag);				
					// The toast is shown on the thread that called startGettingUpdate, not on this
					// background thread.
					Message toastMessage = showToast.obtainMessage(1, logLine);
					showToast.sendMessage(toastMessage);
					
					
					SDCardUtils.appendToSdcard(this.context, logLine, "LOG", "AccData.txt");
					dataCount++;
					
					// The check is ">" rather than ">=", so updates stop after dataLimit + 1
					// logged samples, 1001 by default.
					if (dataCount > dataLimit){
						// Stop after receiving dataLimit accelerometer values.
						stopGettingUpdate();
					}
					
				}	
			}
		}
		
		return true;
	}
}
