/*
 * Plays one audio file from a path through a shared MediaPlayer, starting it on an AsyncTask
 * worker thread. doInBackground stores the path and calls playAudio. playAudio either resumes a
 * paused player or resets, loads, prepares and starts it. pause, resume and stop then act on that
 * same player from the caller's thread. The paused flag decides whether resume continues in place
 * or reloads from the path, and setAudioPath clears that flag when the path changes.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class AudioPlayer extends AsyncTask<String,Integer,Void> {

	public static final String TAG = "AudioPlayer";
	
	/**
	 * Shared instance returned by getPlayer; the context given on the first call is kept and later
	 * contexts are ignored.
	 */
	private static AudioPlayer me = null;
	private Context context;
	private MediaPlayer mMediaPlayer;
    private String mAudioPath;
    private boolean mPlayerPaused = false;
	private boolean isAudioStarted = false;
    
    private AudioPlayer(Context cntx) {
    	this.context = cntx;
    	mMediaPlayer = new MediaPlayer();
    }
    
    public static AudioPlayer getPlayer(Context cntx) {
    	if (me == null) {
    		me = new AudioPlayer(cntx);
    	}
    	return me;
    }
    
    /**
     * Four cases are tried in order: an empty path only shows a toast; a released player is
     * recreated and loaded; a paused player restarts where it stopped; otherwise the player is
     * reset so it can take a new data source.
     */
    private void playAudio() {
        try{
            if ("".equals(mAudioPath)){
                // playAudio also runs on the task's worker thread, so the toast is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, 
                                "Please edit MediaPlayer_Audio Activity, " +
                                "and set the path variable to your audio file path." +
                                " Your audio file must be stored on sdcard.", 
                                Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }else if(mMediaPlayer == null){
            	mMediaPlayer = new MediaPlayer();
            }else if (mPlayerPaused) {
            	mMediaPlayer.start();
            	mPlayerPaused = false;
                return;
            } else {
            	mMediaPlayer.reset();
            }
            
            mMediaPlayer.setDataSource(mAudioPath);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            
        } catch (Exception e) {
        	Log.e(TAG, "error: " + e.getMessage(), e); 
        }  
    }
    
	public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try{
                mMediaPlayer.pause();
                mPlayerPaused = true;
            }catch(Exception e){
                // A failing pause releases the player, so the next resume builds a new one and
                // plays the file from its start.
                stop();   
            }
        }
    }

    public void resume() {
        playAudio();
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mPlayerPaused = false;
            mMediaPlayer = null;
        }
    }

	@Override
	protected Void doInBackground(String... params) {
    	mAudioPath = params[0];
    	playAudio();
    	// Set once playAudio returns, including when it only logged an error.
    	isAudioStarted = true;
		return null;
	}
	/**
	 * returns true once audio playback has been started
	 */
	public boolean isAudioStarted() {
		return isAudioStarted;
	}
	/**
	 * sets a new audio path only if it is not the same as the previous one
	 * @param path
	 */
	public void setAudioPath(String path) {
		// Example: passing "a.mp3" twice keeps a paused state, so resume continues playback;
		// switching to "b.mp3" clears that state, so resume resets the player and loads the new
		// file.
		if(path != null && !path.equals(mAudioPath)) {
			mAudioPath = path;
			mPlayerPaused = false;
		}
	}
}
