/*
 * Fills the fragment with a WebView that loads the site's stopsida.php page, resolved by absUrl
 * against the api_url resource.
 */
package org.jalravio.profiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the site's Stop Sida page.
 */
public class FragmentStopSida extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout's root is the WebView itself, so the inflated view is cast and returned
        // directly.
        WebView webview = (WebView) inflater.inflate(R.layout.fragment_stopsida, container, false);
        webview.loadUrl(BklConnection.get().absUrl("stopsida.php"));
        return webview;
    }
}
