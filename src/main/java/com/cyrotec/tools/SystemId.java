package com.cyrotec.tools;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class SystemId {
    /**
     * Returns the MAC address of the Wi-Fi connection.
     * @return  mac address or null
     */
    public static String getMacWifi(Context _context) {
      WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
      return wifiManager.getConnectionInfo().getMacAddress();
    }
    
    /**
     * Returns the Android ID of the device.
     * @return  android id or null
     */
    public static String getAndroidId(Context _context) {
    	return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
