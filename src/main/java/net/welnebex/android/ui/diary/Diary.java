/*
 * Lists the user's diary items, loads them in the background with GetDiaryItems, and opens a
 * comments screen for a tapped item. The static diaryItems and needsRefresh are shared with
 * AddDiaryItem. A successful add writes the new list there, and the RESULT_OK return rebuilds the
 * adapter from it without a fetch. onResume starts a fetch while needsRefresh is true.
 * getDiaryItemsTask allows only one fetch at a time and is cleared when its result arrives. Each
 * row shows the note text, its comment count and the creation weekday, day and month.
 */
package net.welnebex.android.ui.diary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetDiaryItems;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexAction;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

public class Diary extends WelneBexActivity implements
        WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryItem>>,
        AdapterView.OnItemClickListener {

    /**
     * Request code that lets onActivityResult recognise the return from AddDiaryItem.
     */
    private final static int ACTION_ADD_DIARY = 1;
    /**
     * Static, so it outlives this instance; it stays true until a fetch succeeds.
     */
    public static boolean needsRefresh = true;

    private ListView lstDiaryItems;
    /**
     * Latest list of items, written by a successful fetch and by AddDiaryItem after a successful
     * submit.
     */
    public static List<DiaryItem> diaryItems = new ArrayList<DiaryItem>();

    /**
     * Non-null only while a fetch is running.
     */
    private GetDiaryItems getDiaryItemsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        setHomeAction(actionBar);
        actionBar.addAction(new AddDiary(this));
        this.addRefreshButton(actionBar);

        actionBar.setTitle(R.string.diary);

        lstDiaryItems = ((ListView) findViewById(R.id.lstDiaryItems));
        lstDiaryItems.setOnItemClickListener(this);

        // Reset on every create so a new instance always loads, even if an earlier instance had
        // cleared the flag.
        needsRefresh = true;

    }

    @Override
    protected void onResume()
    {
        if (needsRefresh) {
            this.refresh();
        }
        super.onResume();
    }

    @Override
    protected void refresh()
    {
        // A second call while a fetch is running does nothing, so the refresh button cannot start
        // overlapping fetches.
        if (getDiaryItemsTask == null) {
            User user = WelneBex.UM.getCurrentUser();
            getDiaryItemsTask = new GetDiaryItems(this, this);
            getDiaryItemsTask.setIsActive(true);
            getDiaryItemsTask.execute(user);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        DiaryListAdapter adpt = (DiaryListAdapter) lstDiaryItems.getAdapter();
        DiaryItem clickedItem = adpt.getItem(position);

        Intent i = new Intent(this, DiaryComments.class);
        // Both the id and the item's JSON form are handed to the comments screen.
        i.putExtra(DiaryComments.EXTRA_DIARY_ID, clickedItem.getId());
        i.putExtra(DiaryComments.EXTRA_DIARY_JSON, clickedItem.toJSON());
        startActivity(i);
    }

    public class DiaryListAdapter extends ListViewBaseAdapter<DiaryItem> {

        public DiaryListAdapter(Context context, List<DiaryItem> items) {
            super(context);
            this.setItems(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewGroup listItemView;

            if (convertView == null) {
                listItemView = (ViewGroup) inflater.inflate(
                        R.layout.diary_list_item, parent, false);
            }
            else {
                listItemView = (ViewGroup) convertView;
            }

            // only re-populate the control if item has changed
            if ((listItemView.getTag() == null)
                    || (!listItemView.getTag().equals(
                            this.getItem(position).getId())))
            {
                // The row's tag holds the item id, so the check above skips a recycled row that
                // already shows this item; a row tagged with another id is refilled.
                listItemView.setTag(this.getItem(position).getId());

                TextView txtNote = (TextView) listItemView
                        .findViewById(R.id.txtNote);

                TextView txtCommentCount = (TextView) listItemView
                        .findViewById(R.id.txtCommentCount);
                TextView txtWeekDay = (TextView) listItemView
                        .findViewById(R.id.txtWeekDay);
                TextView txtDay = (TextView) listItemView
                        .findViewById(R.id.txtDay);
                TextView txtMonth = (TextView) listItemView
                        .findViewById(R.id.txtMonth);

                txtNote.setText(this.getItem(position).getText());
                // The count is formatted into text such as "3 comments".
                txtCommentCount.setText(String.format("%d comments", this
                        .getItem(position).getCommentCount()));

                Calendar c = this.getItem(position).getCreationDateObj();
                // US-locale formatters give the short weekday, the short month and the two-digit
                // day of month, e.g. "Tue", "Mar" and "05".
                String weekDay = new Formatter(Locale.US).format("%ta", c)
                        .toString();
                String month = new Formatter(Locale.US).format("%tb", c)
                        .toString();
                String dayOfMonth = new Formatter(Locale.US).format("%td", c)
                        .toString();
                txtWeekDay.setText(weekDay);
                txtDay.setText(dayOfMonth);
                txtMonth.setText(month);
            }

            return listItemView;
        }

    }

    @Override
    public void asyncTaskCompleted(Object sender, List<DiaryItem> result,
            boolean hadError)
    {
        // Only the fetch currently tracked in getDiaryItemsTask is handled; results from other
        // senders are ignored.
        if (sender == getDiaryItemsTask) {
            if (!hadError) {
                ListAdapter adpt = new DiaryListAdapter(Diary.this, result);
                lstDiaryItems.setAdapter(adpt);
                diaryItems = result;
                // Cleared only on success, so later resumes reuse the shown list instead of
                // fetching again.
                needsRefresh = false;
            }
            // Cleared even after an error so the next refresh can start a new fetch; needsRefresh
            // stays true then, so the next resume retries.
            getDiaryItemsTask = null;
        }
    }

    public class AddDiary extends WelneBexAction {

        public AddDiary(Object tag) {
            super(tag, R.drawable.add_icon);
        }

        @Override
        public void performAction(View view) {

            Intent intent = new Intent(Diary.this, AddDiaryItem.class);
            // Started for a result so that onActivityResult can rebuild the list after a
            // successful add.
            Diary.this.startActivityForResult(intent, ACTION_ADD_DIARY);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        switch (requestCode) {
            case ACTION_ADD_DIARY:
                if (resultCode == RESULT_OK) {
                    // Rebuilds the list from diaryItems, which AddDiaryItem replaced on success,
                    // without another network fetch.
                    ListAdapter adpt = new DiaryListAdapter(this, diaryItems);
                    lstDiaryItems.setAdapter(adpt);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
