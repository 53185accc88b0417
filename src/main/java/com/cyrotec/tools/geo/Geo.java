/*
 * Tracks the device location for the whole app through one shared instance that is its own
 * LocationListener. initialize stores the context, the system location service and a preferred
 * provider name. start then picks a provider, seeds the location from the last known fix and
 * subscribes for updates. Each update is stored and served by getLocation, getCoords and
 * getBdbLatLng. Provider enable, disable and status events restart the subscription, so the
 * provider choice is made again.
 */
package com.cyrotec.tools.geo;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.cyrotec.tools.objects.BdbLatLng;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Geo implements LocationListener {
	
	private static String TAG = "CYROTEC_GEOLOCATION";
	
	private Context mContext;
	private LocationManager mLocationManager;
	private Criteria mCriteria;
	
	private String mProviderFav;
	private String mProvider;
	private Location mLocation;
	
	private static Geo singleton = null; 
	
	public static Geo get()
	{
		if (singleton == null)
			singleton = new Geo();
		
		return singleton;
	}

	public void initialize(Context context, String provider_fav)
	{
		// setup variables
		mContext = context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mProviderFav = provider_fav;
		
		Log.v(TAG, "BdbGeo Object initialized.");
	}
	
	/**
	 * Depends on mProvider, which only selectBestProvider sets. Before start has run, the name is
	 * null and is not in the list, so this returns false.
	 */
	public boolean providerActivated()
	{
		List<String> providers = mLocationManager.getProviders(true);
		return providers.contains(mProvider);
	}

	
	private void selectBestProvider()
	{
		// select the desired provider
		mProvider = getBestProvider();
		
		// get current location
		Location loc = mLocationManager.getLastKnownLocation(mProvider);
		if (loc != null) {
			// Seeding through onLocationChanged lets the getters return a value before the first
			// update arrives.
			onLocationChanged(loc);
		}
		
		// log available and selected providers
		Log.v(TAG, "Location providers available: " + StringUtils.join(mLocationManager.getProviders(true), ", "));
		Log.v(TAG, "Location provider selected: " + mProvider);
	}
	
	/**
	 * Priority is the favourite if it is enabled, else GPS if enabled, else network even when
	 * network is not enabled. Example: with favourite "passive" disabled and only "gps" enabled,
	 * this returns "gps".
	 */
	private String getBestProvider()
	{
		String provider = LocationManager.NETWORK_PROVIDER;
		
		// get available providers
		List<String> providers = mLocationManager.getProviders(true);
		
		// select by priority
		if (providers.contains(mProviderFav))
			provider = mProviderFav;
		else if (providers.contains(LocationManager.GPS_PROVIDER))
			provider = LocationManager.GPS_PROVIDER;
		
		return provider;
	}
	
	public void start()
	{
		if (mContext == null)
		{
			Log.e(TAG, "BdbGeo Object not initialized.");
		}
		else
		{
			selectBestProvider();
			// Asks for updates with a minimum interval of 60000 ms and a minimum distance of 50
			// metres.
			mLocationManager.requestLocationUpdates(mProvider, 60000, 50, this);
			Log.v(TAG, "Starting Geolocation updates: " + mProvider);
		}
	}
	
	/**
	 * Needs initialize to have run first, since mLocationManager is null until then.
	 */
	public void stop()
	{
		mLocationManager.removeUpdates(this);
		Log.v(TAG, "Stopping Geolocation updates: " + mProvider);
	}
	
	public Location getLocation()
	{
		return mLocation;
	}

	public Double[] getCoords()
	{
		// Without a fix, both this and getBdbLatLng return 0,0 rather than null, so a caller
		// cannot tell a missing fix from that point by the value alone.
		return (getLocation() != null) ? new Double[]{getLocation().getLatitude(), getLocation().getLongitude()} : new Double[]{0d, 0d};
	}
	
	public BdbLatLng getBdbLatLng()
	{
		return (getLocation() != null) ? new BdbLatLng(getLocation().getLatitude(), getLocation().getLongitude()) : new BdbLatLng(0d, 0d);
	}
	
	private void setLocation(Location location)
	{
		mLocation = location;
		Log.v(TAG, "New location found: " + location.getLatitude() + " / " + location.getLongitude());
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
		setLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
		// Updates move to the provider chosen again.
		stop();
		start();
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		// Same restart as onProviderDisabled, so the provider is chosen again.
		stop();
		start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		stop();
		start();
	}

}
