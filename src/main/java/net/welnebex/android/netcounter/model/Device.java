package net.welnebex.android.netcounter.model;

/**
 * The names of the network interfaces a device counts: cell, WiFi and Bluetooth.
 */
public abstract class Device {

	private static Device sDevice = null;

	/**
	 * The device of this phone. DefaultDevice is the only kind, so it serves every phone.
	 */
	public static synchronized Device getDevice() {
		if (sDevice == null) {
			sDevice = new DefaultDevice();
		}
		return sDevice;
	}

	/**
	 * @return The device models this kind applies to
	 */
	public abstract String[] getNames();

	public abstract String getBluetooth();

	public abstract String getCell();

	public abstract String getWiFi();

}
