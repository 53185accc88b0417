/*
 * Shows a pull-to-refresh grid of profiles, adverts and a footer, and picks which list to request
 * from the feature derived from the fragment's URI. loadProfiles posts request messages on the
 * EventBus, and onEvent takes the "api_users_done" and "api_threads_done" replies and appends
 * their users to the shared adapter. mPage and mFilters are shared by every load path: refresh,
 * footer and menu clicks, pull-to-refresh and search. No list is requested until the device's
 * current location equals the last uploaded one; otherwise an upload is posted and the load is
 * retried once polling ends.
 */
package org.jalravio.profiles;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cyrotec.tools.geo.Geo;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.jalravio.profiles.api.EpiThreads;
import org.jalravio.profiles.api.EpiUsers;
import org.jalravio.profiles.objects.BklAdvert;
import org.jalravio.profiles.objects.BklThread;
import org.jalravio.profiles.objects.BklUser;

public class FragmentCascade extends FragmentBase {

    public PullToRefreshGridView     mCascade;
    public ArrayList<String>         mTitles;
    public AdapterCascade            mAdapter;
    /**
     * Zero-based page index of the last request; a reset sets it to 0 and every other load raises
     * it by one before posting.
     */
    public int                       mPage = 0;
    /**
     * Sent only with the new, nick and cascade requests; a search submit clears it and puts only
     * the nick.
     */
    public HashMap<String, String>   mFilters = new HashMap<String, String>();
    private SearchView               mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so search, refresh and add never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cascade, container, false);

        // set subtitle
        String feature = App.get().uriToFeature(getUri());
        // The feature must contain a dot: "profiles_new.php" cut at its last '.' gives the
        // resource name "menu_profiles_new", while a feature without a dot makes substring throw
        // StringIndexOutOfBoundsException.
        setSubtitle(I18n.get().getStringResByName(getActivity(), "menu_" + feature.substring(0, feature.lastIndexOf('.'))));
        // adapter
        mAdapter=new AdapterCascade(getActivity());
        // ui
        mCascade = (PullToRefreshGridView) rootView.findViewById(R.id.cascade);
        mCascade.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter reports each cell's kind; any kind other than these three is ignored
                // on click.
                switch (mAdapter.getType(position)) {
                    case "advert" :
                        String advert_id = (String) mAdapter.getItem(position);
                        BklAdvert advert = (BklAdvert) App.get().BklAdverts.getId(advert_id);
                        // The click is tracked with the advert's publisher and id before the
                        // redirect check, so adverts without a redirect are counted too.
                        App.get().trackEvent("publicity/click/cascade", "profesional/"+advert.publisher, "webpage/"+advert.id, 1);
                        if (advert.redirect != null) {
                            // Final because the dialog's "Abrir" listener reopens this same
                            // absolute URL outside the app.
                            final String url = BklConnection.get().absUrl(advert.redirect);
                            WebView myWebView = new WebView(getActivity());
                            myWebView.getSettings().setJavaScriptEnabled(true);
                            myWebView.getSettings().setBuiltInZoomControls(true);
                            myWebView.getSettings().setLoadWithOverviewMode(true);
                            myWebView.getSettings().setUseWideViewPort(true);
                            myWebView.loadUrl(url);
                            myWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.loadUrl(url);
                                    return true;
                                }
                            });

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            // The negative button has no listener, so it only closes the dialog;
                            // the positive one starts an ACTION_VIEW intent for the same URL.
                            dialog.setView(myWebView)
                                    .setPositiveButton("Abrir", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent browserIntent = new Intent().
                                                    setAction(Intent.ACTION_VIEW).
                                                    setData(Uri.parse(url));
                                            startActivity(browserIntent);
                                        }
                                    })
                                    .setCancelable(true)
                                    .setNegativeButton("Cerrar", null)
                                    .show();
                        }
                        break;
                    case "footer" :
                        // The footer loads the next page and keeps the cells already shown.
                        loadProfiles(false);
                        break;
                    case "profile" :
                        String user_id = (String) mAdapter.getItem(position);
                        // Builds "profile.php?user_id=<id>" as the data URI that ActivityProfile
                        // receives.
                        Intent intent_profile = new Intent()
                                .setData(Uri.parse("profile.php").buildUpon().appendQueryParameter("user_id", user_id).build())
                                .setClass(getActivity(), ActivityProfile.class);
                        startActivity(intent_profile);
                        break;
                }
            }
        });
        mCascade.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                loadProfiles(true);
                // Called right after the requests are posted rather than from onEvent, so the pull
                // indicator closes before any reply is handled.
                mCascade.onRefreshComplete();
            }
        });
        // Set after the listeners, so the first drawn grid already reacts to clicks.
        mCascade.getRefreshableView().setAdapter(mAdapter);
        return rootView;
    }
    @Override public void onResume() {
        super.onResume();
        // first load when the adapter holds no users yet
        if (mAdapter.getCount() == 1) loadProfiles(true);
        // Redraws the grid on every resume, including when no load is started.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * With reset true the adapter is cleared and page 0 is requested; with false the next page is
     * appended. Results arrive later through onEvent.
     */
    protected void loadProfiles(boolean reset) {
        // upload location first if it changed, then wait for it before loading
        if (!Geo.get().getLocation().equals(App.get().getUploadedGeoLocation())) {
			// The upload request goes out on the bus; its reply is "api_geolocation_done".
			EventBus.getDefault().post(new BdbBusMessage("api_geolocation", null));
            // The reset flag goes in as the task's argument and comes back as its result, so the
            // retried load keeps the caller's choice.
            new AsyncTask<Boolean, Void, Boolean>() {
                @Override protected Boolean doInBackground(Boolean... args) {
                   // Polls every 500 ms, for 10 s at most (a failed upload, a reply missed while
                   // paused, a moving device). The loop ends sooner when the
                   // "api_geolocation_done" handler stores the current location, or on an interrupt.
                   try { for (int i = 0; i < 20 && !Geo.get().getLocation().equals(App.get().getUploadedGeoLocation()); i++) Thread.sleep(500); }
                   catch (InterruptedException e) { e.printStackTrace(); }
                   return args[0];
                }
                // Runs on the main thread with the original reset flag. The location counts as sent,
                // so loadProfiles goes on to the list; a new fix is uploaded on the next load.
                @Override protected void onPostExecute(Boolean reset) {
                    App.get().setUploadedGeoLocation(Geo.get().getLocation());
                    loadProfiles(reset);
                }
            }.execute(reset);
            // The list request is left to onPostExecute, which runs only after the location wait.
            return; // so we have recent geolocation
        }
        App.get().log("FragmentCascade: loading cascade...");
        // clear if page one
        if (reset) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
        // Example: a reset gives 0; after that, three footer clicks give 1, 2, 3, and each request
        // sends the updated value.
        mPage = reset ? 0 : mPage+1;
        // A feature not listed here posts nothing, yet a reset has already cleared the adapter and
        // mPage has still changed.
        switch (App.get().uriToFeature(getUri())) {
            case "profiles_new.php":
                EventBus.getDefault().post(new BdbBusMessage("api_users", null, "location_new", mFilters, mPage, false));
                break;
            case "profiles_visits.php":
                EventBus.getDefault().post(new BdbBusMessage("api_users", null, "visits", null, mPage, false));
                break;
            case "profiles_geo_online_recent.php":
                EventBus.getDefault().post(new BdbBusMessage("api_users", null, "geo_online_recent", null, mPage, false));
                break;
            case "profiles_nick.php":
                EventBus.getDefault().post(new BdbBusMessage("api_users",   null, "nick", mFilters, mPage, false));
                break;
            case "profiles_recents.php":
                // The recents feature asks for threads, and onEvent adds each thread's user to the
                // grid.
                EventBus.getDefault().post(new BdbBusMessage("api_threads", null, 0, mPage, false));
                break;
            case "profiles_favorites.php":
                EventBus.getDefault().post(new BdbBusMessage("api_users", null, "favorites", null, mPage, false));
                break;
            case "profiles_cascade.php":
                // On a reset the cascade feature also asks for online favourites and two thread
                // lists, all at page 0, so the first page mixes several sources; later pages fetch
                // only geo_online_recent.
                if (reset) {
                    EventBus.getDefault().post(new BdbBusMessage("api_users", null, "favorites_online", null, 0, true));
                    EventBus.getDefault().post(new BdbBusMessage("api_threads", null, 0, 0, false));
                    EventBus.getDefault().post(new BdbBusMessage("api_threads", null, 1, 0, true));
                }
                EventBus.getDefault().post(new BdbBusMessage("api_users", null, "geo_online_recent", mFilters, mPage, false));
                break;
            case "profiles_location_online_recent.php":
                EventBus.getDefault().post(new BdbBusMessage("api_users", null, "location_online_recent", null, mPage, false));
                break;
        }
    }
	
	/**
	 * The base class handles every event first; replies are taken whatever feature requested them.
	 */
	@Override public void onEvent(BdbBusMessage event) {
		super.onEvent(event);
        switch (event.name) {
			case "api_unreads_done" :
                switch (App.get().uriToFeature(getUri())) {
                    case "profiles_cascade.php" :
                    case "profiles_recents.php" :
                        // A new unread count makes the cascade and recents features repeat the
                        // same thread request that a cascade reset sends third.
                        EventBus.getDefault().post(new BdbBusMessage("api_threads", null, 1, 0, true));
                        break;
                }
				break;
            case "api_users_done" :
                // The reply's first argument is expected to be EpiUsers.Data; its search_results
                // are appended in order.
                EpiUsers.Data data = (EpiUsers.Data) event.args[0];
                for (BklUser user : data.search_results) {
                    mAdapter.addUser(user);
                }
                // Only the cascade feature, which merges several request types, is sorted; other
                // features keep the order the users arrived in.
                if (App.get().uriToFeature(getUri()).equals("profiles_cascade.php")) mAdapter.sortUsers();
                App.get().log("mAdapter: "+mAdapter.getCount()+" users");
                mAdapter.notifyDataSetChanged();
                break;
            case "api_threads_done" :
                EpiThreads.Data datat = (EpiThreads.Data) event.args[0];
                for (BklThread thread : datat.threads) {
                    mAdapter.addUser(thread.user);
                }
                if (App.get().uriToFeature(getUri()).equals("profiles_cascade.php")) mAdapter.sortUsers();
                mAdapter.notifyDataSetChanged();
                break;
            case "api_geolocation_done" :
                App.get().setUploadedGeoLocation(Geo.get().getLocation()); // store so we know it
                break;
        }
	}
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        super.onCreateOptionsMenu(menu, mi);
        mi.inflate(R.menu.fragment_cascade, menu);

        // The search item's action view becomes the nick search box.
        MenuItem searchItem = menu.findItem(R.id.cascade_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setQueryHint("entra un nick");
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                // Switching the URI makes loadProfiles take the "profiles_nick.php" case; clearing
                // first drops any earlier filters so only the nick is sent.
                setUri(Uri.parse("profiles_nick.php"));
                mFilters.clear();
                mFilters.put("nick", query);
                loadProfiles(true);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override public boolean onQueryTextChange(String newText) {
                // Typing alone starts no search; only a submit does.
                return false;
            }
        });
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cascade_refresh :
                // Refresh starts again at page 0, while add appends the next page the same way the
                // footer cell does.
                loadProfiles(true);
                return true;
            case R.id.cascade_add :
                loadProfiles(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
