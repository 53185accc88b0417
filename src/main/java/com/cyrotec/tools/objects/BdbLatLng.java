/*
 * Latitude and longitude pair; both may be null.
 */
package com.cyrotec.tools.objects;

public class BdbLatLng {

	public Double lat;
	public Double lng;

	public BdbLatLng(Double _lat, Double _lng) {
		lat = _lat;
		lng = _lng;
	}
}
