package net.welnebex.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files kept on the SD card (the app's external files dir, or internal storage without one), one
 * directory per key: GET_JSON_DIR, SUBMIT_JSON_DIR, TEMP_JSON_DIR, LOG, videos.
 */
public final class SDCardUtils
{
	private static final String TAG = "SDCardUtils";
	private static final String ENCODING = "UTF-8";

	private SDCardUtils()
	{
	}

	/**
	 * The file in the key's directory, which is created if needed; an empty name gives the
	 * directory itself.
	 */
	public static File getFile(Context context, String dirKey, String fileName)
	{
		File base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		File dir = new File(base, dirKey);
		dir.mkdirs();
		return Utils.stringIsNullOrEmpty(fileName) ? dir : new File(dir, fileName);
	}

	public static boolean saveToSdcard(Context context, String text, String dirKey, String fileName)
	{
		return write(context, text, dirKey, fileName, false);
	}

	public static boolean appendToSdcard(Context context, String text, String dirKey, String fileName)
	{
		return write(context, text, dirKey, fileName, true);
	}

	private static boolean write(Context context, String text, String dirKey, String fileName, boolean append)
	{
		try
		{
			OutputStream os = new FileOutputStream(getFile(context, dirKey, fileName), append);
			try
			{
				os.write(text.getBytes(ENCODING));
			}
			finally
			{
				os.close();
			}
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "cannot write " + dirKey + "/" + fileName + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The whole file as text; throws FileNotFoundException when there is none.
	 */
	public static String readAsText(Context context, String dirKey, String fileName) throws IOException
	{
		InputStream is = new FileInputStream(getFile(context, dirKey, fileName));
		try
		{
			return new String(readAll(is), ENCODING);
		}
		finally
		{
			is.close();
		}
	}

	public static void copyFile(File src, File dst) throws IOException
	{
		InputStream is = new FileInputStream(src);
		try
		{
			OutputStream os = new FileOutputStream(dst);
			try
			{
				os.write(readAll(is));
			}
			finally
			{
				os.close();
			}
		}
		finally
		{
			is.close();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException
	{
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = is.read(chunk)) != -1)
			buf.write(chunk, 0, n);
		return buf.toByteArray();
	}
}
