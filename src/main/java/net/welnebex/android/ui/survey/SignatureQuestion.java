/*
 * Collects a drawn signature for a section's first question and stores it as an image URI together
 * with the drawn path. load inflates a fresh layout on each call, redraws the earlier path when a
 * content URI is saved, and wires the Clear button to the canvas. save asks the canvas for an
 * image keyed by the question id and records it only when one comes back. The question, canvas and
 * context fields set in load are read by save and getValidationMessage, so load must come first.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.widgets.SignatureCanvas;

public class SignatureQuestion implements ISurveyUI
{
	private View view;
	private Question question;
	private SignatureCanvas signatureCanvas;
	private Context context;

	@Override
	public boolean requiresScroll() {
		return false;
	}

	public boolean needsScrollingContainer()
	{
		return false;
	}

	@Override
	public View load(ViewGroup container, Context context, Survey survey, Section section)
	{
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.survey_signature_question, container, false);
		question = section.getQuestions().get(0);

		TextView txtQuestion = (TextView) view.findViewById(R.id.surveyQuestion);
		Button btnClear = (Button) view.findViewById(R.id.btnClear);
		signatureCanvas = (SignatureCanvas) view.findViewById(R.id.signatureCanvas);
		// The stored path is redrawn only when a content URI exists, so a path saved without an
		// image is not restored.
		if (!Utils.stringIsNullOrEmpty(question.getResponse().getContentUri()))
			signatureCanvas.setPath(question.getResponse().getSignaturePath());
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureCanvas.clear();
			}
		});

		String sectionTitle = Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? ""
				: Html.fromHtml(section.getDisplayTitle()) + "\n";
		CharSequence questionText = sectionTitle + Html.fromHtml(section.getDisplayQuestionText());
		txtQuestion.setText(questionText);
		return view;
	}

	@Override
	public boolean save(Section section)
	{
		String signImageUri = signatureCanvas.getSignatureImageUri(question.getQuestionId());
		if (signImageUri != null) {
			question.getResponse().setContentUri(signImageUri);
			question.getResponse().setSignaturePath(signatureCanvas.getPath());
		}
		// A null URI passes only for optional sections, and in that case the earlier response is
		// left untouched.
		return (signImageUri != null || !section.isRequired());
	}

	@Override
	public String getValidationMessage()
	{
		return context.getString(R.string.error_section_not_answered);
	}

	@Override
	public boolean goingBack()
	{
		return true;
	}
}
