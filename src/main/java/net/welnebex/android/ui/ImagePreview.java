/*
 * Shows one image, downloaded from the URL in EXTRA_IMAGE_URL, under the title from EXTRA_TITLE,
 * and closes when closeClicked is called.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.ui.embee_pay.R;

public class ImagePreview extends Activity {

	public static final String EXTRA_IMAGE_URL = "WelneBexActivity_EXTRA_IMAGE_URL";
	public static final String EXTRA_TITLE = "WelneBexActivity_EXTRA_TITLE";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.image_preview);
		
		ImageView imgPreview = (ImageView) findViewById(R.id.imgPreview);
		TextView txtPreviewTitle = (TextView) findViewById(R.id.txtPreviewTitle);
		
		// The download goes straight into imgPreview, so the image appears whenever
		// ImageCacheGeneral finishes.
		ImageCacheGeneral.getInstance(this).startDownload(getIntent().getStringExtra(EXTRA_IMAGE_URL), imgPreview);
		txtPreviewTitle.setText(getIntent().getStringExtra(EXTRA_TITLE));
		
		super.onCreate(savedInstanceState);
	}
	
	public void closeClicked(View view) {
		finish();
	}
	
	
	
}
