/*
 * Shows the first question's text and, when its response already holds a base64-encoded image,
 * decodes it into a preview. The photo string lives in base64Photo: load reads it from the
 * response, setBase64Photo can replace it, and save writes it back to the same response.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class EthnographyQuestion implements ISurveyUI {

	private String base64Photo = null;
	private View view;
	private Context context;
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		// The view is inflated once and reused on later loads.
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.survey_ethno, parent, false);
		}
		this.context = context;
		
		TextView instruction = (TextView)view.findViewById(R.id.surveyQuestion);
		instruction.setText(section.getQuestions().get(0).getQuestionText());
		base64Photo = section.getQuestions().get(0).getResponse().getText();
		// Only non-null text is decoded, and the response must be non-null for the line above.
		if (base64Photo != null){	
			byte[] bytePreviewBmp = Base64.decode(base64Photo, Base64.DEFAULT);			
			Bitmap previewBmp = BitmapFactory.decodeByteArray(bytePreviewBmp, 0, bytePreviewBmp.length);
			((ImageView)view.findViewById(R.id.previewImgVw)).setImageBitmap(previewBmp);
		}

		return view;
	}

	@Override
	public boolean save(Section section) {
		boolean saved = false;
		
		// A required section needs a non-empty photo. An optional one writes whatever is held,
		// null included.
		if (!section.isRequired() || (base64Photo != null && !base64Photo.equals(""))) {
			section.getQuestions().get(0).getResponse().setText(base64Photo);
			saved = true;
		}
		
		return saved;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	public String getBase64Photo() {
		return base64Photo;
	}

	public void setBase64Photo(String base64Photo) {
		this.base64Photo = base64Photo;
	}
	
	@Override
	public String getValidationMessage() {
		// Uses the context stored by load, so load must run first.
		return context.getString(R.string.error_section_not_answered);
	}
}
