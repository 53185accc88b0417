/*
 * Drives the main screen's profile grid end to end against StubServer. Each test seeds the
 * server's store (users, relations, messages, visits, timestamps), logs in through HostTest, and
 * then reads the grid's visible texts. The test registers itself on the default EventBus, so every
 * BdbBusMessage name lands in replies. await counts and consumes those names, which is how a test
 * knows a request has come back before it checks the screen. The helpers reach the grid only
 * through FragmentCascade's fields (mCascade, mAdapter, mPage) and act as a user would, with taps,
 * a pull, menu clicks and a search query.
 */
package org.jalravio.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jalravio.profiles.objects.BklMessage;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Store;

/**
 * The profile lists: each computed by the stand-in server from what it stores, shown in the grid,
 * after the device location has been uploaded.
 */
public class ListsTest extends HostTest {

    /**
     * Names of the bus messages seen since they were last consumed. await removes only the ones it
     * waited for, so a surplus reply can satisfy a later wait of the same name unless the list is
     * cleared, as theListLoadsThoughTheLocationReplyCameWhilePaused does.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Unix seconds taken when the test instance is built. It is the send time of seeded messages
     * and the base for lastSeen and registered offsets; for example, now - 3600 is one hour
     * earlier.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus finds this subscriber by its onEvent name. It keeps only the message name, not its
     * payload.
     */
    public void onEvent(BdbBusMessage event) {
        replies.add(event.name);
    }

    /** Waits for n more replies of that name; the screen has handled them then. */
    private void await(String name, int n) {
        // Counts occurrences rather than checking order, so a wait for two api_users_done passes
        // once any two have been recorded.
        waitUntil(() -> Collections.frequency(replies, name) >= n);
        // List.remove(Object) drops the first match each time, so exactly n entries go and any
        // extra stay for the next await.
        for (int i = 0; i < n; i++)
            replies.remove(name);
        // The replies are only posted, so idle lets the screen run the main-looper work that
        // follows them before the test reads the grid.
        idle();
    }

    /** Logged in, with the cascade (two user lists and two thread lists) loaded. */
    private ActivityMain loggedIn(String nick) {
        ActivityMain activity = startLoggedIn(nick);
        // Login fires two user-list and two thread-list requests. Waiting for all four keeps these
        // start-up replies from satisfying a later await.
        await("api_users_done", 2);
        await("api_threads_done", 2);
        return activity;
    }

    /** Opens a list as the drawer does and waits for its reply. */
    private void open(ActivityMain activity, String feature) {
        activity.loadFeature(Uri.parse(feature), false, false);
        // The recents list is fed by a thread request and every other list by a user request, so
        // the reply to wait for depends on the feature uri.
        await(feature.equals("profiles_recents.php") ? "api_threads_done" : "api_users_done", 1);
    }

    private static FragmentCascade cascade(ActivityMain activity) {
        return (FragmentCascade) fragment(activity);
    }

    private static GridView grid(ActivityMain activity) {
        // getRefreshableView is the GridView inside the pull-to-refresh wrapper. Texts and item
        // clicks go to this grid, while pull sends its touches to the wrapper itself.
        return cascade(activity).mCascade.getRefreshableView();
    }

    private static List<String> shown(ActivityMain activity) {
        // texts skips views that are not shown, so the result holds only the on-screen cells in
        // grid order, ending with the footer text.
        return texts(grid(activity));
    }

    private Store.User user(String nick) {
        // The store keys users by id, so the nick is first turned into its id by the server.
        return server.store().users.get(server.userId(nick));
    }

    private void relation(String from, String to, int smiley) {
        // Relations are keyed "fromId>toId" and the smiley value is stored as given. The tests use
        // 4 for pairs expected among favourites and 3 for one expected to drop out.
        server.store().relations.put(server.userId(from) + ">" + server.userId(to), smiley);
    }

    private void message(long id, String from, String to, boolean read) {
        // A message with read false counts as an unread thread. The cascade and the recents reload
        // are expected to pick these up.
        Store.Message m = new Store.Message();
        m.id = id;
        m.sent = now;
        m.from = server.userId(from);
        m.to = server.userId(to);
        m.text = "hola";
        m.read = read;
        server.store().messages.add(m);
    }

    /** n more users just south of Madrid, each a little further away. */
    private void neighbours(int n) {
        // Latitude drops by 0.0005 per index, so vecino0 is at 40.41 and vecino1 at 40.4095. Each
        // one is a little further from HostTest's default fix at 40.4168.
        for (int i = 0; i < n; i++)
            server.addUser("vecino" + i, "vecino" + i, "vecino" + i + "@example.com", 40.41 - i * 0.0005, -3.7038);
    }

    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private void tap(ActivityMain activity, int position) {
        // performItemClick with a null view and the position as id calls the grid's item click
        // listener directly, without needing the cell to be laid out. idle then lets the resulting
        // request, dialog or activity start appear.
        grid(activity).performItemClick(null, position, position);
        idle();
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView)
            return (SearchView) view;
        // Searches depth first, in child order. It returns the first SearchView found, or null
        // when the tree holds none.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (searchView(((ViewGroup) view).getChildAt(i)) != null)
                    return searchView(((ViewGroup) view).getChildAt(i));
        return null;
    }

    /** A finger drags the grid down from its top by 300 pixels and lets go. */
    private static void pull(View view) {
        // All events share downTime t and are spaced 20 ms apart. x stays at 50 while y goes from
        // 10 to 310, a 300-pixel drag, and the release comes at the same y as the last move.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 40, 200, 310, 310};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 50, ys[i], 0));
    }

    @Test
    public void locationIsUploadedBeforeTheListAndAgainWhenTheDeviceMoves() {
        // nuria starts with null coordinates, so any latitude in her stored record must come from
        // the app's upload.
        server.addUser("nuria", "nuria", "nuria@example.com", null, null);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.3874, 2.1686));

        ActivityMain activity = loggedIn("nuria");
        assertEquals(41.3874, user("nuria").lat, 1e-9);
        // nearest first from Barcelona
        assertEquals(Arrays.asList("marcos", "lucia", "admin", "tienda", "más…"), shown(activity));

        // The new fix is delivered to the app's location listeners. idle lets the resulting upload
        // go out before the pull reloads the lists.
        shadowOf(locations).simulateLocation(fix(40.4168, -3.7038));
        idle();
        pull(cascade(activity).mCascade);
        // The pull starts the same four requests as login, hence both awaits before the new order
        // is checked.
        await("api_users_done", 2);
        await("api_threads_done", 2);
        assertEquals(40.4168, user("nuria").lat, 1e-9);
        assertEquals(Arrays.asList("admin", "tienda", "lucia", "marcos", "más…"), shown(activity));
    }

    @Test
    public void theListLoadsThoughTheLocationReplyCameWhilePaused() {
        ActivityMain activity = loggedIn("lucia");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(41.3874, 2.1686));
        idle();
        // Drops the replies caused by the location change, so the awaits below can only match
        // replies to the reload started next.
        replies.clear();
        cascade(activity).loadProfiles(false);
        // The geolocation reply is awaited while the activity is paused, so it is handled between
        // pause and resume. The users reply must still arrive after the activity resumes.
        pauseAndResume(() -> await("api_geolocation_done", 1));
        await("api_users_done", 1);
        assertEquals(41.3874, user("lucia").lat, 1e-9);
    }

    @Test
    public void cascadeShowsFavouritesAndUnreadThreadsFirstThenUsersNearBy() {
        // vecino0 and ana are only nearby users. marcos is a favourite, lucia has an unread thread
        // to admin, and tienda is reached by a message from admin.
        neighbours(1);
        server.addUser("ana", "ana", "ana@example.com", 39.4699, -0.3763);
        relation("admin", "marcos", 4);
        message(1001, "lucia", "admin", false);
        message(1002, "admin", "tienda", false);

        ActivityMain activity = loggedIn("admin");
        assertEquals("Cascada de perfiles", activity.getSupportActionBar().getSubtitle());
        List<String> shown = shown(activity);
        // The first two cells are compared as a set, because the favourite and the unread thread
        // may come in either order.
        assertEquals(new HashSet<>(Arrays.asList("marcos", "lucia")), new HashSet<>(shown.subList(0, 2)));
        assertEquals(Arrays.asList("tienda", "vecino0", "ana", "más…"), shown.subList(2, 6));
        ImageView thumb = (ImageView) grid(activity).getChildAt(0).findViewById(R.id.image);
        // Thumbnails load asynchronously, so the test waits until the first cell's image has a
        // drawable.
        waitUntil(() -> thumb.getDrawable() != null);

        // a new message from ana: the unread threads are fetched again and she moves up
        message(1003, "ana", "admin", false);
        BklMessage push = new BklMessage();
        push.from = server.userId("ana");
        // The push names only the sender. The screen reacts by fetching the unread threads again,
        // which yields the single api_threads_done awaited below.
        EventBus.getDefault().post(new BdbBusMessage("gcm_new_message", null, push));
        await("api_threads_done", 1);
        // ana now takes one of the first three cells, so positions 3 to 5 hold the remaining users
        // and the footer.
        assertEquals(Arrays.asList("tienda", "vecino0", "más…"), shown(activity).subList(3, 6));
    }

    @Test
    public void recentsShowTheThreadsAndReloadTheUnreadOnes() {
        // Both messages are already read, yet both threads appear in recents, one sent by admin
        // and one received.
        message(1001, "admin", "tienda", true);
        message(1002, "marcos", "admin", true);
        ActivityMain activity = loggedIn("admin");
        open(activity, "profiles_recents.php");
        assertEquals("Recientes", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("marcos", "tienda", "más…"), shown(activity));

        message(1003, "lucia", "admin", false);
        BklMessage push = new BklMessage();
        push.from = server.userId("lucia");
        EventBus.getDefault().post(new BdbBusMessage("gcm_new_message", null, push));
        await("api_threads_done", 1);
        assertEquals(Arrays.asList("marcos", "tienda", "lucia", "más…"), shown(activity));
    }

    @Test
    public void geoOnlineRecentIsEveryoneSeenLatelyNearestFirst() {
        server.addUser("olvidado", "olvidado", "olvidado@example.com", 40.4168, -3.7038);
        // Sixty days (60 * 86400 seconds) before now, so olvidado is left out though standing
        // exactly at the device's fix.
        user("olvidado").lastSeen = now - 60 * 86400;
        ActivityMain activity = loggedIn("admin");
        open(activity, "profiles_geo_online_recent.php");
        assertEquals("Cerca de mí", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("tienda", "lucia", "marcos", "más…"), shown(activity));
    }

    @Test
    public void locationOnlineRecentIsWhoIsSeenLatelyInMyAreaLastSeenFirst() {
        user("tienda").lastSeen = now - 3600;
        ActivityMain activity = loggedIn("admin");
        open(activity, "profiles_location_online_recent.php");
        assertEquals("En mi zona", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("lucia", "tienda", "más…"), shown(activity));
    }

    @Test
    public void favoritesAreTheUsersIMarked() {
        relation("admin", "marcos", 4);
        relation("admin", "lucia", 4);
        ActivityMain activity = loggedIn("admin");
        open(activity, "profiles_favorites.php");
        assertEquals("Favoritos", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("lucia", "marcos", "más…"), shown(activity));
    }

    @Test
    public void visitsAreTheUsersWhoSawMyProfile() {
        // Visits are keyed "visitorId>visitedId". Only the first entry is a visit to admin's
        // profile, so lucia, whom admin visited, is not listed.
        server.store().visits.put(server.userId("marcos") + ">" + server.userId("admin"), now);
        server.store().visits.put(server.userId("admin") + ">" + server.userId("lucia"), now);
        ActivityMain activity = loggedIn("admin");
        open(activity, "profiles_visits.php");
        assertEquals("Visitas", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("marcos", "más…"), shown(activity));
    }

    @Test
    public void newAreTheLatestRegisteredInMyArea() {
        // tienda registered 200 seconds ago and lucia 100. vecino0, added afterwards by
        // neighbours, is expected ahead of both.
        user("tienda").registered = now - 200;
        user("lucia").registered = now - 100;
        neighbours(1);
        ActivityMain activity = loggedIn("admin");
        open(activity, "profiles_new.php");
        assertEquals("Nuevos", activity.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("vecino0", "lucia", "tienda", "más…"), shown(activity));
    }

    @Test
    public void nickSearchShowsTheMatchingUsers() {
        ActivityMain activity = loggedIn("admin");
        SearchView search = searchView(activity.getWindow().getDecorView());
        // setIconified(false) opens the field, and setQuery with submit true fires the query
        // listener. The upper-case "CIA" still finds lucia, so the match is expected to ignore
        // case.
        search.setIconified(false);
        search.setQuery("CIA", true);
        await("api_users_done", 1);
        assertEquals("profiles_nick.php", cascade(activity).getUri().toString());
        assertEquals(Arrays.asList("lucia", "más…"), shown(activity));
    }

    @Test
    public void refreshMenuReloadsTheListFromTheServer() {
        relation("admin", "lucia", 4);
        ActivityMain activity = loggedIn("admin");
        open(activity, "profiles_favorites.php");
        // The relations change on the server after the list was loaded, so only a fresh server
        // request can show marcos instead of lucia.
        relation("admin", "lucia", 3);
        relation("admin", "marcos", 4);
        shadowOf(activity).clickMenuItem(R.id.cascade_refresh);
        await("api_users_done", 1);
        assertEquals(Arrays.asList("marcos", "más…"), shown(activity));
    }

    @Test
    public void footerAndMoreLoadTheNextPages() {
        neighbours(22);
        ActivityMain activity = loggedIn("admin");
        AdapterCascade adapter = cascade(activity).mAdapter;
        // 20 users, an advert after every 10, the footer
        assertEquals(23, adapter.getCount());
        assertEquals("advert", adapter.getType(21));
        assertEquals("footer", adapter.getType(22));

        // Tapping the footer loads page two. The count becomes 25 users + 2 adverts + footer = 28,
        // so page two adds five users and no advert.
        tap(activity, 22);
        await("api_users_done", 1);
        assertEquals(25 + 2 + 1, adapter.getCount());
        // Position 26 is the last user cell, just before the footer at 27.
        assertEquals(server.userId("marcos"), adapter.getItem(26));

        // past the last page nothing more comes
        shadowOf(activity).clickMenuItem(R.id.cascade_add);
        await("api_users_done", 1);
        assertEquals(28, adapter.getCount());
        assertEquals(2, cascade(activity).mPage);
    }

    @Test
    public void anEmptyListHoldsTheFooterAloneAndLoadsAgainOnReturn() {
        ActivityMain activity = loggedIn("admin");
        open(activity, "profiles_favorites.php");
        assertEquals(Arrays.asList("más…"), shown(activity));

        relation("admin", "tienda", 4);
        // The resume reloads the list, which this time contains the favourite added while it was
        // empty.
        pauseAndResume();
        await("api_users_done", 1);
        assertEquals(Arrays.asList("tienda", "más…"), shown(activity));
    }

    @Test
    public void anAdvertCellShowsItsPageAndOpensIt() {
        // Seven neighbours give enough users for the grid to reach position 10, the first advert
        // slot.
        neighbours(7);
        ActivityMain activity = loggedIn("admin");
        assertEquals("advert", cascade(activity).mAdapter.getType(10));
        // Scrolls the advert into view, because texts ignores cells that are not shown.
        grid(activity).setSelection(10);
        idle();
        assertTrue(shown(activity).contains("Bar La Plaza"));

        tap(activity, 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String page = "http://127.0.0.1:18089/advert.php?id=1";
        assertEquals(page, shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
        // The positive button hands the same page to the browser as an ACTION_VIEW intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());
    }

    @Test
    public void aProfileCellOpensThatUsersProfile() {
        ActivityMain activity = loggedIn("admin");
        // The index in the shown texts doubles as the grid position. This holds only while each
        // cell before lucia gives exactly one text.
        tap(activity, shown(activity).indexOf("lucia"));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("profile.php?user_id=" + server.userId("lucia"), profile.getDataString());
    }
}
