/*
 * Reuses the text editor, and once the base load has bound the EditText, switches its input type
 * to the number class so that numeric entry is expected. Saving is inherited and stores the text
 * exactly as typed.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Profile;

public class NumericProfile extends InputProfile {
	public NumericProfile() {
		super();
	}
	
	@Override
	public View load(ViewGroup parentView, Context applicationContext,
                     Profile profile) {
		
		View view = super.load(parentView, applicationContext, profile);
		if(edit != null) {
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		return view;
	}

}
