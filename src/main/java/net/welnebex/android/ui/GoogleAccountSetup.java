/*
 * onCreate registers the receiver and shows the connected view when an account name is stored and
 * C2DM holds a non-empty registration id, otherwise the account picker. Next on the picker stores
 * the checked account, shows progress and starts registration; Disconnect on the connected view
 * starts unregistration. Each outcome broadcast hides the progress and then switches views or, on
 * failure, only shows a toast. The disconnecting flag picks which failure message is used.
 */
package net.welnebex.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;

import net.welnebex.ResourceFinder;
import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.ui.embee_pay.R;

/**
 * Connects a Google account of the device to push notifications. The chosen account is kept as
 * "accountName" in DeviceRegistrar's preferences, which it sends with the registration; the
 * outcome arrives as DeviceRegistrar's "com.google.ctp.UPDATE_UI" broadcast.
 */
public class GoogleAccountSetup extends WelneBexActivity {

	public static final String UPDATE_UI_ACTION = "com.google.ctp.UPDATE_UI";
	private static final String SENDER_ID = "push-sender@mail.example";

	private ListView accountList;

	/**
	 * Set by Disconnect and cleared by every broadcast, so only the first failure after a
	 * disconnect uses the disconnect message.
	 */
	private boolean disconnecting = false;

	private final BroadcastReceiver updateUIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showTaskRunningProgress(false, null);
			// C2DMReceiver.onError sends no status at all.
			int status = intent.getIntExtra(DeviceRegistrar.STATUS_EXTRA, DeviceRegistrar.ERROR_STATUS);
			if (status == DeviceRegistrar.REGISTERED_STATUS) {
				showConnected();
			} else if (status == DeviceRegistrar.UNREGISTERED_STATUS) {
				Toast.makeText(context, R.string.pushnotif_disconnect, Toast.LENGTH_SHORT).show();
				showSelectAccount();
			} else if (status == DeviceRegistrar.AUTH_ERROR_STATUS || status == DeviceRegistrar.AUTH_CANCELED_STATUS) {
				Toast.makeText(context, R.string.auth_error_text, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, disconnecting ? R.string.pushnotif_disconnect_fail
						: R.string.pushnotif_registration_fail, Toast.LENGTH_LONG).show();
			}
			disconnecting = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the whole life of the screen and paired with unregisterReceiver in
		// onDestroy, so results that arrive while another screen is in front still update this
		// one.
		registerReceiver(updateUIReceiver, new IntentFilter(UPDATE_UI_ACTION));
		if (isConnected()) {
			showConnected();
		} else {
			showSelectAccount();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(updateUIReceiver);
		super.onDestroy();
	}

	private SharedPreferences storage() {
		return getSharedPreferences(DeviceRegistrar.PERSISTENT_STORAGE, Context.MODE_PRIVATE);
	}

	private boolean isConnected() {
		// Both checks must pass: a stored name with an empty registration id counts as not
		// connected.
		return storage().getString("accountName", null) != null
				&& !"".equals(C2DMessaging.getRegistrationId(this));
	}

	private void showSelectAccount() {
		// The whole layout is replaced, so the button listeners below are set again for this view.
		setContentView(R.layout.select_account);
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		accountList = (ListView) findViewById(R.id.select_account);
		accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		accountList.setAdapter(new ArrayAdapter<String>(this, R.layout.account, names));
		// The first account is checked in advance so Next works without a tap; with no accounts
		// Next is disabled.
		if (names.length > 0) {
			accountList.setItemChecked(0, true);
		} else {
			((TextView) findViewById(R.id.select_text)).setText(R.string.no_accounts);
			findViewById(R.id.next).setEnabled(false);
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checked = accountList.getCheckedItemPosition();
				// With no row checked, Next does nothing.
				if (checked == ListView.INVALID_POSITION) {
					return;
				}
				// Stored before registering, so the name is already in place when the registration
				// result is handled.
				storage().edit().putString("accountName", (String) accountList.getItemAtPosition(checked)).commit();
				showTaskRunningProgress(true, getString(R.string.progress_enrolling_account_with_C2DM));
				C2DMessaging.register(GoogleAccountSetup.this, SENDER_ID);
			}
		});
	}

	private void showConnected() {
		setContentView(R.layout.connected);
		// Looked up by name through ResourceFinder; the format's placeholder gets the stored
		// account name, or an empty string if none is stored.
		String connectedFormat = getString(ResourceFinder.getResourceId(this, R.string.class,
				"pushnotif_connected_with_account"));
		((TextView) findViewById(R.id.connected_with_account_text)).setText(String.format(connectedFormat,
				storage().getString("accountName", "")));

		// On this view the back button disconnects and next closes the screen.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disconnecting = true;
				showTaskRunningProgress(true, getString(R.string.progress_disenrolling_account_from_C2DM));
				C2DMessaging.unregister(GoogleAccountSetup.this);
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
