/*
 * Placeholder editor for profiles that cannot be edited. load inflates a fixed layout once and
 * returns the same view every time, ignoring the profile's content, and save leaves the profile
 * unchanged.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Profile;
import net.welnebex.android.ui.embee_pay.R;

public class NotSupportedProfile implements IProfileEditor {

    private View view;

    public NotSupportedProfile()
    {
    }

    @Override
    public View load(ViewGroup parentView, Context appContext, Profile profile)
    {
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(appContext);

            view = inflater.inflate(R.layout.not_supported, parentView, false);
        }
        return view;
    }

    @Override
	public void save(Profile profile) {
	}
}
