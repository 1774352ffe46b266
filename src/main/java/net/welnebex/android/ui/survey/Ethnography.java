package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.Calendar;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.embee_pay.R;

/**
 * Picture variant of FileUpload. Browsing is limited to images, and capturing has the camera write
 * to a file on external storage.
 */
public class Ethnography extends FileUpload {

	private View preview;
	private ImageView ethnoPreview;
	private Uri photoUri;
	
	public Ethnography(TakeSurvey activity) {
		super(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		// filePreview is still null here because super.load has not run. The preview is inflated
		// without a parent and reused on every load.
		preview = inflater.inflate(R.layout.survey_ethnography_preview, filePreview, false);
		ethnoPreview = (ImageView) preview.findViewById(R.id.ethnoPreview);
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		View loadResult = super.load(parent, context, survey, section);
		
		// The same preview instance is added on every load, so it is detached from the holder
		// first. Adding a view that already has a parent throws.
		filePreview.removeAllViews();
		filePreview.addView(preview);
		
		btnBrowse.setText("Choose picture");
		btnCapture.setText("Capture picture");
		btnCapture.setVisibility(View.VISIBLE);
		txtFileLoaded.setText("Audio file loaded");
		
		if (contentUri != null)
			ethnoPreview.setImageBitmap(Utils.decodeFile(activity, contentUri, 400, 400));
		
		return loadResult;
	}

	@Override
	public Intent createChooserIntent(int source) {
		Intent intentBrowseFiles = null;
		if (source == CHOOSE) {
			intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
			intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
			intentBrowseFiles.setType("image/*");
		} else {
			intentBrowseFiles = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The name uses the current time in milliseconds, as in "Welnebex<millis>.jpg".
			String fileName = String.format("Welnebex%d.jpg", Calendar.getInstance().getTime().getTime());
		    File photo = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
		    Uri photoURI = Uri.fromFile(photo);
			intentBrowseFiles.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			// The camera writes to EXTRA_OUTPUT rather than returning the uri, so it is kept now
			// for parseData, which makes it the answer once the camera reports a photo taken.
			photoUri = photoURI;
		}
		return intentBrowseFiles;
	}
	
	@Override
	public void onClick(View view) {
		// the request code tells parseData where the picture is: 1 in the result's data, 2 in the preset output uri
		if (view == btnBrowse) {
			captureType = CAPTURE;
		} else if (view == btnCapture) {
			captureType = CHOOSE;
		}
		super.onClick(view);
	}

	@Override
	public void parseData(Intent data, int captureType) {
		// Only a taken photo replaces the answer; a cancelled camera never reaches here.
		if (captureType == CHOOSE)
			contentUri = photoUri;
		super.parseData(data, captureType);
	}

	@Override
	public void fileLoaded(Uri fileUri) {
		if (fileUri != null)
			ethnoPreview.setImageBitmap(Utils.decodeFile(activity, fileUri, 200, 400));
		super.fileLoaded(fileUri);
	}
}
