package com.cyrotec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.cyrotec.autoupdate.AutoUpdate;
import com.cyrotec.tools.android.ActivityBdb;
import com.cyrotec.tools.android.FragmentBdb;
import com.cyrotec.tools.api.BdbApi;
import com.cyrotec.tools.api.BdbApiHandler;
import com.cyrotec.tools.api.BdbApiQuery;
import com.cyrotec.tools.api.BdbConnection;
import com.cyrotec.tools.drawer.DrawerAction;
import com.cyrotec.tools.drawer.DrawerItem;
import com.cyrotec.tools.drawer.DrawerItemWidget;
import com.cyrotec.tools.geo.Geo;
import com.cyrotec.tools.google.GPlay;
import com.cyrotec.tools.google.GPlus;
import com.cyrotec.tools.objects.BdbClient;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalravio.profiles.HostTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The parts of com.cyrotec.tools that the app does not call, each used by its caller here.
 */
public class ToolsTest extends HostTest {

    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the latest dialog; the click arrives through the main looper. */
    private static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BdbClient client(String url, int force) {
        BdbClient client = new BdbClient();
        client.url = url;
        client.version = "2.0";
        client.force_update = force;
        return client;
    }

    @Test
    public void updateDownloadsFromItsUrlAndStartsTheInstaller() throws Exception {
        Activity activity = activity();
        new AutoUpdate(activity, client(server.url() + "app/profiles.apk", 0)).updateFound();
        assertEquals("Una nueva versión de esta applicación está disponible. Está actualización no es obligatoria.",
                shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().startsWith(activity.getFilesDir().getPath()));
        assertEquals("PK\u0003\u0004stand-in apk",
                new String(Files.readAllBytes(Paths.get(install.getData().getPath())), StandardCharsets.ISO_8859_1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateLaterFinishesOnlyWhenForcedAndGooglePlayOpensTheStore() {
        Activity free = activity();
        new AutoUpdate(free, client(null, 0)).updateFound();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(free.isFinishing());

        Activity forced = activity();
        new AutoUpdate(forced, client(null, 1)).updateFound();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(forced.isFinishing());

        Activity play = activity();
        new AutoUpdate(play, client(null, 0)).updateFound();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=org.jalravio.profiles", shadowOf(play).getNextStartedActivity().getDataString());
        assertTrue(play.isFinishing());
    }

    @Test
    public void updateThatCannotBeDownloadedSaysSo() {
        Activity activity = activity();
        new AutoUpdate(activity, client(server.url() + "app/none.apk", 1)).updateFound();
        click(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No se ha podido descargar el packete de instalación.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** The caller's part of a batch: one section and its flag; the reply's section carries flag_error. */
    static class Section extends BdbApiQuery {
        final String section, flag;
        final Map<String, String> post;

        Section(String section, String flag, Map<String, String> post, BdbApiHandler handler) {
            super(null, handler);
            this.section = section;
            this.flag = flag;
            this.post = post;
        }

        public void insertQuery(HashMap<String, String> args_get, JsonObject args_post) {
            args_get.put(section, "1");
            args_post.addProperty(flag, 1);
            for (Map.Entry<String, String> e : post.entrySet()) args_post.addProperty(e.getKey(), e.getValue());
        }

        public void extractResult(JsonObject api_result) {
            setResult(api_result.getAsJsonObject(section));
        }

        public int getError() {
            return mResult.get(flag + "_error").getAsInt();
        }

        public String getErrmsg() {
            return mResult.get(flag + "_errmsg").getAsString();
        }

        public Object getResult() {
            return mResult;
        }
    }

    /** Writes what reaches a query's handler. */
    static BdbApiHandler into(final List<String> out) {
        return new BdbApiHandler() {
            public void onSuccess(BdbApiQuery api_query) {
                out.add(String.valueOf(api_query.getResult()));
            }

            public void onError(Integer errno, String errmsg) {
                out.add(errno + " " + errmsg);
            }
        };
    }

    /** The caller's connection: the site root given, or an apiUrl that throws when it is null. */
    static BdbConnection connection(final String root, final List<String> out) {
        return new BdbConnection() {
            public void networkError(String errmsg) { out.add("network"); }
            public void applicationError(String errmsg) { out.add("application"); }
            public void jsonError(String errmsg) { out.add("json"); }
            public String apiUrl(HashMap<String, String> args_get) throws Exception {
                if (root == null) throw new Exception("sin dirección");
                List<String> args = new ArrayList<>();
                for (Map.Entry<String, String> e : args_get.entrySet()) args.add(e.getKey() + "=" + e.getValue());
                return root + "?" + String.join("&", args);
            }
        };
    }

    @Test
    public void batchSendsAllQueriesInOnePostAndEachReadsItsPart() {
        List<String> client = new ArrayList<>(), login = new ArrayList<>(), connection = new ArrayList<>();
        BdbApi api = new BdbApi(connection(server.url() + "api.php", connection));
        api.add(new Section("__init", "__client", new HashMap<String, String>(), into(client)));
        HashMap<String, String> wrong = new HashMap<>();
        wrong.put("nick", "lucia");
        wrong.put("password", "marcos");
        api.add(new Section("__home", "__login", wrong, into(login)));
        api.run();
        waitUntil(() -> client.size() + login.size() == 2);
        assertTrue(client.get(0), client.get(0).contains("\"version\":\"1.0\""));
        assertEquals("3 La contraseña no es correcta", login.get(0));
        assertTrue(connection.isEmpty());
    }

    @Test
    public void requestErrorsReachEveryQuery() {
        List<String> a = new ArrayList<>(), b = new ArrayList<>(), connection = new ArrayList<>();
        BdbApi api = new BdbApi(connection(server.url() + "nothing.php", connection));
        api.add(new Section("__init", "__client", new HashMap<String, String>(), into(a)));
        api.add(new Section("__home", "__logout", new HashMap<String, String>(), into(b)));
        api.run();
        waitUntil(() -> a.size() + b.size() == 2);
        assertTrue(a.get(0).startsWith("-2 ") && b.get(0).startsWith("-2 "));

        a.clear();
        b.clear();
        api = new BdbApi(connection(null, connection));
        api.add(new Section("__init", "__client", new HashMap<String, String>(), into(a)));
        api.add(new Section("__home", "__logout", new HashMap<String, String>(), into(b)));
        api.run();
        assertEquals("-3 sin dirección", a.get(0));
        assertEquals("-3 sin dirección", b.get(0));
        assertEquals("[network, application]", connection.toString());
    }

    @Test
    public void md5AndDeviceIds() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5.md5(""));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
        assertEquals("a1b2c3d4e5f60718", SystemId.getAndroidId(app));
        assertEquals("a1b2c3d4e5f60718", new Md5().getAndroidId(app));
        assertEquals("02:11:22:33:44:55", SystemId.getMacWifi(app));
        assertEquals("02:11:22:33:44:55", new Md5().getMacWifi(app));
    }

    @Test
    public void popupMenuHandsTheChosenItemToTheListener() {
        final List<Integer> chosen = new ArrayList<>();
        BdbPopupMenu<Integer> menu = new BdbPopupMenu<>(activity(), new Integer[]{10, 20, 30},
                new String[]{"diez", "veinte", "treinta"}, true);
        menu.setOnActionListener(chosen::add);
        menu.show();
        assertEquals("treinta", shadowOf(dialog()).getItems()[0]);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(Integer.valueOf(30), chosen.get(0));

        menu = new BdbPopupMenu<>(activity(), new Integer[]{10, 20, 30}, new String[]{"diez", "veinte", "treinta"});
        menu.setOnActionListener(chosen::add);
        menu.show();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(Integer.valueOf(20), chosen.get(1));
    }

    @Test
    public void playServicesAvailableOrRecovered() {
        Activity activity = activity();
        GPlay.get().initialize(app);
        assertTrue(GPlay.get().isAvailable());
        assertTrue(GPlay.get().checkAvailable(activity));

        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        assertFalse(GPlay.get().isAvailable());
        assertFalse(GPlay.get().checkAvailable(activity));
        assertTrue(dialog().isShowing());
        GPlay.get().onActivityResult(activity, 1001, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        GPlay.get().onActivityResult(activity, 1001, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleSignInWithTheDeviceAccount() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("lucia@gmail.com", "com.google"));
        final List<String> events = new ArrayList<>();
        GPlus plus = GPlus.get();
        plus.initialize(app);
        plus.setOnEventsListener(new GPlus.OnEventsListener() {
            public void onLoggedIn(String email) { events.add("in " + email); }
            public void onLoggedOut() { events.add("out"); }
        });
        Activity activity = activity();
        plus.onStart(activity);
        waitUntil(() -> !events.isEmpty());
        assertEquals("in lucia@gmail.com", events.get(0));
        assertEquals("lucia@gmail.com", plus.getUsername());

        plus.getToken(activity, new GPlus.OnTokenResultListener() {
            public void onSuccess(String token) { events.add("token " + token); }
            public void onError(GPlus.GetTokenError error) { events.add("error " + error); }
        });
        plus.getCircles(new GPlus.OnCirclesResultListener() {
            public void onSuccess(PersonBuffer people) { events.add("circles " + people.getCount()); }
            public void onError(int error_code) { events.add("circles error " + error_code); }
        });
        waitUntil(() -> events.size() == 3);
        assertTrue(events.toString(), events.contains("circles 0"));
        assertTrue(events.toString(), events.get(1).startsWith("token standin.") || events.get(2).startsWith("token standin."));

        plus.logOut();
        assertNull(plus.getUsername());
        waitUntil(() -> events.size() == 4);
        assertEquals("out", events.get(3));

        plus.logIn(activity);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        plus.onActivityResult(activity, 2000, Activity.RESULT_OK, null);
        waitUntil(() -> events.size() == 5);
        assertEquals("in lucia@gmail.com", events.get(4));
    }

    @Test
    public void googleSignInBeforeAnyFailedConnectionConnects() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("lucia@gmail.com", "com.google"));
        final List<String> events = new ArrayList<>();
        GPlus plus = new GPlus();
        plus.initialize(app);
        plus.setOnEventsListener(new GPlus.OnEventsListener() {
            public void onLoggedIn(String email) { events.add("in " + email); }
            public void onLoggedOut() { events.add("out"); }
        });
        plus.logIn(activity());
        waitUntil(() -> !events.isEmpty());
        assertEquals("[in lucia@gmail.com]", events.toString());
    }

    @Test
    public void drawerRowShowsItsToolsAndReportsTheirClicks() {
        final List<String> actions = new ArrayList<>();
        DrawerItemWidget row = new DrawerItemWidget(activity());
        row.setOnActionListener(action -> actions.add(action.label));
        row.refreshView(DrawerItem.newItem("Mensajes", Uri.parse("profiles_recents.php"), null, new DrawerAction("Borrar")));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tool1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tool2).getVisibility());
        row.findViewById(R.id.tool1).performClick();
        row.findViewById(R.id.menu).performClick();
        assertEquals("[Borrar, Mensajes]", actions.toString());

        row.refreshView(DrawerItem.newItem("Perfiles", Uri.parse("profiles_cascade.php")));
        assertEquals(View.GONE, row.findViewById(R.id.tool1).getVisibility());
    }

    @Test
    public void locationFollowsTheProviderLeftOn() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Geo geo = new Geo();
        geo.initialize(app, LocationManager.GPS_PROVIDER);
        geo.start();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.3874);
        fix.setLongitude(2.1686);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41.3874, geo.getLocation().getLatitude(), 1e-9);
        assertTrue(geo.providerActivated());
        geo.stop();
    }

    @Test
    public void activityKeepsItsUriAcrossPauseAndSavedState() {
        Uri first = Uri.parse("http://127.0.0.1:18089/profile.php?user_id=1");
        Uri shown = Uri.parse("http://127.0.0.1:18089/profile_images.php?user_id=1");
        ActivityController<ActivityBdb> controller = Robolectric.buildActivity(ActivityBdb.class,
                new Intent(Intent.ACTION_VIEW, first)).setup();
        assertEquals(first, controller.get().getNextUri());

        FragmentBdb fragment = new FragmentBdb();
        Bundle args = new Bundle();
        args.putParcelable("URI", shown);
        fragment.setArguments(args);
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "page").commitNow();
        assertEquals(shown, controller.get().getUri());
        controller.pause();
        assertEquals(shown, controller.get().getNextUri());

        controller.resume().recreate();
        assertEquals(shown, controller.get().getNextUri());
        assertEquals(shown, controller.get().getUri());

        Uri other = Uri.parse("http://127.0.0.1:18089/profile.php?user_id=2");
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, other)).resume();
        assertEquals(other, controller.get().getNextUri());
    }
}
