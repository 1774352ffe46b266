/*
 * The player is created on the first Play and kept while paused, so Play after Pause resumes.
 * Stop, completion, a failed start and leaving the screen all release it and null the field, so
 * the next Play prepares the recording again from the start. txtPlayStatus shows the result of the
 * last of these actions.
 */
package net.welnebex.android.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import net.welnebex.android.ui.embee_pay.R;

/**
 * Plays a recorded answer. The path is a URI; a video is shown on the surface, anything else is
 * only heard. Play, pause and stop drive one MediaPlayer, released when the screen goes away.
 */
public class AudioVideoPlayer extends WelneBexActivity implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "AudioVideoPlayer";
	public static final String EXTRA_RESOURCE_TYPE = "AudioVideoPlayer_EXTRA_RESOURCE_TYPE";
	public static final String EXTRA_RESOURCE_PATH = "AudioVideoPlayer_EXTRA_RESOURCE_PATH";
	public static final int RESOURCE_TYPE_VIDEO_URI = 4;

	private MediaPlayer player;
	private SurfaceView surface;
	private TextView txtPlayStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_video_player);
		surface = (SurfaceView) findViewById(R.id.surface);
		txtPlayStatus = (TextView) findViewById(R.id.txtPlayStatus);
		// A missing type extra reads as 0, so only type 4 keeps the surface; any other type hides
		// it and is only heard.
		if (getIntent().getIntExtra(EXTRA_RESOURCE_TYPE, 0) != RESOURCE_TYPE_VIDEO_URI) {
			surface.setVisibility(View.GONE);
		}
	}

	public void playClicked(View v) {
		try {
			if (player == null) {
				player = new MediaPlayer();
				player.setOnCompletionListener(this);
				player.setDataSource(this, Uri.parse(getIntent().getStringExtra(EXTRA_RESOURCE_PATH)));
				// The surface's visibility carries the type check made in onCreate.
				if (surface.getVisibility() == View.VISIBLE) {
					player.setDisplay(surface.getHolder());
				}
				// prepare is synchronous, so Play waits here until the source is ready.
				player.prepare();
			}
			player.start();
			txtPlayStatus.setText("Playing");
		} catch (Exception e) {
			Log.e(TAG, "Cannot play: " + e);
			release();
			txtPlayStatus.setText("Cannot play this recording");
		}
	}

	public void pauseClicked(View v) {
		if (player != null && player.isPlaying()) {
			player.pause();
			txtPlayStatus.setText("Paused");
		}
	}

	public void stopClicked(View v) {
		if (player != null) {
			player.stop();
			release();
			txtPlayStatus.setText("Stopped");
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		release();
		txtPlayStatus.setText("Stopped");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen frees the player, so coming back starts the recording over on Play.
		release();
		txtPlayStatus.setText("");
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
