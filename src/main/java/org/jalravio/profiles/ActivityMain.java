/*
 * Hosts the app's single main screen. It shows a splash while a startup chain waits, in order, for
 * the background service, then for a push registration id, a location and a short delay, then for
 * the server API to initialise. It then loads a feature: a URI whose name picks a fragment, or a
 * separate profile activity. loadFeature is the one router; login state sends screens that need it
 * to an account or login page. Bus events, drawer actions, menu items and activity results all end
 * in loadFeature, and this screen also offers the app update download and install.
 */
package org.jalravio.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotec.tools.dates.Dates;
import com.cyrotec.tools.drawer.DrawerAction;
import com.cyrotec.tools.drawer.DrawerItem;
import com.cyrotec.tools.drawer.DrawerWidget;
import com.cyrotec.tools.gapps.Gcm;
import com.cyrotec.tools.geo.Geo;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.cyrotec.tools.objects.BdbImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.jalravio.profiles.api.EpiInit;
import org.jalravio.profiles.objects.BklAccount;
import org.jalravio.profiles.objects.BklClient;
import org.jalravio.profiles.objects.BklImage;

public class ActivityMain extends ActivityBase {
	/**
	 * Holds the two query values read from a scanned code until startActivity turns them into an
	 * offer_scan.php address.
	 */
	public class QRCode {
		public String offer_id = null;
		public String user_id = null;
	}

	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private DrawerWidget mDrawer;
	private FragmentBase mFragment;
	/**
	 * Starts true because onCreate shows the splash; onBackPressed reads it to decide whether Back
	 * closes the activity outright.
	 */
	private boolean splashScreenOn = true;
	/**
	 * Set in onResume once the startup checks pass; the wait loop and showLoadProgress measure
	 * elapsed startup time as Dates.now() minus this value.
	 */
	private long mResumeTime;
    /**
     * Image picked in onActivityResult (request 200), kept until startActivity posts it for upload
     * and clears it.
     */
    private Uri mImageChoose;
    private QRCode mQRCodeScan;

    /**
     * The three startup tasks are kept so onStop can cancel whichever one is still running.
     */
    private AsyncTask<Void, Void, Void> mWaitForServerInitTask;
    private AsyncTask<Void, Void, Void> mWaitForRessourcesTask;
    private AsyncTask<Void, Void, Void> mWaitForServiceTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before super.onCreate and setContentView, or the
		// framework throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initializeDrawer();

		// The splash stays up until startActivity hides it, after the whole startup chain has
		// finished.
		showSplashScreen(true);

		TextView version = (TextView) findViewById(R.id.version);
		try {
			String package_name = App.get().getPackageName();
			PackageInfo packageInfos = App.get().getPackageManager()
					.getPackageInfo(package_name, 0);
			ApplicationInfo applicationInfos = App.get().getPackageManager()
					.getApplicationInfo(package_name, 0);
			// Shows the app label and versionName, for example "Label 1.2"; a missing package
			// falls back to "-".
			version.setText(getString(applicationInfos.labelRes) + " "
					+ packageInfos.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			version.setText("-");
		}
	}

	/**
	 * Besides the splash view, the action bar is hidden while the splash is shown and shown again
	 * when it goes away.
	 */
	public void showSplashScreen(Boolean visible) {
        splashScreenOn = visible;
		RelativeLayout splash = (RelativeLayout) findViewById(R.id.splash);
		splash.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible)
			getSupportActionBar().hide();
		else
			getSupportActionBar().show();
	}

	public void showStartupMessage(String text, boolean error) {
		TextView message = (TextView) findViewById(R.id.message);
		message.setText(text);
        // Error messages are red and progress messages white, so showLoadProgress can switch one
        // message view to an error.
        message.setTextColor(error ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
	}

    @Override
	protected void onResume() {
		super.onResume();
		// Location updates start on every resume and stop in onPause, so the location is only
		// collected while the screen is in front.
		Geo.get().start();
		// With no location provider the app cannot continue: both OK and cancelling the dialog
		// close the activity, and the startup chain never starts.
		if (!Geo.get().providerActivated()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? R.string.startup_geo_disabled_18 : R.string.startup_geo_disabled_19)
			    .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }})
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
					finish();
				    }
			    }).show();
		}
        else {
            Gcm.get().start();
            // String comparison against "7"; a version sorting before it shows the update prompt
            // and the startup chain does not run.
            if (Gcm.get().getGooglePlayServicesVersion().compareTo("7")<0) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.startup_google_play_service_outdated)
                        .setCancelable(true)
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                        .setPositiveButton("Actualizar Google Play Services",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW);
                                        // Opens the store page of the Google Play Services
                                        // package, then closes this activity so the user comes
                                        // back to a fresh start.
                                        intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
                                        startActivity(intent);
                                        finish();
                                    }
                                }).show();
            } else {
                waitForService();
				// Set just after the task is launched, but that still precedes any use:
				// onPostExecute and the next tasks run on the main thread only after onResume
				// returns.
				mResumeTime = Dates.now();
            }
        }
   }

    /**
     * First link of the startup chain: polls every 500 ms until the service reports it has
     * started, then hands over to waitForRessources on the main thread.
     */
    protected void waitForService() {
        mWaitForServiceTask=new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    while(!App.get().serviceStarted()) {
                        Thread.sleep(500L);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                waitForRessources();
            }

        }.execute();
    }

    /**
     * Second link: polls every 500 ms until a push registration id exists, a location is known and
     * at least 2 units of Dates.now() have passed since onResume; each pass refreshes the progress
     * text.
     */
    protected void waitForRessources() {
		mWaitForRessourcesTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) {
				try {
					while (
                            Gcm.get().getRegistrationId() == null
                            || Geo.get().getLocation() == null
                            || (Dates.now() - mResumeTime) < 2
                    ) {
						// publishProgress runs onProgressUpdate on the main thread, the only
						// thread allowed to touch views.
						publishProgress();
						Thread.sleep(500L);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			protected void onProgressUpdate(Void... args) {
                showLoadProgress();
			};
			protected void onPostExecute(Void result) {
			    waitForServerInit();
			};
		}.execute();
	}

	/**
	 * Third link: posts an "api_init" request on the bus, then polls every 500 ms until the
	 * connection reports the API is initialised, and finally runs startActivity.
	 */
	protected void waitForServerInit() {
		EventBus.getDefault().post(new BdbBusMessage("api_init", null));
        mWaitForServerInitTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) {
				try {
					while (!BklConnection.get().getApiInitDone()) {
						publishProgress();
						Thread.sleep(500L);
					}
				}
					catch (InterruptedException e) {
						e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(Void... args) {
                showLoadProgress();
			}
			@Override
			protected void onPostExecute(Void args) {
				startActivity();
			}
       }.execute();
    }

	/**
	 * Builds one waiting line per missing item. Example: at elapsed 5 with only the location
	 * missing, one white line is shown; past 8 the support line is appended and the text turns
	 * red. At 3 or less nothing is shown, only logged.
	 */
	protected void showLoadProgress() {
		String[] messages = {};
		if (Gcm.get().getRegistrationId() == null)
			messages = ArrayUtils.add(messages, "Esperando Servicio de Notificaciones...") ;
		if (Geo.get().getLocation() == null)
			messages = ArrayUtils.add(messages, "Esperando Servicio de Ubicación...") ;
		if (!BklConnection.get().getApiInitDone())
			messages = ArrayUtils.add(messages, "Esperando Servidor profiles.example...") ;

        if ((Dates.now() - mResumeTime) > 3)
			showStartupMessage(StringUtils.join(messages, "\n"), false);
		// Past 8 both branches run, and the red error text replaces the white text set just
		// before.
		if ((Dates.now() - mResumeTime) > 8)
		{
			messages = ArrayUtils.add(messages, "\n" + "No ha sido posible arrancar la applicación.\nContacta con nuestro soporte técnico.") ;
			showStartupMessage(StringUtils.join(messages, "\n"), true);
		}

		// The messages are logged on every call, even while none is shown yet.
		App.get().log(StringUtils.join(messages, " - "));
	}

	/**
	 * Runs once the startup chain is done: hides the splash, fills the drawer, then handles
	 * pending requests in a fixed order before loading the next URI.
	 */
	protected void startActivity() {
    	showSplashScreen(false);
        mDrawer.initView();

		Uri intent_uri = getNextUri();
		// A next URI carrying login_id that matches a stored account wins over everything else:
		// the current user goes to the cascade, any other account is logged in via the bus. The
		// early return leaves a pending image or scan for a later pass.
		if (intent_uri.getQueryParameter("login_id") != null) {
			BklAccount account = App.get().BklAccounts.getAccount(getNextUri().getQueryParameter("login_id"));
			if (account != null) {
				if (account.id.equals(BklConnection.get().getUserID())) {
					loadFeature(Uri.parse("profiles_cascade.php"), false, true);
					setNextUri(Uri.EMPTY);
				}
				else {
					loadFeature(Uri.parse("login_accounts.php"), false, true);
					setNextUri(Uri.EMPTY);
					EventBus.getDefault().post(new BdbBusMessage(
							"api_login",
							null,
							account
					));
				}
				return;
			}
		}

		if (BklConnection.get().isLogged())
		{
			BklAccount account = App.get().BklAccounts.getAccount(BklConnection.get().getUserID());
			if (account != null) {
				// Clears the notification tied to the logged-in account, since the user has now
				// opened the app.
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(account.notif_id);
			}
		}

        if (mImageChoose != null) {
			try {
				EventBus.getDefault().post(new BdbBusMessage(
					"api_albums_add",
						null,
						BklImage.newUpload(0, encodeImage(mImageChoose))
				));
			} catch (FileNotFoundException e) {
				App.get().error(0, e.getMessage() + e.getStackTrace(), true);
				e.printStackTrace();
			}
            // Cleared even on failure, so the same image is never uploaded twice.
            mImageChoose = null;
        }

		if (mQRCodeScan != null) {
			// The scan result becomes the next URI, so the final loadFeature below opens
			// offer_scan.php with both ids.
			setNextUri(Uri.parse("offer_scan.php").buildUpon()
					.appendQueryParameter("offer_id", mQRCodeScan.offer_id)
					.appendQueryParameter("user_id", mQRCodeScan.user_id).build());
			mQRCodeScan = null;
		}

		// After loading, the next URI is emptied so a later startActivity does not reopen the same
		// target.
		loadFeature(getNextUri(), false, getNextUri() != getUri());
		setNextUri(Uri.EMPTY);
	}

	@Override
	public void onPause() {
		super.onPause();
		Geo.get().stop();
	}

	@Override
	public void onStop() {
		super.onStop();

        // cancel(true) interrupts whichever wait loop is running; onResume starts the chain again
        // from waitForService.
        if (mWaitForServerInitTask != null)
            mWaitForServerInitTask.cancel(true);
        if (mWaitForRessourcesTask != null)
            mWaitForRessourcesTask.cancel(true);
        if (mWaitForServiceTask != null)
            mWaitForServiceTask.cancel(true);
	}

	@Override
	public void onBackPressed() {
		// During startup, Back closes the activity. With the drawer open it also closes it; at the
		// root fragment it opens the drawer first; otherwise it pops the fragment back stack.
		if(splashScreenOn)
			finish();
		else if (mDrawerLayout.isDrawerOpen(mDrawer)){
			finish();

            if (mWaitForRessourcesTask != null)
                mWaitForRessourcesTask.cancel(true);
		}
		else if (getSupportFragmentManager().getBackStackEntryCount()==0)
			mDrawerLayout.openDrawer(mDrawer);
		else
			super.onBackPressed();
	}

	/**
	 * Reacts to bus messages after the base class has handled them; each login state change
	 * rebuilds the drawer before choosing a screen.
	 */
	@Override
	public void onEvent(BdbBusMessage event) {
		super.onEvent(event);
		switch (event.name) {
			case "application_update":
				// The first argument of "application_update" must be an EpiInit.DataInit; its
				// client decides what the update dialog shows.
				EpiInit.DataInit data_init = (EpiInit.DataInit) event.args[0];
				updateIsAvailable(data_init.client);
				break;
			case "api_login_done":
				mDrawer.initView();
				// After login, push registration is requested and the cascade becomes the root
				// screen.
				EventBus.getDefault().post(new BdbBusMessage(
						"api_push_register",
						null
				));
				loadFeature(Uri.parse("profiles_cascade.php"), false, true);
				break;
			case "api_logout_done":
				mDrawer.initView();
				loadFeature(Uri.parse("login_accounts.php"), false, true);
                break;
			case "app_authlevel_changed":
				mDrawer.initView();
                // Reloads the current URI with a forced reload, because the same feature may now
                // show different content for the new level.
                loadFeature(getUri(), false, true);
                break;
		}
	}

	/**
	 * Wires the navigation drawer: the toggle on the action bar's home icon, image loading for the
	 * header, and the actions that route into loadFeature.
	 */
	public void initializeDrawer() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this,
				mDrawerLayout, R.drawable.ic_navigation_drawer, 0, 0);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setFocusableInTouchMode(false);

		mDrawer = (DrawerWidget) findViewById(R.id.drawer);
        mDrawer.setOnActionListenerBdbImage(new BdbImage.OnActionListener() {
			@Override
			public void onLoadImageViewFromUrl(String url, ImageView image_view) {
				// Relative image URLs are turned into absolute ones by the connection before
				// loading; a null URL leaves the view unchanged.
				if (url != null)
					ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(url), image_view);
			}
		});
		mDrawer.setOnActionListener(new DrawerWidget.OnActionListener() {
			@Override
			public void onAction(DrawerAction action) {
				mDrawerLayout.closeDrawers();
				// Drawer entries replace the back stack, since pCanGoBack is false.
				loadFeature(action.url, false, false);
			}

            @Override
            public void onMenuTopClick(ImageButton menu_top) {
            }

            @Override
			public void onMenuBottomClick(ImageButton menu_bottom) {
				mDrawerLayout.closeDrawers();
				// The bottom header button logs out when logged in, otherwise opens the account
				// list with Back leading here.
				if (BklConnection.get().isLogged()) {
					EventBus.getDefault().post(new BdbBusMessage("api_logout", null));
				} else
					loadFeature(Uri.parse("accounts.php"), true, false);
			}

			@Override
			public void onRefreshHeader(TextView username, ImageView background, ImageButton menu_top, ImageButton menu_bottom) {
				menu_top.setVisibility(View.GONE);
				menu_bottom.setBackgroundResource(R.color.black);
				menu_bottom.setImageResource(
						BklConnection.get().isLogged() ?
								R.drawable.ic_action_exit_holo_dark :
								R.drawable.ic_action_users_holo_dark
				);
				background.setImageResource(R.drawable.background);
				if (BklConnection.get().isLogged())
					ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(BklConnection.get().getUser().thumb.hdef), background);
				username.setText(
					BklConnection.get().isLogged() ?
							"@"+BklConnection.get().getUser().nick :
							"desconectado"
				);
			}

			@Override
			public void onRefreshActions(ArrayList<DrawerItem> actions_list) {
			   // The list is cleared first, so each initView rebuilds it without duplicating
			   // entries.
			   actions_list.clear();
				actions_list.add(DrawerItem.newItem(
						"el blog de profiles.example",
						Uri.parse("homepage.php")
				));
				actions_list.add(DrawerItem.newItem(
						"el rincón de Stop Sida",
						Uri.parse("stopsida.php")
				));

				actions_list.add(DrawerItem.newSection(getString(R.string.menu_profiles)));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_profiles_cascade),
						Uri.parse("profiles_cascade.php")
				));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_profiles_recents),
						Uri.parse("profiles_recents.php")
				));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_profiles_geo_online_recent),
						Uri.parse("profiles_geo_online_recent.php")
				));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_profiles_location_online_recent),
						Uri.parse("profiles_location_online_recent.php")
				));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_profiles_favorites),
						Uri.parse("profiles_favorites.php")
				));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_profiles_visits),
						Uri.parse("profiles_visits.php")
				));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_profiles_new),
						Uri.parse("profiles_new.php")
				));

				actions_list.add(DrawerItem.newSection(getString(R.string.menu_my)));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_my_profile),
						Uri.parse("my_profile.php")
				));
				actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_my_images),
						Uri.parse("my_images.php")
				));
                actions_list.add(DrawerItem.newItem(
						getString(R.string.menu_my_membership),
						Uri.parse("my_membership.php")
				));
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer icon with the drawer's state once the activity is fully created.
		mDrawerToggle.syncState();
	}

	/**
	 * Routes a URI to a screen. The feature name decides: index.php becomes the cascade; a fixed
	 * set of pages needs no login; login_accounts.php picks login or the account list; every other
	 * feature needs a login. pCanGoBack keeps history; pForceReload reloads a feature already
	 * shown.
	 */
	public void loadFeature(Uri url, boolean pCanGoBack, boolean pForceReload) {
	    String feature = App.get().uriToFeature(url);
		App.get().log("ActivityMain loadFeature: "+feature+"("+url.toString()+")");

		if (feature.equals("index.php")) {
            loadFeature(Uri.parse("profiles_cascade.php"), pCanGoBack, pForceReload);
            return;
        }
        else if (feature.equals("login.php")
				|| feature.equals("register.php")
				|| feature.equals("activate.php")
				|| feature.equals("remind.php")
				|| feature.equals("contact.php")
				|| feature.equals("accounts.php")
				|| feature.equals("homepage.php")
				) {
            // features reachable without being logged in
        }
        else if (feature.equals("login_accounts.php")) {
            // Only the path changes, so the query parameters carry over. Example: with zero stored
            // accounts this becomes login.php, otherwise accounts.php.
            loadFeature(
                    url.buildUpon()
                        .path(App.get().BklAccounts.size()==0?"login.php":"accounts.php")
                    .build(),
                false,
                    pForceReload
            );
            return;
        }
		else if (!BklConnection.get().isLogged()) {
            // Example: "profiles_recents.php" while logged out is rewritten to login_accounts.php,
            // which then picks login or accounts; the history is dropped either way.
            loadFeature(
                    url.buildUpon()
                            .path("login_accounts.php")
                            .build(),
                    false,
                    pForceReload
            );
            return;
        }

		// Without a forced reload, asking again for the feature already shown does nothing but
		// log.
		if (!pForceReload && App.get().uriToFeature(getUri()).equals(feature))
				App.get().log("loadFeature: Feature "+feature+" already loaded.");
            else {
                Bundle args = new Bundle();
                // Each fragment gets the full URI under "URI", so it can read its own query
                // parameters.
                args.putParcelable("URI", url);
                switch (feature) {
                    case "login.php":
                        mFragment = new FragmentLogin();
                        break;
                    case "register.php":
                        mFragment = new FragmentRegister();
                        break;
                    case "remind.php":
                        mFragment = new FragmentRemind();
                        break;
                    case "activate.php":
                        mFragment = new FragmentActivate();
                        break;
                    case "contact.php":
                        // The contact page can be reached from the startup screen (help menu), so
                        // the splash is hidden here.
                        showSplashScreen(false);
                        mFragment = new FragmentContact();
                        break;
                    case "accounts.php":
                        mFragment = new FragmentAccounts();
                        break;
                    case "homepage.php":
                        mFragment = new FragmentHomepage();
                        break;
                    case "stopsida.php":
                        mFragment = new FragmentStopSida();
                        break;
                    case "profiles_cascade.php":
                    case "profiles_recents.php":
                    case "profiles_geo_online_recent.php":
                    case "profiles_location_online_recent.php":
                    case "profiles_favorites.php":
                    case "profiles_visits.php":
                    case "profiles_nick.php":
                    case "profiles_new.php":
                            // Every profile list feature shares one fragment, which tells them
                            // apart by the URI in its arguments.
                            mFragment = new FragmentCascade();
                            break;
                    case "profile.php":
                        Intent intent = new Intent()
                                .setData(url)
                                .setClass(this, ActivityProfile.class);
                        startActivity(intent);
                        // Profiles open in their own activity, so no fragment transaction is made.
                        return;
                    case "my_profile.php":
                        mFragment = new FragmentEdit();
                        break;
                    case "offers_owner.php":
                        mFragment = new FragmentOffersOwner();
                        break;
                    case "offer_scan.php":
                        mFragment = new FragmentOfferScan();
                        break;
                    case "my_images.php":
                        mFragment = new FragmentAlbums();
                        break;
                    case "my_membership.php":
                        mFragment = new FragmentMembership();
                        break;
                    default:
                        // Any feature not listed here falls back to FragmentSoon.
                        mFragment = new FragmentSoon();
                        break;
                }

                mFragment.setArguments(args);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (pCanGoBack) {
                    // the transaction is added to the back stack so that the user can navigate back
                    ft.addToBackStack(null);
                }
                else {
                    // Without history, each pass pops one back-stack entry, so the new fragment
                    // becomes the root screen.
                    for (int i=0; i<getSupportFragmentManager().getBackStackEntryCount(); ++i) {
                        getSupportFragmentManager().popBackStack();
                    }
                }

                ft.replace(R.id.frame, mFragment).commit();
            }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The home icon toggles the drawer.
			if (mDrawerLayout.isDrawerOpen(mDrawer))
				mDrawerLayout.closeDrawers();
			else
				mDrawerLayout.openDrawer(mDrawer);
			break;
		case R.id.help:
			loadFeature(Uri.parse("contact.php"), true, false);
			break;
        case R.id.share:
            Intent recommendIntent = new Intent();
            recommendIntent.setAction(Intent.ACTION_SEND);
            // Shares a plain-text invitation through any app that handles ACTION_SEND.
            recommendIntent.putExtra(Intent.EXTRA_TEXT, "¿Aún no conoces la nueva App para Android de profiles.example? Descargartela en http://app.profiles.example o en el Google Play Store.");
            recommendIntent.setType("text/plain");
            startActivity(recommendIntent);
            break;
        case R.id.accounts_add:
            loadFeature(Uri.parse("login.php"), true, false);
            break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    /**
     * Results are stored rather than acted on here; startActivity consumes them after the startup
     * chain has run again.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch(request) {
            case 200:
                if (result == Activity.RESULT_OK)
                    mImageChoose = data.getData();
                break;
            case 201:
                // A flyer's code holds the offer and the user it was given to.
                if (result == Activity.RESULT_OK) {
                    // The scan text is parsed as a URI; a missing parameter leaves that id null.
                    Uri code = Uri.parse(data.getStringExtra("SCAN_RESULT"));
                    mQRCodeScan = new QRCode();
                    mQRCodeScan.offer_id = code.getQueryParameter("offer_id");
                    mQRCodeScan.user_id = code.getQueryParameter("user_id");
                }
                break;
        }
    }

	/**
	 * Asks the user about a new version. When force_update is 1, cancelling or choosing later
	 * closes the activity, so the user must update or leave.
	 */
	public void updateIsAvailable(final BklClient client) {
        getPackageManager().getInstallerPackageName(getPackageName());

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("profiles.example "+client.version);
        dialog.setMessage("Una nueva versión de esta applicación está disponible. "+(client.force_update==1?"Está actualización es obligatoria.":"Está actualización no es obligatoria."));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (client.force_update==1)
                    finish();
            }});

        dialog.setNegativeButton("Más tarde", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (client.force_update==1)
                    finish();
            }
        });

        dialog.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Downloads and installs the package from client.url.
                downloadAndUpdate(client);
            }});

        dialog.setNeutralButton("Google Play", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="+getPackageName()));
                startActivity(intent);
                // Opens this app's store page and closes the activity.
                finish();
            }
        });

        dialog.show();
	}

	/**
	 * Downloads the package over HTTP with a spinner shown for the whole request, saves it in the
	 * app's files folder and starts the system installer.
	 */
	protected void downloadAndUpdate(final BklClient client) {
        final ProgressDialog progressDialog = new ProgressDialog(ActivityMain.this);
        progressDialog.setMessage("Descargando...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        AsyncHttpClient http_client = new AsyncHttpClient();
        // The handler accepts only these two content types; any other response type ends in
        // onFailure.
        String[] allowedTypes = new String[] {"application/octet-stream", "application/vnd.android.package-archive"};
        http_client.get(client.url, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onFinish() {
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] binaryData) {
                // The app's own folder: no other app can replace the package before it is installed.
                String download_path = getFilesDir()+"/";
                File download_folder = new File(download_path);
                download_folder.mkdirs();
                // A fixed file name, so each download overwrites the previous one.
                File download_file = new File(download_folder, "profiles_app.apk");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(download_file);
                    try {
                        fos.write(binaryData);
                    } finally {
                        // Closed before the installer is started, so the installer reads the
                        // complete file.
                        fos.close();
                    }
                    // Readable by the installer, writable by this app alone.
                    download_file.setReadable(true, false);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The type marks the file as an Android package, so the system installer
                    // handles the view intent.
                    intent.setDataAndType(Uri.fromFile(new File(download_path+"profiles_app.apk")), "application/vnd.android.package-archive");
                    startActivity(intent);
                    // The activity closes once the installer starts.
                    finish();
                } catch (FileNotFoundException e) {
                    // A failed write only ends the activity when the update is mandatory;
                    // otherwise the user stays on the current version.
                    showToast("No se ha podido guardar el packete de instalación.");
                    if (client.force_update==1)
                        finish();
                } catch (IOException e) {
                    if (client.force_update==1)
                        finish();
                    showToast("No se ha podido guardar el packete de instalación.");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error)
            {
                // Download failures behave like write failures: a toast, and an exit only for
                // mandatory updates.
                showToast("No se ha podido descargar el packete de instalación.");
                if (client.force_update==1)
                    finish();
            }
        });
    }
}
