/*
 * Lets the user pick one default language from UserLanguage.getLanguages() and submits it with
 * SubmitDefaultLanguage. onCreate preselects the current user's saved language by matching
 * language ids. The Done action reads the checked row and starts the task. On success,
 * asyncTaskCompleted stores the language on the current user, saves the user, sets RESULT_OK and
 * closes the screen. When the launching intent sets EXTRA_ALLOW_GOING_BACK to false, the back key
 * is refused.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.service.SubmitDefaultLanguage;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class SelectLanguage extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<UserLanguage> {
	public static final String EXTRA_ALLOW_GOING_BACK="SelectLanguage_EXTRA_ALLOW_GOING_BACK";
	
	private ListView listView;
	private LanguagesAdapter langAdapter;
	private SubmitDefaultLanguage langTask;
	private boolean allowGoingBack=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.select_language);

		// Defaults to true when the extra is missing.
		allowGoingBack=getIntent().getBooleanExtra(EXTRA_ALLOW_GOING_BACK, true);

		final ActionBar languageActionbar = (ActionBar) findViewById(R.id.selectLanguageActionbar);

		setHomeAction(languageActionbar);
		languageActionbar.addAction(new DoneAction("Done", R.drawable.btn_ok));
		languageActionbar.setTitle("Select your language");

		listView = (ListView) findViewById(R.id.languageListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		langAdapter = new LanguagesAdapter(this, UserLanguage.getLanguages());
		
		listView.setAdapter(langAdapter);

		final UserLanguage defaultLang = WelneBex.UM.getCurrentUser().getDefaultLanguage();
		if (defaultLang != null) {
			// Rows are matched by language id, not by object identity. The first match is checked
			// and scrolled to; if nothing matches, no row is checked.
			for (int i=0; i<langAdapter.getCount(); i++) {
				if (defaultLang.getLanguageId()==langAdapter.getItem(i).getLanguageId()) {
					listView.setItemChecked(i, true);
					listView.setSelection(i);
					break;
				}
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back shows a reminder toast instead of leaving the screen.
		if(!allowGoingBack)
			Toast.makeText(this, getString(R.string.msg_choose_def_lang), 300).show();
		else
			super.onBackPressed();
	}
	
	public void done() {
		final SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
		final List<UserLanguage> answerList = new ArrayList<UserLanguage>();

		// Nothing is submitted when no row has been checked.
		if (sparseArray == null || sparseArray.size() <= 0) {
			return;
		}
		
		for (int i=0; i<langAdapter.getCount(); i++) {
			// Only the first checked position is submitted; the loop stops after starting one
			// task.
			if (sparseArray.get(i)) {
				final UserLanguage answer = langAdapter.getItem(i);

				langTask = new SubmitDefaultLanguage(this, this);
				langTask.setIsActive(true);
				langTask.execute(answer);

				break;
			}
		}
	}

	public void asyncTaskCompleted(Object sender, UserLanguage result, boolean hadError) {
		// On error the screen stays open and no result is set, so Done can be pressed again.
		if (!hadError) {
			setResult(RESULT_OK);

			// Set default user language
			final User user = WelneBex.UM.getCurrentUser();
			user.setDefaultLanguage(result);
			User.saveForContext(user, this);
			
			finish();
		}
		
		// Cleared in both cases, ready for the next submit.
		langTask=null;
	}

	private class LanguagesAdapter extends ArrayAdapter<UserLanguage> {
		protected LanguagesAdapter(Context context, UserLanguage[] languages) {
			super(context, R.layout.simple_list_item_multiple_choice_custom,
					languages);
		}
	}

	private class DoneAction extends WelneBexAction {
		public DoneAction(Object tag, int drawable) {
			super(tag, drawable);
		}
		public void performAction(View view) {
			done();
		}
	}
}
