/*
 * Shows the section's question text as HTML in a WebView, wrapped in a right-aligned div when the
 * section's language is right-to-left. There is no input, so save always passes.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class DescriptionQuestion implements ISurveyUI {

	private View view = null;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {

        // Inflated once and reused, so later loads only reload the WebView content.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.survey_description, parent, false);
        }
        WebView instruction = (WebView) view.findViewById(R.id.surveyInstruction);

        String htmlText = section.getDisplayQuestionText();
        if (section.isLangRTL()) {
            htmlText = String.format(
                    "<div style=\"text-align:right\">%s</div>",
                    section.getDisplayQuestionText());
        }

        // The markup is passed as UTF-8 text/html, and the null last argument sets no history URL.
        instruction.loadDataWithBaseURL("http://null", htmlText, "text/html", "utf-8", null);

        return view;
	}

	@Override
	public boolean save(Section section) {
		return true;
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
        return true;
    }

	@Override
	public String getValidationMessage() {
		return "";
	}
}
