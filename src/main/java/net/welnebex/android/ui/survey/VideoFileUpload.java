/*
 * Adapts the file-upload question to video: it adds a preview with a play button, relabels the
 * inherited controls and shows the capture button. load defers to the parent, then swaps this
 * preview into the preview area. A tap on play opens the player with the current content URI, and
 * every click is still passed on to the parent. createChooserIntent returns a system picker for
 * video files for CHOOSE and the in-app capture screen for CAPTURE.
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
import net.welnebex.android.ui.AudioVideoPlayer;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.VideoCapture;
import net.welnebex.android.ui.embee_pay.R;

public class VideoFileUpload extends FileUpload
{
	private View preview;
	private ImageButton play;

	public VideoFileUpload(TakeSurvey activity) {
		super(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated once in the constructor against filePreview without attaching it; load attaches
		// it after clearing the container.
		preview = inflater.inflate(R.layout.survey_video_preview, filePreview, false);
		play = (ImageButton) preview.findViewById(R.id.btnPlayVideo);
		play.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		if(view == play)
		{
			Intent playVideo = new Intent(activity, AudioVideoPlayer.class);
			playVideo.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE,
					AudioVideoPlayer.RESOURCE_TYPE_VIDEO_URI);
			playVideo.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH,
					contentUri.toString());
			activity.startActivity(playVideo);
		}
		// The parent handles every click as well, including a tap on play.
		super.onClick(view);
	}

	@Override
	public View load(ViewGroup container, Context context, Survey survey,
			Section section)
	{
		View loadResult = super.load(container, context, survey, section);
		// Clearing first means a repeated load re-adds the same preview view cleanly, since
		// Android rejects adding a view that still has a parent.
		filePreview.removeAllViews();
		filePreview.addView(preview);
		btnBrowse.setText("Choose video file");
		txtFileLoaded.setText("Video file loaded");
		btnCapture.setText("Capture video");
		btnCapture.setVisibility(View.VISIBLE);
		return loadResult;
	}

	@Override
	public Intent createChooserIntent(int source)
	{
		// Any source other than CHOOSE or CAPTURE returns null.
		Intent intentBrowseFiles = null;
		// CHOOSE: browse existing files, CAPTURE: capture a new video
		if(source == CHOOSE)
		{
			intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
			intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
			// The MIME filter limits the picker to video content.
			intentBrowseFiles.setType("video/*");
		}
		else if(source == CAPTURE)
		{
			intentBrowseFiles = new Intent(context, VideoCapture.class);

		}
		return intentBrowseFiles;
	}
}
