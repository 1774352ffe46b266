/*
 * Lets a survey taker pick or capture a file for the section's first question and keeps its uri as
 * the answer. load inflates the layout once, sets the question text and restores any saved uri. A
 * button click builds an intent with createChooserIntent and starts it on the activity, with
 * captureType as the request code. Given the result data and that code, parseData sets contentUri
 * and calls fileLoaded, and save copies contentUri into the response. Subclasses can override
 * createChooserIntent, parseData and fileLoaded to change what is picked and how it is shown.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.embee_pay.R;

public class FileUpload implements ISurveyUI, View.OnClickListener {

	private View view;
	protected Context context;
	protected TextView instruction;

	/**
	 * These values serve both as the source passed to createChooserIntent and as the request codes
	 * that parseData tells apart.
	 */
	protected static final int CAPTURE = 1;
	protected static final int CHOOSE = 2;
	
	/**
	 * Request code used for every pick. This class never changes it, so both buttons use CAPTURE
	 * unless a subclass sets another value.
	 */
	protected int captureType = CAPTURE;
	
	protected Button btnBrowse;
	protected Button btnCapture;
	protected Uri contentUri;
	protected StringBuilder base64Content;
	protected ViewGroup filePreview;
	protected TextView txtFileLoaded;
	protected Section curSection;
	
	protected TakeSurvey activity;
	
	public FileUpload(TakeSurvey activity) {
		this.activity = activity;
	}
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {

		this.context = context;
		// The layout, including its choice between left-to-right and right-to-left, is fixed on
		// the first load; later loads only update the text and the answer.
		if (view == null) {
			LayoutInflater inflater  = LayoutInflater.from(activity);
			if (section.isLangRTL())
				view = inflater.inflate(R.layout.survey_file_upload_rtl, null, false);
			else
				view = inflater.inflate(R.layout.survey_file_upload, null, false);
			
			filePreview = (ViewGroup) view.findViewById(R.id.filePreview);
			txtFileLoaded = (TextView) view.findViewById(R.id.txtFileLoaded);
			instruction = (TextView) view.findViewById(R.id.fileUploadQuestion);
			btnBrowse = (Button) view.findViewById(R.id.btnBrowse);
			btnCapture = (Button) view.findViewById(R.id.btnCapture);

			btnBrowse.setOnClickListener(this);
			btnCapture.setOnClickListener(this);
		}
		
		String titlePrefix = Utils.stringIsNullOrEmpty(section.getDisplayTitle())?"":Html.fromHtml(section.getDisplayTitle()) + "\n";
		CharSequence questionText = titlePrefix + Html.fromHtml(section.getDisplayQuestionText());
		instruction.setText(questionText);
		
		String answer = section.getQuestions().get(0).getResponse().getContentUri();
		// A saved non-empty uri becomes the current answer and shows the preview; otherwise
		// contentUri keeps any earlier value.
		if (answer != null && answer.length() > 0) {
			contentUri = Uri.parse(answer);
			filePreview.setVisibility(View.VISIBLE);
		}
		curSection = section;
		return view;
	}

	@Override
	public boolean save(Section section) throws Exception {
		boolean saved = false;
		
		// Any held uri is written, whether the section is required or not; without one, only an
		// optional section passes.
		if (contentUri != null) {
			section.getQuestions().get(0).getResponse().setContentUri(contentUri.toString());
			saved = true;
		} else if (!section.isRequired()) {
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

	@Override
	public void onClick(View view) {
		Intent intentBrowseFiles = null;
		if (view == btnBrowse) {
			intentBrowseFiles = createChooserIntent(CHOOSE);
		} else if (view == btnCapture) {
			intentBrowseFiles = createChooserIntent(CAPTURE);
		}
		if (intentBrowseFiles != null) {
			// Browsing is wrapped in a system chooser, while capture intents start directly.
			if (view == btnBrowse) {
				activity.startActivityForResult(Intent.createChooser(intentBrowseFiles, "Pick file from"), captureType);
			} else {
				activity.startActivityForResult(intentBrowseFiles, captureType);
			}
		}
	}

	public Intent createChooserIntent(int source) {
		Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
		intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
		// Any type is accepted, and source is ignored here.
		intentBrowseFiles.setType("*/*");
		return intentBrowseFiles;
	}

	public void setBase64Audio(String base64Audio) {
		// A null string throws, since a StringBuilder cannot be built from null.
		base64Content = new StringBuilder(base64Audio);
	}

	public StringBuilder getBase64Audio() {
		return base64Content;
	}

	public void parseData(Intent data, int captureType) {
		if (captureType == CAPTURE) {
		    // Here the result data must be non-null. Its uri is written to the response at once,
		    // not only on save.
		    Uri uriFile = data.getData();
		    contentUri = uriFile;
			if (contentUri != null && curSection != null) { 
				curSection.getQuestions().get(0).getResponse().setContentUri(contentUri.toString());
			}
			fileLoaded(uriFile);	    
		} else if(captureType == CHOOSE) {
			// A CHOOSE result carries no uri of its own, so the uri already held in contentUri is
			// reported.
			fileLoaded(contentUri);
		}
	}
	
	public void fileLoaded(Uri fileUri) {
		filePreview.setVisibility(View.VISIBLE);
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}
}
