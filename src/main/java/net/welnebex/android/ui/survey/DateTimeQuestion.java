/*
 * Shows a date picker, plus a time picker when the section's isRandom flag is set, prefilled from
 * the first question's stored response text; on save, writes the picked value back as DATE_FORMAT
 * text. load reuses the inflated view, wires the pickers' change listeners and resets
 * valueChanged. The listeners set valueChanged when the user edits, and save writes a value only
 * when that flag is set. save also checks the picked year against the section's min and max
 * answers, and records the message that getValidationMessage then returns.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class DateTimeQuestion implements ISurveyUI {

	/**
	 * The same pattern parses the stored answer in load and formats the new one in save. Z is a
	 * numeric zone offset, and T is a literal separator.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String RECEIVED_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
	public static final String RECEIVED_DATE_FORMAT = "yyyy-MM-dd";
	private static final String TAG = "DateProfile";
	private Calendar selectedDate = null;
	private Context context;
	private View view = null;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Section section;
	private boolean showTimeAlso = false;
	private boolean valueChanged = false;
	private String validationMsg = "Please select a date.";

	private Button btnDateTime;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {

		// The view is inflated once and reused, so later loads rebind the same pickers.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.survey_date_time, parent, false);
		}

		this.section = section;
		this.context = context;

		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker);

		// The section's isRandom flag is what decides whether a time is asked for.
		showTimeAlso = this.section.isRandom();
		if (!showTimeAlso) {
			timePicker.setVisibility(View.GONE);
		} else {
			timePicker.setVisibility(View.VISIBLE);
		}

		String sectionTitle = Utils.stringIsNullOrEmpty(section
				.getDisplayTitle()) ? "" : (Html.fromHtml(section
				.getDisplayTitle()) + "\n");
		CharSequence questionText = sectionTitle + Html.fromHtml(section.getDisplayQuestionText());
		question.setText(questionText);

		Date dateObj = null;
		// Stays at the current moment when there is no stored answer or it fails to parse, so the
		// picker opens on now.
		Calendar c = Calendar.getInstance();

		String selectedAns = section.getQuestions().get(0).getResponse()
				.getText();
		if (!Utils.stringIsNullOrEmpty(selectedAns)) {
			Log.i(TAG, "Current profile date value: " + selectedAns);
			DateFormat f = new SimpleDateFormat(DATE_FORMAT);

			try {
				// On a parse failure the error is logged and dateObj stays null, so the picker
				// shows the current date and valueChanged ends up false.
				dateObj = f.parse(selectedAns);
			} catch (ParseException e) {
				dateObj = null;
				Log.e(TAG, e.toString());
			}
		}

		try {

			if (dateObj != null) {
				c.setTime(dateObj);
				valueChanged = true;
			}

			// Shared with save, which overwrites its date and time fields from the pickers.
			selectedDate = c;
			datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH),
					new OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							Log.i("DateTime", "Time changed");
							dateTimeChanged();
						}
					});

			if (showTimeAlso) {
				// The time picker is set only when shown; a hidden one keeps whatever values it
				// had.
				timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
				timePicker
						.setOnTimeChangedListener(new OnTimeChangedListener() {

							@Override
							public void onTimeChanged(TimePicker view,
									int hourOfDay, int minute) {
								Log.i("DateTime", "Time changed");
								dateTimeChanged();
							}

						});
			}

		} catch (Exception e) {
		}

		// Setting the pickers' values can fire the change listeners. Resetting here means only
		// a stored answer or user edits after load count as a change.
		valueChanged = dateObj != null;

		return view;
	}

	private void dateTimeChanged() {
		valueChanged = true;
	}

	@Override
	public boolean save(Section section) {

		boolean hasValue = false;
		// Starts true when nothing changed, so an untouched picker skips the range check.
		boolean inRange = !valueChanged;

        // Covers a save that runs before any load.
        if (selectedDate == null) {
            selectedDate = Calendar.getInstance();
        }

		// If nothing changed since load, hasValue stays false, so only an optional section passes,
		// unanswered.
		if (valueChanged) {

			if (showTimeAlso) {
				selectedDate.set(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());
			} else {
				// Without a time picker the time is fixed at 00:15 in the default time zone.
				selectedDate.set(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(), 0, 15);
			}

			DateFormat f = new SimpleDateFormat(DATE_FORMAT);
			String ans = f.format(selectedDate.getTime());
			// The response is written before the range check, so a save that fails on range still
			// leaves the new text in it.
			section.getQuestions().get(0).getResponse().setText(
					ans);

			if (section.isRequired() && (ans == null || ans.equals(""))) {
				validationMsg = "Please select a date.";
			} else {
				hasValue = true;
			}

			// Min and max answers act as year bounds, and zero turns a bound off. For example,
			// with min 1900, max 2010 and a picked year of 2015, 2010 < 2015 fails and the message
			// reads "between 1900 and 2010".
			if ((section.getMaxAnswers() != 0
					&& section.getMaxAnswers() < datePicker.getYear())
					|| (section.getMinAnswers() != 0
					&& section.getMinAnswers() > datePicker.getYear())) {
				validationMsg = String
						.format("Year of the date must be between %d and %d.",
								section.getMinAnswers(),
								section.getMaxAnswers());
			} else {
				inRange = true;
			}
		}
		// An optional section passes with nothing changed. A required one passes only after a
		// change that is also within range.
		return (!section.isRequired() || hasValue) && inRange;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return this.validationMsg;
	}
}
