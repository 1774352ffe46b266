/*
 * Wraps a JSON array of chart data and stores the given reference as is.
 */
package net.welnebex.android.model;

import org.json.JSONArray;

public class SP_Chart {
	
	private JSONArray charts;
	
	public SP_Chart(JSONArray charts){
		this.charts = charts;
	}
	
	public void setCharts(JSONArray charts){
		this.charts = charts;
	}
	
	public JSONArray getCharts(){
		return this.charts;
	}

}
