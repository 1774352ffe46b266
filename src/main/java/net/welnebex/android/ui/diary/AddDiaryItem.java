/*
 * Lets the user write a diary note and submit it. The Done action starts disabled and is enabled
 * only while the note field holds text. Pressing it runs SubmitNewDiary with the current user and
 * note text, and hands the task this activity's location service. Location updates are registered
 * in onResume and unregistered in onPause, so they run only while the screen is visible. On a
 * successful result the returned list replaces Diary.diaryItems and RESULT_OK is returned, which
 * lets Diary rebuild its list without fetching again.
 */
package net.welnebex.android.ui.diary;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.service.SubmitNewDiary;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexAction;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

public class AddDiaryItem extends WelneBexActivity implements
        WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryItem>> {

    private EditText txtNote;
    private LocationService locationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_diary_item);
        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

        setHomeAction(actionBar);

        // The index returned here is captured by the text watcher so it can toggle this same
        // action.
        final int doneIndx = actionBar.addAction(new DoneAction(this));
        actionBar.enableActionAt(doneIndx, false);

        actionBar.setTitle(R.string.my_notes);

        txtNote = (EditText) findViewById(R.id.txtNote);

        final TextWatcher txtWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                // Any non-empty text enables Done, including whitespace only; clearing the field
                // disables it again.
                boolean isEnabled = !"".equals(txtNote.getText().toString());
                actionBar.enableActionAt(doneIndx, isEnabled);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };

        txtNote.addTextChangedListener(txtWatcher);
    }

    @Override
    protected void onResume() {
        // A fresh service is created on each resume and paired with the unregister in onPause.
        locationService = new LocationService(this);
        locationService.registerForLocationUpdate();
        super.onResume();
    }

    @Override
    protected void onPause() {
        locationService.unregisterLocationUpdate();
        super.onPause();
    }

    @Override
    public void asyncTaskCompleted(Object sender, List<DiaryItem> result,
            boolean hadError)
    {
        // On error the screen stays open with the typed note, so the user can press Done again.
        if (!hadError) {
            Diary.diaryItems = result;
            setResult(RESULT_OK);
            finish();
        }
    }

    public class DoneAction extends WelneBexAction {

        public DoneAction(Object tag) {
            super(tag, R.drawable.sel_btn_done);
        }

        @Override
        public void performAction(View view) {
            SubmitNewDiary task = new SubmitNewDiary(AddDiaryItem.this,
                    locationService, AddDiaryItem.this);
            task.setIsActive(true);
            // The current user and the note text are the task's parameters.
            task.execute(WelneBex.UM.getCurrentUser(), txtNote.getText()
                    .toString());

        }
    }

}
