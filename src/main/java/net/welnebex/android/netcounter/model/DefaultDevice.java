/*
 * Supplies fixed Bluetooth and cellular interface names. It finds the WiFi interface by scanning
 * the system build properties for a wifi.interface line, and caches the result in mWifi.
 */
package net.welnebex.android.netcounter.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DefaultDevice extends Device {

	private static final String INTERFACE_PATTERN = "^wifi\\.interface=(\\S+)$";

	private static final String BUILD_PROP = "/system/build.prop";

	private String mWifi = null;

	@Override
	public String[] getNames() {
		return new String[] {};
	}

	@Override
	public String getBluetooth() {
		return "bnep0";
	}

	@Override
	public String getCell() {
		return "rmnet0";
	}

	@Override
	public String getWiFi() {
		// The lookup runs only while mWifi is null. Afterwards it holds the found name or the eth0
		// fallback, so the file is read at most once per instance.
		if (mWifi == null) {
			BufferedReader br = null;
			Pattern p = Pattern.compile(INTERFACE_PATTERN);
			try {
				String line = null;
				br = new BufferedReader(new FileReader(BUILD_PROP));
				while ((line = br.readLine()) != null) {
					Matcher m = p.matcher(line);
					if (m.matches()) {
						mWifi = m.group(1);
						break;
					}
				}
			} catch (final IOException e) {
				Log.e(getClass().getName(), "Unable to discover WiFi interface", e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (final IOException e) {
					}
				}
			}
			if (mWifi == null) {
				mWifi = "eth0";
			}
		}

		return mWifi;
	}

}
