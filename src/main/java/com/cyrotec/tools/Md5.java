/*
 * Hashes a string with MD5 and returns it as lowercase hex, and offers instance helpers reading
 * the Wi-Fi MAC address and the Android ID. md5 passes the digest to getHexString, which maps each
 * byte to two characters through HEX_CHAR_TABLE.
 */
package com.cyrotec.tools;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.security.MessageDigest;

public class Md5 {
    private final static byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
	    (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
	    (byte) 'f'};

    /**
     * Encodes at most _length bytes of _raw, two characters each, high nibble first; e.g. a byte
     * 0xA5 gives v = 165, 165 >>> 4 = 10 maps to 'a', 165 & 0xF = 5 maps to '5', so "a5".
     */
    private static String getHexString(byte[] _raw, final int _length) {
	final byte[] hex = new byte[2 * _length];
	int index = 0;
	int position = 0;
	for (final byte b : _raw) {
	    if (position >= _length) {
		break;
	    }
	    position++;

	    // Masking with 0xFF makes negative bytes index the table as 0..255 values instead of
	    // sign-extending.
	    final int v = b & 0xFF;
	    hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	    hex[index++] = HEX_CHAR_TABLE[v & 0xF];
	}

	return new String(hex);
    }

    public static String md5(final String _passwordString) {
	// Uses the platform default charset, so the hash of non-ASCII text depends on it.
	final byte[] byteData = _passwordString.getBytes();
	String hash = "";
	try {
	    final MessageDigest digest = MessageDigest.getInstance("MD5");
	    digest.update(byteData);
	    final byte[] messageDigest = digest.digest();
	    // An MD5 digest is 16 bytes, so the result is 32 hex characters.
	    hash = getHexString(messageDigest, messageDigest.length);
	} catch (final Exception exception) {
	}
	return hash;
    }
    
    /**
     * Returns the MAC address of the Wi-Fi connection.
     * @return  mac address or null
     */
    public String getMacWifi(Context _context) {
      WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
      return wifiManager.getConnectionInfo().getMacAddress();
    }
    
    /**
     * Returns the Android ID of the device.
     * @return  android id or null
     */
    public String getAndroidId(Context _context) {
    	return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
