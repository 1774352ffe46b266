/*
 * Runs a stopwatch for the section's first question and saves the elapsed time as "mm:ss" text in
 * its response. load restores any saved time into milisPassed and the display. One listener serves
 * both buttons, telling them apart by their tags: Start toggles between running and stopped, and
 * Reset stops the timer and zeroes it. SS_Timer schedules ticks on a background Timer and posts
 * formatted times through a Handler to handleMessage, which updates the display. save stops a
 * running timer, then accepts the shown text unless the section is required and the display still
 * reads "00:00".
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.Closeable;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class TimerQuestion implements ISurveyUI,Handler.Callback {

	private View view;
	private Context context;
	private TextView txtTimer;
	private Button btnStart;
	private Button btnReset;
	String validationMsg = "Please start timer to give answer.";
	private SS_Timer timer;
	Section section;
	/**
	 * Elapsed time carried between runs; each new SS_Timer starts from it, so Stop then Start
	 * resumes the count instead of starting over.
	 */
	private long milisPassed =0;

	@Override
	public View load(ViewGroup container, Context context, Survey survey,
			Section section) {
		this.context = context;
		this.section=section;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			
				view = inflater.inflate(R.layout.survey_timer, container, false);

		}

		TextView instruction = (TextView) view.findViewById(R.id.surveyQuestion);

		String sectionTitle = Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? ""
				: Html.fromHtml(section.getDisplayTitle()) + "\n";
		CharSequence questionText = sectionTitle
				+ Html.fromHtml(section.getDisplayQuestionText());
		instruction.setText(questionText);

		txtTimer = (TextView) view.findViewById(R.id.txtTimer);
		btnStart = (Button) view.findViewById(R.id.btnStart);
		btnReset = (Button) view.findViewById(R.id.btnReset);
		// Reset keeps a fixed tag, while the Start button's tag switches between started and
		// stopped; the shared listener branches on these tags.
		btnReset.setTag("reset");
		
		
		
		
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/digital-7 (mono).ttf");
		txtTimer.setTypeface(myTypeface);
		 
		String savedTime = section.getQuestions().get(0).getResponse()
				.getText();
		if(Utils.stringIsNullOrEmpty(savedTime)){
			savedTime = "00:00";
		}
		// A saved "02:30" splits into 2 and 30, giving (2*60+30)*1000 = 150000 ms.
		String[] timeParts = savedTime.split(":");
		// A saved value that does not parse is ignored here but is still shown as-is below.
		try {
			int min = Integer.parseInt(timeParts[0]);
			int sec = Integer.parseInt(timeParts[1]);
			milisPassed = (min * 60 + sec) * 1000;
			if (milisPassed > 0)
				btnReset.setEnabled(true);
		
		} catch (Exception e) {

		}

		txtTimer.setText(savedTime);

		View.OnClickListener btnListner = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				// Reset always acts as a stop, even when no timer is running; Start acts as a stop
				// only while tagged started.
				if ("started".equals(btn.getTag()) || "reset".equals(btn.getTag())) {
					//stop
					if (timer != null){
						// Only a live timer reports elapsed time; otherwise the last value is
						// kept.
						milisPassed = timer.stop();
					}
					//make start button enable
					btnStart.setText("Start");
					btnStart.setTag("stopped");
					if ("reset".equals(btn.getTag())) {
						txtTimer.setText("00:00");
						milisPassed = 0;
						btnReset.setEnabled(false);
						
					}
					
				} else {
					
					// A fresh SS_Timer is made for each run, because a cancelled java.util.Timer
					// cannot be scheduled again.
					timer = new SS_Timer();
				
					//start
					timer.start(0, TimerQuestion.this, milisPassed);
					btnStart.setText("Stop");
					btnStart.setTag("started");
					btnReset.setEnabled(true);
					
				}

			}
		};

		btnStart.setOnClickListener(btnListner);
		btnReset.setOnClickListener(btnListner);

		return view;
	}

	@Override
	public boolean handleMessage(Message msg) {

		// msg.obj carries the "mm:ss" string built by the timer task.
		String timePassed = (String) msg.obj;

		txtTimer.setText(timePassed);

		return false;
	}

	@Override
	public boolean save(Section section) {
		if ("started".equals(btnStart.getTag())) {
			// need to stop..user forget to stop it.
			timer.stop();
			btnStart.setText("Start");
			btnStart.setTag("stopped");
		}
		boolean valid;
		// Validation checks the displayed text, so a required section fails while the display
		// still reads 00:00, even if a few hundred milliseconds passed.
		if (section.isRequired() && "00:00".equals(txtTimer.getText().toString())) {
			valid = false;
		} else {
			valid = true;
		}

		if (valid) {
			section.getQuestions().get(0).getResponse()
					.setText(txtTimer.getText().toString());
		}
		return valid;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	public boolean needsScrollingContainer() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return validationMsg;
	}

	@Override
	public boolean goingBack()
	{
		return true;
	}
	/**
	 * Wraps a java.util.Timer and a Handler; each instance serves one start/stop cycle.
	 */
	static class SS_Timer implements Closeable{

		Timer timer = null;
		Handler handler = null;
		long startedAt;

		private SS_Timer() {
		}

		public void start(int interval, Handler.Callback callback, long milisPassed) {

			timer = new Timer();
			// The Handler binds to the calling thread's looper, which here is the UI thread of the
			// click listener, so display updates run there.
			handler = new Handler(callback);

			// Backdating the start by the earlier elapsed time lets the count continue: with
			// 150000 ms passed, the first tick shows 02:30.
			startedAt = Calendar.getInstance().getTimeInMillis()- milisPassed;
			// posts the elapsed time as "mm:ss" to the handler every 250 ms
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					long now = Calendar.getInstance().getTimeInMillis();

					Message msg = handler.obtainMessage(0);
					
					// With 150000 ms elapsed, 150 seconds split into 2 minutes and 30 seconds,
					// shown as 02:30.
					int totalSecs = (int)(now - startedAt)/1000;
					int min = totalSecs / 60;
					int secs = totalSecs % 60;

					msg.obj = String.format("%02d:%02d", min, secs);
					handler.sendMessage(msg);

				}
			};
			// Runs at once and then every 250 ms, so the shown seconds lag the real time by at
			// most a quarter second.
			timer.schedule(task, 0, 250);

		}

		public long stop() {

			long now = Calendar.getInstance().getTimeInMillis();

			 // Measured before cancelling, so the returned time matches the moment of the stop.
			 long milisPassed = now-  startedAt;
			
			// Cancels the timer first, then drops ticks that are queued but not yet handled.
			close();
			if (handler != null)
				handler.removeMessages(0);

			return milisPassed;
		}
		@Override
		public void close() {
			if(timer!=null){
				timer.cancel();
			}
		}
	}

}
