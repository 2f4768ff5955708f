/*
 * Holds a location fix, its provider and its time, and starts empty.
 */
package com.pridalor.nm.model;

import android.location.Location;

import java.util.Calendar;

public class GeoLocation {

	public Location location = null;
	public String provider = "";
	public Calendar dateSinceLastLocation = Calendar.getInstance();
	
	public GeoLocation() {
		this.location = null;
		this.provider = "";
		this.dateSinceLastLocation = Calendar.getInstance();
		// Backdated one second past Globals.maxDurationSinceLastLocationSec, so a fresh instance
		// already counts as older than that limit.
		this.dateSinceLastLocation.add(Calendar.SECOND, -(Globals.maxDurationSinceLastLocationSec + 1));
	}
	
}
