/*
 * showPublic chooses which list GetPanelsTask fetches. Switching lists, a successful join by code,
 * or RESULT_OK from PanelDetail all reset to the chosen list with an empty adapter and fetch
 * again. panelsTask and joinTask hold the current tasks, and each listener ignores a task that is
 * no longer current. The private view hides the list and shows the code field, which onJoinPrivate
 * submits through JoinPanelTask.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.Constants;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetPanelsTask;
import net.welnebex.android.service.JoinPanelTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

/**
 * The communities tab: the member's communities, the public ones to join, and joining a private
 * one by its invitation code. A row opens PanelDetail; a join there refreshes the list.
 */
public class Panels extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Panel>> {

	/**
	 * Request code matched in onActivityResult for rows opened in PanelDetail.
	 */
	public static final int PANEL_DETAIL_REQUEST = 1;

	private GetPanelsTask panelsTask;
	private JoinPanelTask joinTask;
	/**
	 * false lists the member's own communities, true the public ones.
	 */
	private boolean showPublic = false;
	private ListView listView;
	private View privateContainer;
	private EditText rewardCodeEdit;
	private PanelListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panels);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		addRefreshButton(actionBar);
		actionBar.setTitle(R.string.community);

		privateContainer = findViewById(R.id.privateCommunityContainer);
		rewardCodeEdit = (EditText) findViewById(R.id.rewardCodeEdit);
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Takes the row's panel from whichever adapter is installed at the time of the
				// click.
				Panel panel = (Panel) parent.getAdapter().getItem(position);
				Intent intent = new Intent(view.getContext(), PanelDetail.class);
				intent.putExtra(Constants.PANEL_INTENT_PARAM_KEY, WelneBex.setIntentParameter(panel));
				startActivityForResult(intent, PANEL_DETAIL_REQUEST);
			}
		});
		setListViewAdapter(null);

		refresh();
	}

	public void onMyCommunities(View v) {
		showPanels(false);
	}

	public void onPublicCommunities(View v) {
		showPanels(true);
	}

	public void onPrivateCommunity(View v) {
		listView.setVisibility(View.GONE);
		privateContainer.setVisibility(View.VISIBLE);
	}

	public void onJoinPrivate(View v) {
		// Trimmed first, so a code of only spaces is rejected as empty.
		String code = rewardCodeEdit.getText().toString().trim();
		if (Utils.stringIsNullOrEmpty(code)) {
			Toast.makeText(this, R.string.error_invalid_invitation_code, Toast.LENGTH_SHORT).show();
			return;
		}
		// A second tap while a join is running is ignored.
		if (joinTask == null) {
			Utils.hideSoftKeyboard(rewardCodeEdit);
			// The code is passed with INVALID_PANEL_ID in place of a panel id.
			joinTask = new JoinPanelTask(this, new JoinListener(), code, JoinPanelTask.INVALID_PANEL_ID);
			joinTask.setIsActive(true);
			joinTask.execute(WelneBex.UM.getCurrentUser());
		}
	}

	private void showPanels(boolean publicPanels) {
		showPublic = publicPanels;
		// Leaves the private view and clears the old rows before fetching, so rows from the other
		// list do not stay on screen under the new choice.
		privateContainer.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		setListViewAdapter(null);
		refresh();
	}

	@Override
	protected void refresh() {
		// A task still running for the other list is left to finish; its answer is ignored.
		User user = WelneBex.UM.getCurrentUser();
		panelsTask = new GetPanelsTask(this, this, showPublic);
		panelsTask.setIsActive(true);
		// Every call starts a new fetch, even while one for the same list is still running.
		panelsTask.execute(user);
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<Panel> result, boolean hadError) {
		if (sender == panelsTask) {
			// An error keeps whatever rows are shown; the field is cleared in either case.
			if (!hadError) {
				setListViewAdapter(result);
			}
			panelsTask = null;
		}
	}

	private class JoinListener implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {
		@Override
		public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
			// Only the current join is acted on; once onDestroy has nulled the field, a late
			// answer is dropped.
			if (sender != joinTask) {
				return;
			}
			joinTask = null;
			// Any error is reported as an invalid code, whatever its cause.
			Toast toast = Toast.makeText(Panels.this, hadError ? R.string.error_invalid_invitation_code
					: R.string.success_joining_private_community, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			// After a successful join the code field is emptied and the member's own list is
			// fetched again.
			if (!hadError) {
				rewardCodeEdit.setText("");
				showPanels(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PanelDetail returns RESULT_OK after joining a public community.
		if (requestCode == PANEL_DETAIL_REQUEST && resultCode == Activity.RESULT_OK) {
			showPanels(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both pending tasks are cancelled and the adapter's image cache is cleared.
		if (panelsTask != null) {
			panelsTask.cancelTask();
			panelsTask = null;
		}
		if (joinTask != null) {
			joinTask.cancelTask();
			joinTask = null;
		}
		if (adapter != null) {
			adapter.cleanupImageCache();
			adapter = null;
		}
	}

	private void setListViewAdapter(List<Panel> panels) {
		if (adapter != null) {
			adapter.cleanupImageCache();
		}
		adapter = new PanelListViewAdapter(this);
		adapter.setItems(panels);
		listView.setAdapter(adapter);
	}

	public static class PanelListViewAdapter extends ListViewBaseAdapter<Panel> {
		public PanelListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.panel_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.panelHeader);
				holder.text2 = (TextView) convertView.findViewById(R.id.panelSubtitle);
				holder.image = (ImageView) convertView.findViewById(R.id.panelIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Panel panel = getItem(position);
			holder.text.setText(panel.getTitle());
			// The subtitle is HTML and is shown with its markup rendered.
			holder.text2.setText(Html.fromHtml(panel.getSubtitle()));

			Bitmap image = getImageForUrl(panel.getListLogo());
			if (image != null) {
				holder.image.setImageBitmap(image);
			} else {
				holder.image.setImageResource(R.drawable.panels);
				// A panel without a logo URL keeps the placeholder and nothing is downloaded.
				if (!Utils.stringIsNullOrEmpty(panel.getListLogo())) {
					downloadImageForListItem(panel.getListLogo(), position);
				}
			}
			return convertView;
		}
	}
}
