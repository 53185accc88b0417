/*
 * Robolectric tests drive ActivityProfile against the stub server, seeding its Store before a
 * screen opens and reading it back to check what the app posted. The helpers image and message add
 * rows to the store while holding the server's monitor. The push helper turns a stored message
 * into a broadcast intent like the one the app receives for new messages. Most tests log a viewer
 * in, open another user's profile, and switch features with loadFeature. They then call idle or
 * waitUntil so the asynchronous work settles before asserting on views, toasts, notifications and
 * the store.
 */
package org.jalravio.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalravio.profiles.objects.BklMessage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.Store;

/**
 * Another user's profile (ActivityProfile): the profile and its menu, the images, the messages,
 * the attachments, and the push deliveries about new messages.
 */
public class ProfileTest extends HostTest {

    /**
     * Encodes a freshly created ARGB_8888 bitmap of the given size as PNG at quality 100 and
     * returns the bytes. These serve as stored image data and as the photo a picker hands back.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Puts an 8x8 PNG into the store under key idx, owned by the given nick's user id. A second
     * call with the same idx replaces the first entry. The write holds the server's monitor, the
     * same lock that menuOnTheUserDoesNothingBeforeTheProfileArrives holds to keep the server from
     * answering.
     */
    private void image(String nick, String idx, int level) {
        Store.Image i = new Store.Image();
        i.idx = idx;
        i.owner = server.userId(nick);
        i.type = "png";
        i.level = level;
        i.bytes = png(8, 8);
        synchronized (server) {
            server.store().images.put(idx, i);
        }
    }

    /**
     * Appends a message, so the store's order is insertion order and not id order. The sent time
     * is a fixed base plus id, so a larger id is always sent later. The stored object is returned
     * so a test can attach images to it or later read its read flag.
     */
    private Store.Message message(long id, String from, String to, String text) {
        Store.Message m = new Store.Message();
        m.id = id;
        m.from = server.userId(from);
        m.to = server.userId(to);
        m.text = text;
        // With id 21 the time is base + 21, one second after message 20; the year shown in a row's
        // date comes from this base.
        m.sent = 1700000000 + id;
        synchronized (server) {
            server.store().messages.add(m);
        }
        return m;
    }

    private ActivityProfile open(String viewer, String nick) {
        // The viewer must be logged in first, since the profile is opened on that viewer's behalf.
        startLoggedIn(viewer);
        return openProfile(server.userId(nick));
    }

    private static Menu menu(Activity activity) {
        // The menu items live on the toolbar with id action_bar, so every lookup goes through that
        // toolbar's Menu.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private static void choose(Activity activity, int item) {
        menu(activity).performIdentifierAction(item, 0);
        // Lets the server call and the menu refresh that the action triggers run before the caller
        // asserts.
        idle();
    }

    /** Every row of a list, laid out at once. */
    private static List<String> rows(ListView list) {
        // Keeps the width but lays the list out 100000 px tall, so the ListView creates a child
        // view for every adapter row and not only the visible ones.
        list.layout(0, 0, list.getWidth(), 100000);
        return texts(list);
    }

    /** The host delivers a push, as Google's service does. */
    private void push(String loginId, Store.Message m) {
        // Copies id, sender and send time, and puts the text into html. The message is serialized
        // with Gson into the message extra, and login_id names the account the push is for.
        BklMessage message = new BklMessage();
        message.id = m.id;
        message.from = m.from;
        message.sent = m.sent;
        message.html = m.text;
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("login_id", loginId).putExtra("message", new Gson().toJson(message)));
        idle();
    }

    @Test
    public void profileShowsTheServersSectionsAndRecordsTheVisit() {
        startLoggedIn("marcos");
        final Store.User marcos = server.store().users.get(server.userId("marcos"));
        waitUntil(() -> Double.valueOf(40.4168).equals(marcos.lat));   // the phone's fix, uploaded
        // The distance rows depend on the viewer's position being on the server, so the profile is
        // opened only after the wait above.
        final ActivityProfile activity = openProfile(server.userId("lucia"));
        assertTrue(fragment(activity) instanceof FragmentProfile);
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.background)).getDrawable() != null);
        List<String> rows = rows((ListView) activity.findViewById(R.id.profile));
        // Each text is checked with contains, so row order and extra rows do not matter; the
        // language and interest rows are joined with a comma and two spaces.
        for (String text : new String[]{"Datos básicos", "Ciudad", "Madrid", "Sexo", "Mujer", "Sobre mí", "Me encanta viajar.",
                "Signo del zodiaco", "Leo", "Español,  Inglés", "Cine,  Viajes", "Busca edades", "de 25 a 40 años", "3 km - ubicación GPS"})
            assertTrue(text + " in " + rows, rows.contains(text));
        // A second profile checks that a distance under one kilometre is shown in metres.
        List<String> near = rows((ListView) openProfile(server.userId("tienda")).findViewById(R.id.profile));
        assertTrue(near.toString(), near.contains("370 m - ubicación GPS"));
        // Opening the profile records a visit under the key viewerId>viewedId.
        assertTrue(server.store().visits.containsKey(marcos.id + ">" + server.userId("lucia")));
    }

    @Test
    public void menuSetsTheRelationAndTheStarAndBlockTitleFollow() {
        ActivityProfile activity = open("marcos", "lucia");
        // Relations are stored per direction under viewerId>ownerId, the value the menu actions
        // change.
        String relation = server.userId("marcos") + ">" + server.userId("lucia");
        // The observed sequence: favorite sets 4 and the full star icon, favorite again sets 3 and
        // the empty star, block sets 0 and the title flips to unblock, block again restores 3,
        // untrack sets 2. Icons are compared by the resource id they were created from.
        choose(activity, R.id.action_favorite);
        assertEquals(4, (int) server.store().relations.get(relation));
        assertEquals(R.drawable.ic_action_star_10_holo_dark, shadowOf(menu(activity).findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        choose(activity, R.id.action_favorite);
        assertEquals(3, (int) server.store().relations.get(relation));
        assertEquals(R.drawable.ic_action_star_0_holo_dark, shadowOf(menu(activity).findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        choose(activity, R.id.action_block);
        assertEquals(0, (int) server.store().relations.get(relation));
        assertEquals("desbloquear", menu(activity).findItem(R.id.action_block).getTitle());
        choose(activity, R.id.action_block);
        assertEquals(3, (int) server.store().relations.get(relation));
        assertEquals("bloquear", menu(activity).findItem(R.id.action_block).getTitle());
        choose(activity, R.id.action_untrack);
        assertEquals(2, (int) server.store().relations.get(relation));

        // Share starts an ACTION_SEND whose text ends with a slash and the profile's nick; the
        // images action swaps in FragmentImages.
        choose(activity, R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/lucia"));
        choose(activity, R.id.action_images);
        assertTrue(fragment(activity) instanceof FragmentImages);
    }

    @Test
    public void menuOnTheUserDoesNothingBeforeTheProfileArrives() {
        startLoggedIn("marcos");
        // The data is a relative profile.php URI carrying the user id as its query.
        Intent intent = new Intent(app, ActivityProfile.class).setData(Uri.parse("profile.php?user_id=" + server.userId("lucia")));
        synchronized (server) {
            // the server answers only after this block
            ActivityProfile activity = Robolectric.buildActivity(ActivityProfile.class, intent).setup().get();
            for (int item : new int[]{R.id.action_favorite, R.id.action_share, R.id.action_block, R.id.action_untrack, R.id.action_report})
                menu(activity).performIdentifierAction(item, 0);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Once the lock is released, idle lets the profile answer arrive; the relations map stays
        // empty, so no action was queued for later either.
        idle();
        assertTrue(server.store().relations.isEmpty());
    }

    @Test
    public void reportAbuseAsksTwiceThenMailsTheSite() {
        ActivityProfile activity = open("marcos", "lucia");
        choose(activity, R.id.action_report);
        // Picks the reason at index 2 and then cancels, so nothing is mailed. The second round
        // confirms the same reason.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(server.mails().isEmpty());

        choose(activity, R.id.action_report);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Store.Mail mail = server.mails().get(0);
        assertEquals("Contacto de marcos", mail.subject);
        // The body carries the chosen reason and the profile link built from the site URL and
        // nick.
        assertTrue(mail.body, mail.body.contains("Reporte de abuso: robo de fotos\nPerfil: http://www.sitio.example/lucia"));
        assertEquals("Reporte de abuso enviado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagesShowEachPhotoWithItsInfoAndWarnOnAHardOneWithoutThePlugin() {
        // Two photos of the profile owner at levels 1 and 0 give two pager pages.
        image("lucia", "100", 1);
        image("lucia", "101", 0);
        ActivityProfile activity = open("marcos", "lucia");
        // Switches the profile screen to its images feature by a relative URI.
        activity.loadFeature(Uri.parse("profile_images.php"), false, true);
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.indicator).isShown());
        List<String> hard = texts(pager.getChildAt(0)), soft = texts(pager.getChildAt(1));
        // The first page puts a warning text before the caption, while the second shows only the
        // caption.
        assertTrue(hard.toString(), hard.get(0).contains("Plugin XX") && hard.contains("FOTO DE LUCIA"));
        assertEquals(Arrays.asList("FOTO DE LUCIA"), soft);
        // For this non-admin viewer the level toggle is hidden.
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.level).getVisibility());
    }

    @Test
    public void anAdminTogglesAPhotosLevel() {
        image("lucia", "101", 0);
        ActivityProfile activity = open("admin", "lucia");
        activity.loadFeature(Uri.parse("profile_images.php"), false, true);
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // For an admin the third text on a page is the toggle's label. A click moves the stored
        // level from 0 to 1, and the label changes from HARD to SOFT.
        assertEquals("HARD", texts(pager.getChildAt(0)).get(2));
        pager.getChildAt(0).findViewById(R.id.level).performClick();
        idle();
        assertEquals(1, server.store().images.get("101").level);
        assertEquals(Arrays.asList("FOTO DE LUCIA", "SOFT"), texts(pager.getChildAt(0)));
    }

    @Test
    public void messagesShowTheConversationInIdOrderAndRefresh() {
        // Stored as 21, 20, 22, the messages must be listed as 20, 21, 22, each as a nick row
        // followed by a text row.
        message(21, "lucia", "marcos", "hola");
        message(20, "marcos", "lucia", "primero");
        Store.Message theirs = message(22, "lucia", "marcos", "¿qué tal?");
        ActivityProfile activity = open("marcos", "lucia");
        activity.loadFeature(Uri.parse("profile_messages.php"), false, true);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.messages);
        List<String> rows = rows(list);
        assertEquals(Arrays.asList("@marcos", "primero", "@lucia", "hola", "@lucia", "¿qué tal?"), messageTexts(rows));
        // The first row holds the first message's date, taken from its sent time.
        assertTrue(rows.get(0), rows.get(0).contains("2023"));
        // The viewer's own message shows only avatar2, while the other user's message shows
        // avatar1.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.avatar2).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.avatar1).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.avatar1).getVisibility());
        // Loading the conversation marks the partner's message read on the same store object that
        // message returned.
        assertTrue(theirs.read);

        message(23, "lucia", "marcos", "¿estás?");
        choose(activity, R.id.action_refresh);
        // After the refresh there are four messages, so eight nick and text entries; index 7 is
        // the text of the newest.
        assertEquals("¿estás?", messageTexts(rows(list)).get(7));
    }

    /** The nicks and texts of the message rows, without the dates and times. */
    private static List<String> messageTexts(List<String> rows) {
        List<String> texts = new ArrayList<>();
        for (String text : rows)
            if (!text.matches(".*\\d.*"))
                texts.add(text);
        return texts;
    }

    @Test
    public void sendPostsTheTextPlaysTheSoundAndSkipsEmptyText() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the app creates, so the test can check the
        // sound's state.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // Registers media info for the chat_receive raw resource URI, so the shadow player can
        // prepare and start that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.chat_receive),
                new ShadowMediaPlayer.MediaInfo());
        ActivityProfile activity = open("marcos", "lucia");
        activity.loadFeature(Uri.parse("profile_messages.php"), false, true);
        idle();
        EditText text = (EditText) activity.findViewById(R.id.message);
        // Text that is only spaces posts nothing.
        text.setText("   ");
        activity.findViewById(R.id.send).performClick();
        idle();
        assertTrue(server.store().messages.isEmpty());

        // The text is trimmed before posting, and the field is cleared. The message goes to the
        // profile owner and shows in the list, and the first player created is started.
        text.setText(" hola lucia ");
        activity.findViewById(R.id.send).performClick();
        idle();
        assertEquals("", text.getText().toString());
        assertEquals("hola lucia", server.store().messages.get(0).text);
        assertEquals(server.userId("lucia"), server.store().messages.get(0).to);
        assertTrue(rows((ListView) activity.findViewById(R.id.messages)).contains("hola lucia"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void sendingToABlockedUserShowsTheServersRefusal() {
        // The viewer's relation to the owner is set to 0 before opening. The server refuses the
        // send, its refusal text is shown as a toast, and nothing is stored.
        server.store().relations.put(server.userId("marcos") + ">" + server.userId("lucia"), 0);
        ActivityProfile activity = open("marcos", "lucia");
        activity.loadFeature(Uri.parse("profile_messages.php"), false, true);
        idle();
        ((EditText) activity.findViewById(R.id.message)).setText("hola");
        activity.findViewById(R.id.send).performClick();
        idle();
        assertEquals("No puedes escribir a este usuario", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().messages.isEmpty());
    }

    @Test
    public void attachSendsThePickedImagesAsAMessage() {
        // Two of the viewer's own images fill the attach grid.
        image("marcos", "100", 1);
        image("marcos", "101", 1);
        ActivityProfile activity = open("marcos", "lucia");
        activity.loadFeature(Uri.parse("profile_messages.php"), false, true);
        idle();
        activity.findViewById(R.id.attach).performClick();
        idle();
        GridView grid = (GridView) activity.findViewById(R.id.images);
        assertEquals(2, grid.getAdapter().getCount());
        // Picking position 1 selects image 101. Send then posts a message with only that image and
        // returns to FragmentMessages, where the row shows the attached-photo text.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        activity.findViewById(R.id.send).performClick();
        idle();
        assertEquals(Arrays.asList("101"), server.store().messages.get(0).images);
        assertTrue(fragment(activity) instanceof FragmentMessages);
        assertTrue(rows((ListView) activity.findViewById(R.id.messages)).contains("FOTO ADJUNTA"));
    }

    @Test
    public void aPickedPhoneImageIsUploadedFirst() {
        ActivityProfile activity = open("marcos", "lucia");
        activity.loadFeature(Uri.parse("profile_attach.php"), false, true);
        idle();
        // The add button starts a picker for a result with request code 200.
        activity.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        final byte[] photo = png(1200, 900);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The picked URI is backed by a 1200x900 PNG.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        // Pausing, delivering the result, then resuming mimics a return from the picker.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        final GridView grid = (GridView) activity.findViewById(R.id.images);
        // The grid shows one image only after the upload has stored it, and the stored image is
        // owned by the viewer.
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        Store.Image uploaded = server.store().images.values().iterator().next();
        assertEquals(server.userId("marcos"), uploaded.owner);
    }

    @Test
    public void aPrivateImageInAMessageOpensTheComingSoonPage() {
        image("lucia", "102", 1);
        // A message with no text carries image 102, stored at level 1.
        message(30, "lucia", "marcos", null).images.add("102");
        ActivityProfile activity = open("marcos", "lucia");
        activity.loadFeature(Uri.parse("profile_messages.php"), false, true);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.messages);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.images)).getChildAt(0).performClick();
        idle();
        assertTrue(fragment(activity) instanceof FragmentSoon);
        assertTrue(texts(fragment(activity).getView()).contains("Próximamente"));
    }

    @Test
    public void pushForTheActiveUserCountsUnreadOrReloadsTheOpenChat() {
        ActivityProfile activity = open("marcos", "lucia");
        String marcos = server.userId("marcos"), lucia = server.userId("lucia");
        // A push for the viewer's account counts one unread from the profile owner while the
        // messages feature is not open.
        push(marcos, message(40, "lucia", "marcos", "uno"));
        assertEquals(1, app.BklMessaging.getUserUnreadsCount(lucia));

        activity.loadFeature(Uri.parse("profile_messages.php"), false, true);
        idle();
        // Opening the conversation resets that count to 0. A later push while it is open reloads
        // the list, and the count stays at 0.
        assertEquals(0, app.BklMessaging.getUserUnreadsCount(lucia));
        push(marcos, message(41, "lucia", "marcos", "dos"));
        assertTrue(rows((ListView) activity.findViewById(R.id.messages)).contains("dos"));
        assertEquals(0, app.BklMessaging.getUserUnreadsCount(lucia));
    }

    @Test
    public void pushWhileInactiveNotifiesAStoredAccountOnly() {
        ActivityProfile activity = open("marcos", "lucia");
        // Pausing makes the activity inactive, so pushes go to the notification manager.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This push is addressed to an account the app is not logged into here, and it posts
        // nothing.
        push(server.userId("lucia"), message(50, "marcos", "lucia", "hola"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        push(server.userId("marcos"), message(51, "lucia", "marcos", "hola"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("@marcos, tienes nuevo(s) mensaje(s)", shadowOf(notification).getContentText());
        // The notification's intent opens ActivityMain on the cascade page for the account the
        // push was for.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        assertEquals("profiles_cascade.php?login_id=" + server.userId("marcos"), open.getData().toString());
    }
}
