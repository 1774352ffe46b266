package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.welnebex.android.SDCardUtils;

/**
 * View that records a finger-drawn signature in one Path and can save it as a JPEG file.
 */
public class SignatureCanvas extends View {

	private Paint bgPaint;
	private Paint bgWhitePaint;
	private Paint signPaint;
	private Path signPath;
	private RectF rect;

	private boolean hasSign = false;

	// The current point in the draw at finger point
	Point lastPoint = new Point();

	private Resources myResources;

	public SignatureCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVariables();
	}

	public SignatureCanvas(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SignatureCanvas(Context context) {
		this(context, null, 0);
	}

	/**
	 * Clear the draw canvas
	 */
	public void clear() {
		// After reset the path starts at the origin. onDraw adds a line only while lastPoint is
		// set, so nothing is drawn from there.
		signPath.reset();
		signPath.moveTo(0, 0);
		lastPoint = null;
		hasSign = false;
		invalidate();
	}

	/*
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent) 
	 */
	public boolean onTouchEvent(MotionEvent e) {

		// coordinates for the current finger position
		int x = (int) e.getX();
		int y = (int) e.getY();

		switch (e.getAction()) {
		// when the user touch the screen
		case MotionEvent.ACTION_DOWN:
			// A new contour starts at the touch point without drawing a line to it.
			signPath.moveTo(x, y);
			break;
		// when the user is no longer in contact with the screen
		case MotionEvent.ACTION_UP:
			// Moving to the origin and clearing lastPoint keep the next stroke from joining this
			// one.
			signPath.moveTo(0, 0);
			lastPoint = null;
			break;
		case MotionEvent.ACTION_MOVE:
			// if there is no previous line we initialize one
			if (lastPoint == null)
				lastPoint = new Point();
			// we set the current finger position as the drawing point
			lastPoint.x = x;
			lastPoint.y = y;

			// The segment is appended in onDraw, not here. Several moves between frames become one
			// straight segment, and any redraw while the finger is down adds the last point again.
			invalidate();

			// Only a move marks a signature; a tap alone leaves hasSign false.
			hasSign = true;
			break;
		}
		return true;
	}

	/**
	 * Initializes the paints etc.
	 */
	private void initVariables() {
		myResources = getResources();

		rect = new RectF();

		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(0xFFFDFBBA);
		bgPaint.setStyle(Paint.Style.FILL);

		bgWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgWhitePaint.setColor(Color.WHITE);
		bgWhitePaint.setStyle(Paint.Style.FILL);

		signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		signPaint.setColor(Color.BLACK);
		signPaint.setDither(true);
		signPaint.setStyle(Paint.Style.STROKE); // set to STROKE
		signPaint.setStrokeJoin(Paint.Join.ROUND); // set the join to round
		signPaint.setStrokeCap(Paint.Cap.ROUND); // set the paint cap to round
													// too
										 				
		signPaint.setStrokeWidth(2); // set the width (Size) of the pen

		signPath = new Path();
	}

	/**
	 * Gets the image URI of signature taken by customer
	 * 
	 * @param appendId id appended to the image file name
	 * @return file URI of the saved image, or null if there is no signature
	 */
	public String getSignatureImageUri(long appendId) {
		String fileUri = null;

		// Create a bitmap canvas to have the drawing there
		if (hasSign) {
			// The view must be laid out first, since a zero width or height makes createBitmap
			// throw. A white background is drawn because JPEG keeps no alpha.
			Bitmap signBmp = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas signCanvas = new Canvas(signBmp);

			rect.set(0, 0, getWidth(), getHeight());
			signCanvas.drawRect(rect, bgWhitePaint);
			signCanvas.drawPath(signPath, signPaint);

			// Save the bitmap to file for uploading
			String fileName = String.format("Signature_%d.jpg", appendId);
			File destFile = SDCardUtils.getFile(getContext(), "TEMP_JSON_DIR",
					fileName);

			FileOutputStream fileOutStream = null;

			try {
				// fileUri is set only if the file opens; on failure null is returned, the same as
				// with no signature.
				fileOutStream = new FileOutputStream(destFile);
				signBmp.compress(Bitmap.CompressFormat.JPEG, 70, fileOutStream);
				fileUri = "file://" + destFile.getAbsolutePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fileOutStream != null) {
					try {
						fileOutStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

		}

		return fileUri;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// 1000 is used when the parent sets no limit. AT_MOST caps it, e.g. a limit of 720 gives
		// 720.
		final int preferredWidth = 1000;
		final int preferredHeight = 1000;

		int screenWidth = getMeasurement(widthMeasureSpec, preferredWidth);
		int screenHeight = getMeasurement(heightMeasureSpec, preferredHeight);

		setMeasuredDimension(screenWidth, screenHeight);
	}

	private int getMeasurement(int measureSpec, int preferred) {
		int result = 0;
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			// This means the width of this view has been given.
			result = specSize;
			break;
		case MeasureSpec.AT_MOST:
			// Take the minimum of the preferred size and what
			// we were told to be.
			result = Math.min(preferred, specSize);
			break;
		default:
			result = preferred;
			break;
		}
		return result;
	}

	protected void onDraw(Canvas canvas) {

		rect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(rect, 15f, 15f, bgPaint);

		if (lastPoint != null) {
			// we add the point to the light draw path
			signPath.lineTo(lastPoint.x, lastPoint.y);
		}

		// Draw the paths onto the view
		canvas.drawPath(signPath, signPaint);
	}

	public Path getPath() {
		return signPath;
	}

	/**
	 * hasSign is left unchanged, so a path set here is saved only if a move was already recorded.
	 */
	public void setPath(Path path) {
		this.signPath = path;
	}
}
