/*
 * Builds one HTML page from three string resources and shows it in a WebView above the check box.
 * The Done action and the back key both go through done, which reports the box's state and closes
 * the screen.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.ui.embee_pay.R;

/**
 * Explains what the app collects and asks whether it may. It always returns RESULT_OK with
 * "Extra_Accepted" set to the check box, whether the user taps Done or goes back.
 */
public class DataCollectOptIn extends WelneBexActivity {

	public static final String EXTRA_ACCEPTED = "Extra_Accepted";

	private CheckBox chkAccept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_collect_optin);

		ActionBar actionBar = (ActionBar) findViewById(R.id.optinActionbar);
		setHomeAction(actionBar);
		actionBar.addAction(new WelneBexAction(this, R.drawable.btn_ok) {
			@Override
			public void performAction(View view) {
				done();
			}
		});
		actionBar.setTitle(R.string.data_collection);

		WebView privacy = (WebView) findViewById(R.id.wvPrivacy);
		String html = "<p>" + getString(R.string.data_optin_msg) + "</p><p>"
				+ getString(R.string.optinAppMeteringMsg) + "</p><p>"
				+ getString(R.string.optinNetMeteringMsg) + "</p>";
		// The strings go into the HTML as they are, without escaping.
		privacy.loadData(html, "text/html", "utf-8");

		chkAccept = (CheckBox) findViewById(R.id.chkAccept);
	}

	@Override
	public void onBackPressed() {
		// Back is not passed to super, so it does not cancel; the result is set in done instead.
		done();
	}

	private void done() {
		Intent result = new Intent();
		result.putExtra(EXTRA_ACCEPTED, chkAccept.isChecked());
		setResult(RESULT_OK, result);
		finish();
	}
}
