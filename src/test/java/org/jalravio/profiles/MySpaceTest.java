/*
 * Exercises the signed-in user's own screens against StubServer: the profile form with its tabbed
 * pages, the image manager, membership, and a shop owner's offer list and scan screen. Each test
 * logs in, reaches a screen through the drawer or loadFeature, and acts through views, dialogs and
 * menu items. It then checks both what the screen shows and what the server's store now holds. The
 * helpers walk the view tree to find drawer rows, form fields by name and the save button of the
 * page holding a field. photo seeds images straight into the store, so it must run before login
 * for the screen to load them.
 */
package org.jalravio.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.dates.Dates;
import com.cyrotec.tools.forms2.Form2FieldBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/**
 * My space: my profile, my images, membership, the owner's offers and the offer scan.
 */
public class MySpaceTest extends HostTest {

    // >> My profile

    @Test
    public void myProfileShowsTheStoredFieldsByTabAndSavesAPage() {
        ActivityMain activity = startLoggedIn("lucia");
        drawer(activity, "Mi perfil");
        View view = fragment(activity).getView();
        // The indicator's texts are the tab titles, in order.
        assertEquals("[Datos básicos, Sobre mí, Cuenta]", texts(view.findViewById(R.id.indicator)).toString());
        List<String> shown = texts(view.findViewById(R.id.pager));
        // Each stored value must appear somewhere on the pager's shown pages. The failure message
        // lists everything that was shown.
        for (String value : new String[]{"Madrid", "Mujer", "Verdes", "Me encanta viajar.", "Leo", "Español, Inglés", "Cine, Viajes"})
            assertTrue(value + " in " + shown, shown.contains(value));
        // The birth date is checked as a substring of all shown texts, in its displayed long form.
        assertTrue(shown.toString(), shown.toString().contains("November 2, 1992"));

        // The field is looked up by its form name anywhere under the fragment's view.
        Form2FieldBase city = field(view, "city");
        ((EditText) city.findViewById(com.cyrotec.tools.R.id.edit)).setText("Sevilla");
        save(city);
        // Stored field values are raw JSON texts: a string keeps its quotes ("\"Sevilla\""), while
        // the gender choice and the language list below are stored as a bare number and an array.
        assertEquals("\"Sevilla\"", lucia().fields.get("city"));
        assertEquals("Cambios guardados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choicesAndDatePickedInDialogsAreWhatIsSaved() {
        ActivityMain activity = startLoggedIn("lucia");
        drawer(activity, "Mi perfil");
        View view = fragment(activity).getView();

        field(view, "gender").performClick();
        AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is saved as "1", so stored choice values are not simply list positions.
        shadowOf(gender).clickOnItem(0);
        gender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        field(view, "birth_date").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the stored date reads
        // 1990-05-12.
        date.updateDate(1990, 4, 12);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(texts(field(view, "gender")).contains("Hombre"));
        // save presses the button of the page holding gender. That one save also stores
        // birth_date, which sits on the same page.
        save(field(view, "gender"));
        assertEquals("1", lucia().fields.get("gender"));
        assertEquals("\"1990-05-12\"", lucia().fields.get("birth_date"));

        field(view, "languages").performClick();
        idle();
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(languages).clickOnItem(1);
        // In a multi-choice dialog each tap toggles an item. The saved array reflects the checked
        // state after both taps, starting from lucia's existing languages.
        shadowOf(languages).clickOnItem(2);
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        save(field(view, "languages"));
        assertEquals("[1,3]", lucia().fields.get("languages"));
    }

    @Test
    public void aValueTheServerRefusesShowsItsMessageAndIsNotKept() {
        ActivityMain activity = startLoggedIn("lucia");
        drawer(activity, "Mi perfil");
        ViewPager pager = (ViewPager) fragment(activity).getView().findViewById(R.id.pager);
        // Item 2 is the third tab, where the email field lives. idle lets the pager build that
        // page before the field is searched.
        pager.setCurrentItem(2);
        idle();
        EditText email = (EditText) field(pager, "email").findViewById(com.cyrotec.tools.R.id.edit);
        assertEquals("lucia@example.com", email.getText().toString());
        email.setText("lucia-sin-arroba");
        save(field(pager, "email"));
        // The server's refusal reaches the user as a toast naming the field's label, and the
        // stored email stays as it was.
        assertEquals("Valor no válido para «Correo electrónico»", ShadowToast.getTextOfLatestToast());
        assertEquals("lucia@example.com", lucia().email);
    }

    // >> My images

    @Test
    public void aPickedPhotoIsScaledAndUploadedOnReturn() {
        final ActivityMain activity = startLoggedIn("lucia");
        drawer(activity, "Mis fotos");
        // The fragment's texts are the header slots followed by the three album titles.
        assertEquals("[Foto de perfil, Fondo, Foto sin contenido adulto, Público, Privado, Oculto]",
                texts(fragment(activity).getView()).toString());

        shadowOf(activity).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick goes out for a result with request code 200, which receiveResult must match
        // below.
        assertEquals(200, pick.requestCode);
        // A 2000x2000 solid-colour bitmap, compressed to PNG, gives the app real image bytes to
        // decode and scale.
        Bitmap picture = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(0xff336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registers the bytes under a content uri, so the app's ContentResolver can open the
        // picked image.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The result is delivered while the activity is running, then a pause and resume follow as
        // when the picker closes.
        pauseAndResume();

        // The upload is asynchronous; the row's "Válida" text shows when it has finished.
        waitUntil(() -> texts(fragment(activity).getView()).contains("Válida"));
        assertEquals("Foto añadida", ShadowToast.getTextOfLatestToast());
        // The store holds no other image in this test, so the first value is the upload.
        Store.Image image = server.store().images.values().iterator().next();
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the dimensions. The 2000-pixel square must arrive as a
        // 1000x1000 jpg, half each side.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.length, size);
        assertEquals("jpg 1000x1000", image.type + " " + size.outWidth + "x" + size.outHeight);
        assertEquals(0, image.album);
    }

    @Test
    public void headerPicksSetThumbBackgroundAndNoxxxFromTheRightImages() {
        // 901 is seeded at level 0 and 902 at level 1, both in album 0.
        photo("901", 0, 0);
        photo("902", 0, 1);
        ActivityMain activity = startLoggedIn("lucia");
        drawer(activity, "Mis fotos");

        activity.findViewById(R.id.thumb).performClick();
        // The thumbnail dialog offers both images, and tapping position 0 stores 901.
        pick(2, 0);
        assertEquals("901", lucia().thumb);
        assertEquals("Cambios guardados", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.noxxx).performClick();
        // The noxxx dialog offers only one image, and that image is 902, the one seeded at level
        // 1.
        pick(1, 0);
        assertEquals("902", lucia().noxxx);

        activity.findViewById(R.id.background).performClick();
        // The neutral button clears the background, stored as "none", and leaves the thumbnail
        // untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("none", lucia().background);
        assertEquals("901", lucia().thumb);
    }

    @Test
    public void rowMenuMovesMarksMembersOnlyDeletesAndUndeletesUntilSaved() {
        photo("901", 0, 1);
        photo("902", 0, 1);
        photo("903", 0, 1);
        ActivityMain activity = startLoggedIn("lucia");
        drawer(activity, "Mis fotos");
        ListView list = (ListView) fragment(activity).getView().findViewById(R.id.images);
        // The list carries header views, so row positions are taken from the wrapped adapter that
        // holds the rows alone.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

        AlertDialog menu = menu(list, rows, 1);
        assertEquals("Mover al álbum Oculto", menu.getListView().getAdapter().getItem(1));
        shadowOf(menu).clickOnItem(1);
        // After the move, 901 is found at row 5, so the rows are rebuilt at once though nothing
        // has been saved; the store still has album 0 below.
        assertEquals("901", ((org.jalravio.profiles.objects.BklImage) rows.getItem(5)).idx);
        menu = menu(list, rows, 5);
        assertEquals("Solo para miembros", menu.getListView().getAdapter().getItem(2));
        shadowOf(menu).clickOnItem(2);
        // Item 3 marks a row for deletion. The second marked row then offers "No borrar", and
        // tapping it again unmarks that row.
        shadowOf(menu(list, rows, 1)).clickOnItem(3);
        shadowOf(menu(list, rows, 2)).clickOnItem(3);
        menu = menu(list, rows, 2);
        assertEquals("No borrar", menu.getListView().getAdapter().getItem(3));
        shadowOf(menu).clickOnItem(3);
        assertEquals(0, server.store().images.get("901").album);

        // Only the save sends the changes. 901 ends in album 2 and members-only, the marked image
        // is gone, and the unmarked one stays.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        Store.Image moved = server.store().images.get("901");
        assertEquals(2, moved.album);
        assertEquals(1, moved.members);
        assertFalse(server.store().images.containsKey("902"));
        assertTrue(server.store().images.containsKey("903"));
        // getCount on the outer adapter includes the header views as well as the rows.
        assertEquals(6, list.getAdapter().getCount());
    }

    // >> Membership

    @Test
    public void membershipIsFreeAndARedeemCodeIsRefused() {
        ActivityMain activity = startLoggedIn("lucia");
        drawer(activity, "Mi suscripción");
        assertEquals("Gratuito", ((TextView) activity.findViewById(R.id.membership)).getText().toString());
        ((EditText) activity.findViewById(R.id.code)).setText("REGALO");
        activity.findViewById(R.id.redeem).performClick();
        idle();
        assertEquals("El código no es válido", ShadowToast.getTextOfLatestToast());
        // A refused code stays in the field and the membership label is unchanged.
        assertEquals("REGALO", ((EditText) activity.findViewById(R.id.code)).getText().toString());
        assertEquals("Gratuito", ((TextView) activity.findViewById(R.id.membership)).getText().toString());
    }

    @Test
    public void paidMembershipShowsItsExpiry() {
        // Thirty days ahead (30 * 86400 seconds). The expected label is built from the same value
        // with the default locale.
        long expire = Dates.now() + 30 * 86400;
        server.setMembership("lucia", 1, expire);
        ActivityMain activity = startLoggedIn("lucia");
        drawer(activity, "Mi suscripción");
        assertEquals("Miembro hasta el " + Dates.unixtime_to_userdate(expire, Locale.getDefault()),
                ((TextView) activity.findViewById(R.id.membership)).getText().toString());
    }

    // >> Offers

    @Test
    public void ownerSeesHisOffersAndATapOpensComingSoon() {
        ActivityMain activity = startLoggedIn("tienda");
        activity.loadFeature(Uri.parse("offers_owner.php"), false, false);
        idle();
        assertEquals("[2x1 en cañas, De lunes a jueves, presentando tu perfil, Café gratis, Con cualquier desayuno]",
                texts(fragment(activity).getView()).toString());
        ((ListView) activity.findViewById(R.id.offers)).getChildAt(1).performClick();
        idle();
        assertTrue(fragment(activity) instanceof FragmentSoon);
        assertEquals("offer_load?offer_id=2", activity.getUri().toString());
    }

    @Test
    public void offerScanRedeemsWithTheDateAndCancels() {
        ActivityMain activity = startLoggedIn("tienda");
        String lucia = server.userId("lucia");
        // With both offer_id and user_id in the uri, the screen loads the offer and the user
        // together.
        activity.loadFeature(Uri.parse("offer_scan.php?offer_id=1&user_id=" + lucia), false, false);
        idle();
        assertEquals("[2x1 en cañas, Escanear código, @lucia, sin canjear]", texts(fragment(activity).getView()).toString());

        activity.findViewById(R.id.menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The redemption time is stored under "offerId>userId". The expected text is built from
        // that stored time, so the check does not depend on the clock.
        long used = server.store().offersUsed.get("1>" + lucia);
        assertEquals("canjeado el " + Dates.unixtime_to_userdate(used, Locale.getDefault()),
                ((TextView) activity.findViewById(R.id.infos)).getText().toString());

        activity.findViewById(R.id.menu).performClick();
        // Menu item 1 cancels, which removes the store entry and brings back the unredeemed label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertNull(server.store().offersUsed.get("1>" + lucia));
        assertEquals("sin canjear", ((TextView) activity.findViewById(R.id.infos)).getText().toString());
    }

    @Test
    public void scanButtonAsksAScannerAppAndLoadsTheScannedOfferAndUser() {
        final ActivityMain activity = startLoggedIn("tienda");
        activity.loadFeature(Uri.parse("offer_scan.php"), false, false);
        idle();
        // Without parameters no user is loaded, so the user block stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.user).getVisibility());

        activity.findViewById(R.id.scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(201, scan.requestCode);
        // SCAN_RESULT holds a full offer_scan url under the app's api_url. The screen takes offer
        // 2 and marcos from it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                app.getString(R.string.api_url) + "offer_scan.php?offer_id=2&user_id=" + server.userId("marcos")));
        pauseAndResume();
        waitUntil(() -> texts(fragment(activity).getView()).contains("@marcos"));
        assertEquals("[Café gratis, Escanear código, @marcos, sin canjear]", texts(fragment(activity).getView()).toString());
    }

    // >> helpers

    /** Taps the drawer entry with that label. */
    private static void drawer(ActivityMain activity, String label) {
        // getView(i, null, items) builds fresh row views from the adapter, so entries not laid out
        // on screen are still found. A missing label fails the test.
        ListView items = (ListView) activity.findViewById(com.cyrotec.tools.R.id.items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            if (label.equals(((TextView) row.findViewById(com.cyrotec.tools.R.id.label)).getText().toString())) {
                row.findViewById(com.cyrotec.tools.R.id.menu).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    /** The form field of that name under the view. */
    private static Form2FieldBase field(View view, String name) {
        // Depth-first search that returns the first field whose getName matches, or null. The loop
        // condition ends at views that are not ViewGroups.
        if (view instanceof Form2FieldBase && name.equals(((Form2FieldBase) view).getName()))
            return (Form2FieldBase) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Form2FieldBase field = field(((ViewGroup) view).getChildAt(i), name);
            if (field != null)
                return field;
        }
        return null;
    }

    /** Taps the save button of the page that holds the field. */
    private static void save(View field) {
        View page = field;
        // Climbs until the direct child of the ViewPager, which is the page. The field must
        // therefore sit inside a ViewPager.
        while (!(page.getParent() instanceof ViewPager))
            page = (View) page.getParent();
        page.findViewById(R.id.save).performClick();
        idle();
    }

    /** Checks the count of images the open pick dialog offers and taps one. */
    private static void pick(int count, int position) {
        GridView grid = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.images);
        assertEquals(count, grid.getAdapter().getCount());
        // A fresh view from the adapter is passed, so the tap works whether or not the grid has
        // laid out its cells.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    private static AlertDialog menu(ListView list, ListAdapter rows, int position) {
        // Builds the row's view through the adapter and taps its menu view. The dialog that tap
        // opened is the latest alert dialog.
        rows.getView(position, null, list).findViewById(R.id.menu).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Store.User lucia() {
        return server.store().users.get(server.userId("lucia"));
    }

    /** One of lucia's images, as if uploaded (and levelled by an admin) before. */
    private void photo(String idx, int album, int level) {
        Store.Image image = new Store.Image();
        image.idx = idx;
        image.owner = server.userId("lucia");
        image.album = album;
        image.level = level;
        image.type = "jpg";
        image.bytes = new byte[]{(byte) 0xff, (byte) 0xd8};
        // The image is put into the store while holding the server's lock.
        synchronized (server) {
            server.store().images.put(idx, image);
        }
    }
}
