package net.welnebex;

import android.os.AsyncTask;

import java.util.Date;

/**
 * Use AsycTask to implements a simple Timer.
 */
public class Timer extends AsyncTask<Void, Integer, Void> {
	public static interface TimerElasped {
		/**
		 * call back when the timer has fired.
		 * 
		 * @param which
		 *            A pointer to the timer.
		 * @param timeElaspeMili
		 *            How long the timer has elaspe.
		 */
		public void elasped(Timer which, long timeElaspeMili);
	}
	
	/**
	 * Both are absolute wall-clock times in milliseconds, so a system clock change shifts when the
	 * timer fires.
	 */
	private long startAt, elaspeAt;
	private TimerElasped callback;
	
	/**
	 * Start the timer.
	 * 
	 * @param timeMili
	 *            How long to wait before the timer has elasped.
	 * @param callback
	 *            The pointer to the call back interface which has the method to receive timer has fired.
	 */
	public void start (int timeMili, TimerElasped callback) {
		Date now = new Date ();		
		startAt = now.getTime ();
		// Starting at 1000 with timeMili 250 fires once the clock reads at least 1250.
		elaspeAt = startAt + timeMili;
		this.callback = callback;
		// An AsyncTask runs only once, so each Timer instance can be started only once.
		this.execute ();		
	}

	@Override
	protected Void doInBackground(Void... params) {		
		while (true) {
			try {
				// Polling every 50 ms means the callback can fire up to about 50 ms late.
				// Interrupts are ignored.
				Thread.sleep(50);
			} catch (InterruptedException e) {				
			}
			
			Date now = new Date ();
			long mili = now.getTime ();
			
			if (mili >= elaspeAt) {
				break;
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (callback != null) {
			Date now = new Date ();
			long mili = now.getTime ();
			// Reports the measured elapsed time, which can exceed the requested timeMili.
			callback.elasped (this, mili - startAt);
		}
		super.onPostExecute(result);
	}
}
