package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Profile;

/**
 * load fills a view from the profile, and save writes the widget state back into the profile.
 */
public interface IProfileEditor {
	View load(ViewGroup parentView, Context appContext, Profile profile);
	void save(Profile profile);
}
