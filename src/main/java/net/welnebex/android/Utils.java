/*
 * Gathers stateless helpers for text checks, network state, the soft keyboard, progress dialogs,
 * image decoding, test locations, list sizing, hashing, content paths, notifications, HTTP fetches
 * and dp conversion. The only state they share is staticProgressDialog, which
 * hideStaticProgressDialog reads and clears on the main thread. isNetworkAvailable reads
 * WelneBex.getContext(), so it works only once the application's onCreate has stored that context.
 */
package net.welnebex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import net.welnebex.android.ui.embee_pay.R;

/**
 * Static helpers shared by the screens, tasks and services.
 */
public final class Utils
{
	private static final String TAG = "Utils";
	/**
	 * In this class it is only read and set to null, inside the runnable that
	 * hideStaticProgressDialog posts to the main thread.
	 */
	private static ProgressDialog staticProgressDialog;

	private Utils()
	{
	}

	public static boolean stringIsNullOrEmpty(String s)
	{
		// A null and an empty string both count as empty; a string of spaces does not.
		return s == null || s.length() == 0;
	}

	public static boolean isValidEmail(String email)
	{
		// Null gives false instead of throwing, and the whole string must match the pattern, not
		// just a part of it.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) WelneBex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service, no active network, or a network that is still connecting all give
		// false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void hideSoftKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showSoftKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Dismisses the shared progress dialog, if one is showing; callable from any thread.
	 */
	public static void hideStaticProgressDialog()
	{
		// This always posts, even from the main thread, so the dismiss runs after the main
		// thread's current work.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (staticProgressDialog != null)
				{
					try
					{
						staticProgressDialog.dismiss();
					}
					catch (Exception e) {}
					// The field is cleared even when dismiss throws, so the next call finds
					// nothing to dismiss.
					staticProgressDialog = null;
				}
			}
		});
	}

	/**
	 * An indeterminate progress dialog, not yet shown. Ids below 1 (a resource not found) are
	 * left out.
	 */
	public static ProgressDialog createProgressDialog(Context c, int titleResId, int msgResId)
	{
		ProgressDialog dialog = new ProgressDialog(c);
		dialog.setIndeterminate(true);
		if (titleResId > 0)
			dialog.setTitle(c.getString(titleResId));
		if (msgResId > 0)
			dialog.setMessage(c.getString(msgResId));
		return dialog;
	}

	/**
	 * Decodes the image, scaled down by a power of two to about reqW x reqH; null if it cannot
	 * be read.
	 */
	public static Bitmap decodeFile(Context c, Uri uri, int reqW, int reqH)
	{
		try
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass reads only the width and height; it decodes no pixels.
			opts.inJustDecodeBounds = true;
			InputStream is = c.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
			int scale = 1;
			// Doubles the scale while both halved sizes still reach the request. Example:
			// 4000x3000 with a request of 1000x800 goes to scale 2, then stops because 3000/4 =
			// 750 < 800, giving a 2000x1500 bitmap.
			while (opts.outWidth / (scale * 2) >= reqW && opts.outHeight / (scale * 2) >= reqH)
				scale *= 2;
			BitmapFactory.Options decode = new BitmapFactory.Options();
			decode.inSampleSize = scale;
			is = c.getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(is, null, decode);
			is.close();
			return bmp;
		}
		catch (Exception e)
		{
			Log.d(TAG, "decodeFile: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Sends a test location through the GPS test provider (needs the mock location permission).
	 */
	public static void updateMockLocation(Context c, double lat, double lon)
	{
		try
		{
			LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			String provider = LocationManager.GPS_PROVIDER;
			// The test provider needs no network, satellite, cell or cost, and reports altitude,
			// speed and bearing.
			lm.addTestProvider(provider, false, false, false, false, true, true, true, 0, 5);
			lm.setTestProviderEnabled(provider, true);
			Location loc = new Location(provider);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			loc.setAccuracy(1);
			loc.setTime(System.currentTimeMillis());
			// Without an elapsed realtime the location is incomplete and setTestProviderLocation
			// rejects it.
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			lm.setTestProviderLocation(provider, loc);
		}
		catch (SecurityException e)
		{
			Log.w(TAG, "mock location not allowed: " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			Log.w(TAG, "mock location failed: " + e.getMessage());
		}
	}

	/**
	 * Sets the list's height to that of all its rows, so it can sit inside a ScrollView.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int totalHeight = 0;
		// Rows are measured at most as wide as the list, so they wrap as they would on screen,
		// with no limit on height.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: 3 rows of 100 px with a 2 px divider give 300 + 2 * 2 = 304; an empty list
		// gives 0.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String getMD5(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			// MD5 and UTF-8 are standard on the platform, so this wraps a failure that is not
			// expected into an unchecked one.
			throw new RuntimeException(e);
		}
	}

	public static String getFilePathFromContentUri(Uri uri, Context c)
	{
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		// Stays null when the query gives no cursor or no row.
		String path = null;
		Cursor cursor = c.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			cursor.close();
		}
		return path;
	}

	/**
	 * Posts a status bar notification that opens the intent when tapped.
	 */
	public static void generateNotification(Context c, String message, String title, Intent intent)
	{
		// NEW_TASK lets the activity start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The low 28 bits of the clock serve as both the request code and the notification id, so
		// later notifications do not replace earlier ones; two calls in the same millisecond share
		// an id.
		int id = (int) (System.currentTimeMillis() & 0xfffffff);
		PendingIntent pi = PendingIntent.getActivity(c, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification note = new Notification.Builder(c)
				.setSmallIcon(R.drawable.appicon)
				.setTicker(message)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pi)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.build();
		NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(id, note);
	}

	/**
	 * HTTP GET; the caller closes the returned body stream.
	 */
	public static InputStream fetch(String url) throws IOException
	{
		// The cast holds only for http and https URLs.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		// An error status makes getInputStream throw IOException; on success, closing the returned
		// stream ends the transfer.
		return con.getInputStream();
	}

	public static float convertDpToPixel(float dp, Context c)
	{
		// Example: 16 dp at density 2.0 gives 32.0 px, with no rounding.
		return dp * c.getResources().getDisplayMetrics().density;
	}
}
