/*
 * Shows a multiple-choice question as a list in multiple-check mode with the section's answers as
 * rows. load inflates the layout once, sets the question text and re-checks the rows whose ids are
 * in the saved response. Each row click is routed to onItemClick, which unchecks rows from a
 * different exclusive-option group. save clears the response, gathers the ids of checked rows, and
 * applies the required, exact-minimum and maximum rules before storing them, with a refused save
 * leaving the message for getValidationMessage.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class SelectManyQuestion implements ISurveyUI, AdapterView.OnItemClickListener {
    private View view;
    private Context context;
    private MultipleChoiceAdapter adapter;
    private ListView listView;
    private String validationMsg = "";

    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        this.context = context;

        // The view is inflated on the first call only, and later calls only refresh the text,
        // adapter and checks.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (section.isLangRTL()){
                view = inflater.inflate(R.layout.survey_selectmany_rtl, parent,
                        false);
            } else {
                view = inflater.inflate(R.layout.survey_selectmany, parent,
                        false);
            }
        }

        TextView questionTextView = (TextView) view.findViewById(R.id.surveyQuestion);

        String questionText = Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? ""
                : Html.fromHtml(section.getDisplayTitle()) + "\n";

        questionText += Html.fromHtml(section.getDisplayQuestionText());

        questionTextView.setText(questionText);

        listView = (ListView) view.findViewById(R.id.answerListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Question q = section.getQuestions().get(0);
        List<Answer> answers = q.getAnswers();

        Answer[] answersArray = new Answer[answers.size()];
        answers.toArray(answersArray);

        adapter = new MultipleChoiceAdapter(context, section, answersArray);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Select any answers if present
        adapter.selectFromCurrentResponse(listView);

        return view;
    }

    public boolean save(Section section) {
        boolean error = false;
        ListView lv = (ListView) view.findViewById(R.id.answerListView);
        MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) lv.getAdapter();
        Utils.hideSoftKeyboard(lv);
        Question question = section.getQuestions().get(0);
        // The response is cleared before validation, so a refused save leaves it empty.
        question.getResponse().clear();
        validationMsg = "";

        // The sparse array can hold false entries for rows that were checked and then unchecked,
        // so a non-empty array may still give an empty id list below.
        SparseBooleanArray checkedPositions = lv.getCheckedItemPositions();
        if (checkedPositions == null || checkedPositions.size() <= 0) {
            if (section.isRequired()) {
                error = true;
                validationMsg = context.getString(R.string.error_section_not_answered);
            }
        } else {
            List<Long> answerIds = new ArrayList<Long>();

            // Positions are matched to answers by adapter index, so the ids come out in list
            // order, not click order.
            for (int i = 0; i < adapter.getCount(); i++)
                if (checkedPositions.get(i)) {
                    Answer answer = adapter.getItem(i);
                    answerIds.add(answer.getId());
                }

            if (section.isRequired()) {
                if (section.isExactMinAnswers()) {
                    // For example, with an exact minimum of 2, picking 1 or 3 answers is refused
                    // with the exact-count message.
                    if (answerIds.size() == section.getMinAnswers())
                        question.getResponse().setAnswerIds(answerIds);
                    else {
                        error = true;
                        validationMsg = String.format("Please select exactly %d answer(s)", section.getMinAnswers());
                    }
                } else {
                    // In non-exact mode the max-answers value is the cap (0 means none). For example,
                    // with 2, picking 1 or 2 passes and 3 is refused.
                    if (answerIds.size() > 0
                            && (section.getMaxAnswers() <= 0 || answerIds.size() <= section.getMaxAnswers())){
                        question.getResponse().setAnswerIds(answerIds);
                    }
                    else if (answerIds.size() <= 0) {
                        error = true;
                        validationMsg = context.getString(R.string.error_section_not_answered);
                    } else {
                        error = true;
                        validationMsg = String.format("Please select at most %d answer(s)", section.getMaxAnswers());
                    }
                }
            } else {
                // When the section is not required, an empty selection is allowed and leaves the
                // cleared response empty.
                if (answerIds.size() > 0)
                    question.getResponse().setAnswerIds(answerIds);
            }
        }

        return !error;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    public boolean needsScrollingContainer() {
        return false;
    }

    private static int getListItemLayout(Section section) {
        // ArrayAdapter binds each row with this single resource, so the chosen layout's root must
        // be a TextView.
        return section.isAnswerLangRTL()
                ? R.layout.simple_list_item_multiple_choice_custom_rtl
                : R.layout.simple_list_item_multiple_choice_custom;
    }

    private class MultipleChoiceAdapter extends ArrayAdapter<Answer> {
        private Section section;

        protected MultipleChoiceAdapter(Context context, Section section, Answer[] answers) {
            super(context, getListItemLayout(section), answers);
            this.section = section;
        }

        /**
         * Maps saved answer ids to list positions by checking every answer for each id. For
         * example, saved ids [7] against answers with ids [5,7,9] give [1].
         */
        private List<Integer> getIndecesForCurrentResponse() {
            Question q = section.getQuestions().get(0);
            Response response = q.getResponse();
            List<Integer> selectedIndexes = new ArrayList<Integer>();
            if (response.getAnswerIds() != null && (response.getAnswerIds().size() > 0)) {
                // Find out positions in the answers list
                for (int j = 0; j < response.getAnswerIds().size(); j++) {
                    long id = response.getAnswerIds().get(j);
                    for (int i = 0; i < q.getAnswers().size(); i++) {
                        Answer answer = q.getAnswers().get(i);
                        if (id == answer.getId()) {
                            selectedIndexes.add(i);
                        }
                    }
                }
            }
            return selectedIndexes;
        }

        private void selectFromCurrentResponse(ListView parent) {
            List<Integer> indexesToSelect = getIndecesForCurrentResponse();
            for (int i = 0; i < indexesToSelect.size(); i++) {
                // setItemChecked also updates the list's checked-position array that save reads
                // later.
                parent.setItemChecked(indexesToSelect.get(i), true);
            }
        }
    }

    @Override
    public String getValidationMessage() {
        return validationMsg;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In multiple-choice mode the list has already toggled the row before this listener runs,
        // so this reads the new state.
        boolean checked = listView.isItemChecked(position);
        Answer ans = adapter.getItem(position);
        int exclusiveOption = ans.getExclusiveOption();
        // Only checking a row clears others, and unchecking changes nothing. For example, with
        // exclusive options [0,0,1], checking the third row unchecks the first two, while checking
        // the first row unchecks only the third.
        if (checked) {
            for (int i = 0; i < listView.getCount(); i++) {
                Answer curAns = adapter.getItem(i);
                if (i != position && curAns.getExclusiveOption() != exclusiveOption) {
                    listView.setItemChecked(i, false);
                }
            }
        }
    }
}
