/*
 * Builds one labelled text field for each question in a contact-info section, tracks what is typed
 * and, on save, writes it into each question's Response. load fills inputTypeMap from the two
 * parallel static arrays, prefills fields from stored responses and attaches a watcher that
 * replaces the question's userAnswers entry on every edit. save reads only userAnswers and the
 * questions list set by load, so it must run after load. A question with no entry, or an empty
 * value, counts as unanswered.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class ContactInfoQuestion implements ISurveyUI {

    private ArrayList<Question> questions;
    /**
     * Keyed by question id and holds only the latest text for each field. An entry appears only
     * through a prefill in load or a user edit, so a field that was never filled or touched has
     * none.
     */
    private HashMap<Long, UserResponse> userAnswers = new HashMap<Long, UserResponse>();

    /**
     * Snapshot of one field: the first answer's id, that answer's text used as the custom-value
     * key, and the field's current text.
     */
    private static class UserResponse {
        private long questionId;
        private long answerId;
        private String key;
        private String value;

        public UserResponse(long questionId, long answerId, String key, String value) {
            this.questionId = questionId;
            this.answerId = answerId;
            this.key = key;
            this.value = value;
        }

    }

    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {

        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View questionUi = inflator.inflate(R.layout.survey_contact_info,
                parent, false);
        ViewGroup holder = (ViewGroup) questionUi
                .findViewById(R.id.contactInfoHolder);
        TextView txtQuestion = (TextView) questionUi
                .findViewById(R.id.txtQuestion);
        // Concatenating the Spanned result with "\n" turns it into a plain String, so the HTML is
        // reduced to text and any styling spans are dropped.
        String sectionTitle = Utils.stringIsNullOrEmpty(section
                .getDisplayTitle()) ? "" : (Html.fromHtml(section
                .getDisplayTitle()) + "\n");
        txtQuestion.setText(sectionTitle);

        // Each load puts the same keys with the same values into the static map, so repeated loads
        // are harmless. The input-type lookup below depends on this running first, and it indexes
        // inputTypes by fieldTypes' length, so the arrays must stay equal in size.
        for (int i = 0; i < fieldTypes.length; i++) {
            inputTypeMap.put(fieldTypes[i], inputTypes[i]);
        }

        this.questions = section.getQuestions();

        for (Question question : questions) {

            ViewGroup contactItem = (ViewGroup) inflator.inflate(
                    R.layout.survey_contact_info_item, holder, false);

            Response resp = question.getResponse();
            // Only the first answer of each question is used: its text picks the input type and
            // becomes the custom-value key. A question with no answers throws here.
            Answer curAnswer = question.getAnswers().get(0);

            TextView label = (TextView) contactItem.findViewById(R.id.label);
            EditText txtAnswer = (EditText) contactItem
                    .findViewById(R.id.txtAnswer);
            // Every field has the same id, so the framework must not save and restore their
            // text: on recreation each field would get the last field's text.
            txtAnswer.setSaveEnabled(false);

            // The prefill happens before the watcher is attached, so its userAnswers entry is
            // made here. A prefilled field the user never edits therefore counts as answered in
            // save().
            if (resp.getText() != null) {
                txtAnswer.setText(resp.getText());
                userAnswers.put(question.getQuestionId(), new UserResponse(question.getQuestionId(),
                        curAnswer.getId(), curAnswer.getText(), resp.getText()));
            }

            // The lookup is an exact, case-sensitive match on the answer text, so "PHONE" gives
            // the phone keypad. Unknown text keeps the layout's default input type.
            if (inputTypeMap.containsKey(curAnswer.getText())) {
                int inputType = inputTypeMap.get(curAnswer.getText());
                txtAnswer.setInputType(inputType);
            }

            // The tag lets the shared watcher class recover the question from the field it is
            // watching.
            txtAnswer.setTag(question);
            txtAnswer.addTextChangedListener(new CustomTextWatcher(txtAnswer));
            label.setText(question.getDisplayQuestionText() + ": ");
            holder.addView(contactItem);
        }

        return questionUi;
    }

    @Override
    public boolean save(Section section) throws Exception {

        // Returns true when every question has a non-empty value, or the section is optional. An
        // emptied field clears its Response; an untouched one leaves it unchanged.
        boolean allAnswred = true;
        boolean isRequired = section.isRequired();
        for (Question question : questions) {
            // A missing entry means the field was neither prefilled nor edited, and its Response
            // is left as it was.
            UserResponse userResponse = userAnswers.get(question
                    .getQuestionId());
            if (userResponse != null) {
                Response resp = question.getResponse();
                if (Utils.stringIsNullOrEmpty(userResponse.value)) {
                    resp.clear();
                    allAnswred = false;
                    continue;
                }

                // The Response gets one-element lists: the first answer's id, and a custom-value
                // map from that answer's text to the typed value, for example "EMAIL" mapped to
                // the address typed. The same value is also stored as the Response text.
                List<Long> ansIds = new ArrayList<Long>();
                ansIds.add(userResponse.answerId);

                HashMap<String, String> values = new HashMap<String, String>();
                values.put(userResponse.key, userResponse.value);

                resp.setAnswerIds(ansIds);
                resp.setCustomValues(values);
                resp.setText(userResponse.value);
            } else {
                allAnswred = false;
            }
        }

        // For example, an optional section with every field empty still returns true, while a
        // required section with one untouched empty field returns false.
        return allAnswred || !isRequired;
    }

    /**
     * Indexes match fieldTypes. CITY and STATE map to plain text.
     */
    private static int[] inputTypes = {
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
            InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS };

    /**
     * Matched by position to inputTypes, so entry i gets inputTypes[i] when load builds the map.
     */
    private static String[] fieldTypes = { "FIRST_NAME", "LAST_NAME",
            "ADDRESS", "ADDRESS2", "CITY", "STATE", "ZIP", "PHONE", "EMAIL" };

    /**
     * Static, so every instance shares one map.
     */
    private static HashMap<String, Integer> inputTypeMap = new HashMap<String, Integer>();

    private class CustomTextWatcher implements TextWatcher {

        private EditText mEditText;

        public CustomTextWatcher(EditText e) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        /**
         * Runs after every edit, including one that empties the field. The empty string is still
         * stored, and save then clears that question's Response.
         */
        public void afterTextChanged(Editable s) {
            Question curQuestion = (Question) mEditText.getTag();
            Answer curAnswer = curQuestion.getAnswers().get(0);

            UserResponse userRes = new UserResponse(
                    curQuestion.getQuestionId(), curAnswer.getId(),
                    curAnswer.getText(), s.toString());
            userAnswers.put(curQuestion.getQuestionId(), userRes);
        }
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        // Fixed text, whichever field was left empty.
        return "Please fill all the fields.";
    }
}
