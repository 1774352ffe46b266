/*
 * Turns the generic file-upload question into an audio one. The constructor inflates a preview
 * panel with play, pause and stop buttons and routes their clicks to onClick. load puts that panel
 * in the inherited preview area and relabels the texts. The chooser intent only offers openable
 * audio content. Playback is handed to the hosting activity, which tracks whether audio has
 * already started.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.embee_pay.R;

public class AudioFileUpload extends FileUpload {

	private View preview;
	private ImageButton play;
	private ImageButton pause;
	private ImageButton stop;
	
	public AudioFileUpload(TakeSurvey activity) {
		super(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated with attachToRoot false, so the panel only joins the screen when load adds it
		// to filePreview.
		preview = inflater.inflate(R.layout.survey_audio_preview, filePreview, false);
		
		play = (ImageButton)preview.findViewById(R.id.btnPlayAudio);
		pause = (ImageButton)preview.findViewById(R.id.btnPauseAudio);
		stop = (ImageButton)preview.findViewById(R.id.btnStopAudio);
		
		// One listener serves these buttons and the inherited ones; onClick tells them apart by
		// object identity and passes any other view to the superclass.
		play.setOnClickListener(this);
		pause.setOnClickListener(this);
		stop.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if(view ==  play){
			// Play starts playback of the chosen file the first time. After that it resets the
			// path and resumes. Without a chosen file it does nothing.
			if(!activity.isAudioStarted())  {
				if(contentUri != null) activity.startAudio(contentUri.toString());
			}else if(contentUri != null) {
				activity.setAudioPath(contentUri.toString());
				activity.resumeAudio();
			}
		}
		else if(view ==  pause)  activity.pauseAudio();
		else if(view ==  stop)  activity.stopAudio();
		else super.onClick(view);
	}
	
	@Override
	public View load(ViewGroup group, Context context, Survey  survey, Section  section) {
		View loadResult = super.load(group, context, survey, section);	
		// Clearing first means a repeat call to load re-adds the same preview view without it ever
		// having two parents.
		filePreview.removeAllViews();
		filePreview.addView(preview);
		btnBrowse.setText("Choose audio file");
		txtFileLoaded.setText("Audio file loaded");
		return loadResult;
	}
	
	@Override
	public Intent createChooserIntent(int requestCode)  {
		Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
		intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);		
		intentBrowseFiles.setType("audio/*");
		return intentBrowseFiles;
	}	
}
