/*
 * Displays a proximity alert: the latitude and longitude from the intent extras, and whether the
 * alert fired on entering the area.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import net.welnebex.android.ui.embee_pay.R;

public class LocationAlertUi extends WelneBexActivity {
	
	public static final String EXTRA_LAT_KEY = "LOCATIONALERT_EXTRA_LAT";
	public static final String EXTRA_LONG_KEY = "LOCATIONALERT_EXTRA_LONG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.location_alert);
		TextView txtLatLang = (TextView)findViewById(R.id.txtLatLang);
		TextView txtIsEntering= (TextView)findViewById(R.id.txtIsEntering);
		Intent intent = this.getIntent();
		// Missing coordinates show as 0, and a missing entering flag as false.
		double lat = intent.getDoubleExtra(EXTRA_LAT_KEY, 0);
		double lng = intent.getDoubleExtra(EXTRA_LONG_KEY, 0);
		// %f prints six decimals in the default locale, so the defaults show as "Lat=0.000000,
		// Lang=0.000000".
		txtLatLang.setText(String.format("Lat=%f, Lang=%f",lat,lng));
		boolean isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		txtIsEntering.setText(String.format("Is Entering = %s", isEntering));
		
     }

}
