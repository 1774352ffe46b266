/*
 * Pairs each header key constant with its label string and looks a constant up by its label.
 */
package net.welnebex.android.service;

public enum HeaderKeys {
	REST_VERSION("x_welnebexRestServiceVersion"),
	CLIENT_VERSION("x_welnebexClientVersion");
	
	String label;
	
	HeaderKeys(String key) { label = key; }
	
	public String getLabel() { return label; }
	
	/**
	 * Linear search over values(); a null or unknown label returns null.
	 */
	public static HeaderKeys keyForLabel(String label){
		HeaderKeys[] keys = HeaderKeys.values();
		for (HeaderKeys key : keys){
			if(key.label.equals(label)){
				return key;
			}
		}
		return null;
	}
}
