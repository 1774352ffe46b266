/*
 * Shows a profile date in a DatePicker and writes the chosen date back as a yyyy-MM-dd string.
 * load parses the stored value in GMT and reads the year, month and day from a GMT calendar, so
 * the picker shows the calendar date that was stored. save builds a calendar from the picker
 * fields and formats it with the same pattern. The picker view is inflated once and cached, and
 * save reads from it, so load must run before save.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.ui.embee_pay.R;

/**
 * Loads dates stored as yyyy-MM-dd in GMT and saves them back in the same form.
 */
public class DateProfile implements IProfileEditor {
    private static final String TAG = "DateProfile";
    /**
     * Pattern used both to parse the stored value in load and to write it in save.
     */
    public static final String RECEIVED_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_FORMAT = "MM-dd-yyyy";

    private View view;

    public DateProfile() {
    }


    @Override
    public View load(ViewGroup parentView, Context applicationContext,
                     Profile profile) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(applicationContext);
            if (profile.isLangRTL()) {
                view = inflater.inflate(R.layout.date_profile_editor_rtl, parentView, false);
            } else {
                view = inflater.inflate(R.layout.date_profile_editor, parentView, false);
            }
        }
        String profileTitle = profile.getDisplayName();
        ImageView imageView = (ImageView) view.findViewById(R.id.profileTypeIcon);
        TextView question = (TextView) view.findViewById(R.id.profileQuestion);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        imageView.setImageDrawable(applicationContext.getResources().getDrawable(profile.getImageResourceId()));
        question.setText(profileTitle);

        // Stays null when the value is empty or cannot be parsed. In that case setTime throws
        // below, and the catch puts the picker on its fallback date.
        Date dateObj = null;
        Calendar c = Calendar.getInstance();
        if (!Utils.stringIsNullOrEmpty(profile.getValue())) {
            Log.i(TAG, "Current profile date value: " + profile.getValue());
            DateFormat f = new SimpleDateFormat(RECEIVED_DATE_FORMAT);
            TimeZone tz = TimeZone.getTimeZone("GMT");
            f.setTimeZone(tz);
            try {
                dateObj = f.parse(profile.getValue());
            } catch (ParseException e) {
                dateObj = null;
                Log.e(TAG, e.toString());
            }
        }
        try {
            // The calendar uses the parser's zone. For example, "2001-03-15" parses to midnight
            // GMT on that day, and reading the fields in GMT gives 2001, 2 (months count from
            // zero) and 15. Reading them in a zone west of GMT would give the 14th.
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
            c.setTime(dateObj);
            // DatePicker months count from zero, as Calendar months do, so the month is passed
            // through unchanged.
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        } catch (Exception ex) {
            //Fall back to a default date near the start of the Date/Time epoch.
            datePicker.updateDate(1970, 1, 1);
        }

        return view;
    }

    @Override
    public void save(Profile profile) {
        // Depends on the view cached by load, which must have run first.
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        //Lose focus so that the spinners "stop" to the selected value
        datePicker.clearFocus();


        // Uses the device zone. Only the date fields are formatted, so the time of day does not
        // matter. Picker values 2001, 2, 15 produce "2001-03-15".
        DateFormat f = new SimpleDateFormat(RECEIVED_DATE_FORMAT);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, datePicker.getYear());
        c.set(Calendar.MONTH, datePicker.getMonth());
        c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        profile.setValue(f.format(c.getTime()));


        Utils.hideSoftKeyboard(datePicker);
        Log.i(TAG, "ProfileDate set to " + profile.getValue());
    }
}
