package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.ui.embee_pay.R;

public class VideoCapture extends Activity implements SurfaceHolder.Callback {
    SurfaceHolder surfaceHolder;
    MediaRecorder videoRecorder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoRecording = false;

        videoRecorder = new MediaRecorder();
        // The recorder is fully configured here, before the layout and surface callback exist, so
        // prepareMediaRecorder only has to attach the preview surface and call prepare.
        initMediaRecorder();

        setContentView(R.layout.video_capture);

        final SurfaceView myVideoView = (SurfaceView) findViewById(R.id.surfaceView1);
        surfaceHolder = myVideoView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are what older Android versions expect for a camera preview; newer
        // versions set the type themselves.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        final ImageButton btn = (ImageButton) findViewById(R.id.capture);
        // Fades the button between full and 40% opacity in 500 ms, then back, endlessly, so one
        // visible pulse lasts one second while recording.
        final Animation animation = new AlphaAnimation(1, 0.4f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (videoRecording) {
                    videoRecorder.stop();
                    videoRecording = false;

                    final Uri uri = Uri.parse("file://" + filePath);
                    final Intent i = new Intent();
                    i.setData(uri);
                    setResult(RESULT_OK, i);
                    // The result is set before this call, and onBackPressed here only finishes, so
                    // the caller receives RESULT_OK with the URI.
                    onBackPressed();
                } else {

                    view.startAnimation(animation);
                    // Relies on surfaceCreated having already prepared the recorder; start on an
                    // unprepared MediaRecorder throws IllegalStateException.
                    videoRecorder.start();
                    videoRecording = true;
                    view.setTag("Stop Recording");
                }

            }
        });
    }

    /**
     * Empty until initMediaRecorder picks the output file.
     */
    private String filePath = "";

    /**
     * True only between start and stop, so neither the button nor surfaceDestroyed calls stop on a
     * recorder that is not recording.
     */
    boolean videoRecording;

    /**
     * Opens the camera only long enough to read its supported preview sizes. It then releases the
     * camera so the recorder's CAMERA video source can claim it, and configures sources, profile,
     * file and limit in the order MediaRecorder requires.
     */
    private void initMediaRecorder() {
        final Camera camera = Camera.open();
        final Camera.Parameters cameraParams = camera.getParameters();
        final List<Camera.Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
        camera.release();
        boolean first = true;
        Camera.Size maxRes = null;
        int res = 0;
        // pick the preview size with the largest pixel count
        for (final Camera.Size s : supportedPreviewSizes) {
            // Keeps the size with the most pixels, e.g. 640x480 (307200) then 1280x720 (921600)
            // selects 1280x720; ties keep the earlier size because the test is strictly greater.
            if (first || s.height * s.width > res) {
                first = false;
                maxRes = s;
                res = s.width * s.height;
            }
        }

        videoRecorder.reset();
        videoRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The high-quality profile supplies codecs and bitrates, while the frame size is
        // overridden with the largest preview size and the container forced to MPEG-4.
        final CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        cp.videoFrameWidth = maxRes.width;
        cp.videoFrameHeight = maxRes.height;
        cp.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        videoRecorder.setProfile(cp);
        // The millisecond timestamp gives each capture its own name, video<millis>.mp4, under the
        // videos folder.
        final long timeStamp = Calendar.getInstance().getTimeInMillis();
        final File file = SDCardUtils.getFile(this, "videos", "video" + timeStamp + ".mp4");
        filePath = file.getAbsolutePath();
        videoRecorder.setOutputFile(filePath);
        // Once 60000 ms are recorded, MediaRecorder stops writing on its own.
        videoRecorder.setMaxDuration(60000); // 60 seconds

    }

    /**
     * Must run after the surface exists, because prepare needs the preview display. On either
     * failure the stack trace is printed and the activity finishes.
     */
    private void prepareMediaRecorder() {
        videoRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            videoRecorder.prepare();
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            finish();
        } catch (final IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

    }

    public void surfaceCreated(final SurfaceHolder holder) {
        prepareMediaRecorder();
    }

    /**
     * After release the recorder cannot be reused, so the activity closes.
     */
    public void surfaceDestroyed(final SurfaceHolder holder) {
        if (videoRecording) {
            videoRecorder.stop();
            videoRecording = false;
        }
        videoRecorder.release();
        finish();
    }

}
