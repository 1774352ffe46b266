/*
 * When its broadcast arrives, starts SubmitHyperProfileService for a net metering submission if
 * the current user allows metering and the user's license permits bandwidth metering. Otherwise it
 * calls NetCounterModel.cancleNetUsageAlram.
 */
package net.welnebex.android.netcounter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.SubmitHyperProfileService;

public class SubmitNetUsageAlram extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null user takes the else branch, because the null check runs before the permission
		// checks.
		User user = WelneBex.UM.getCurrentUser();
		// check if use current user want to send the bandwidth usage data
		if (user != null && user.isAllowNetMetering()
				&& user.getLicense().isBandwidthMetering()) {
			Intent submitIntent = new Intent(context, SubmitHyperProfileService.class);
			submitIntent.putExtra("SubmitHyperProfileService_EXTRA_SUBMIT_ENUM",
					SubmitHyperProfileService.getSubmitNetMeteringEnum());
			context.startService(submitIntent);
		} else {
			NetCounterModel.cancleNetUsageAlram(context);
		}

	}

}
