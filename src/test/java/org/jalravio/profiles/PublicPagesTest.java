/*
 * Robolectric tests drive ActivityMain through pages reached from the options menu and the drawer,
 * using the stub server for mails, adverts, offers and the client version it reports. The helpers
 * edits and sendRefused read and submit the contact form, and clickDrawer taps a drawer row. The
 * update tests set the server's client version before start, so the update dialog is up once start
 * returns. The last test instead posts the update event straight on the EventBus.
 */
package org.jalravio.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyrotec.tools.drawer.DrawerItem;
import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalravio.profiles.api.EpiInit;
import org.jalravio.profiles.objects.BklClient;
import org.jalravio.profiles.objects.BklIcon;
import org.jalravio.profiles.objects.BklUser;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/**
 * The pages anyone reaches from the menus: contact, the homepage, Stop Sida, coming soon, share,
 * add account, the drawer and back, and the offer of a newer version at start.
 */
public class PublicPagesTest extends HostTest {

    // --- contact

    @Test
    public void contactFromHelpSendsThePrefilledSenderAndReturnsToTheStart() {
        // Logged in, the contact form is prefilled; the three edits are name, email and text, in
        // layout order.
        final ActivityMain activity = startLoggedIn("lucia");
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.help, 0));
        idle();
        assertTrue(fragment(activity) instanceof FragmentContact);
        List<EditText> edits = edits(fragment(activity).getView());
        assertEquals("lucia", edits.get(0).getText().toString());
        assertEquals("lucia@example.com", edits.get(1).getText().toString());

        edits.get(2).setText("Hola, una duda");
        // After a send the app returns to FragmentCascade. The mail body reads nick, email in
        // angle brackets, then the text, and a dialog confirms the send.
        fragment(activity).getView().findViewById(R.id.send).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(activity) instanceof FragmentCascade;
            }
        });
        Store.Mail mail = server.mails().get(0);
        assertTrue(mail.body, mail.body.contains("lucia <lucia@example.com>: Hola, una duda"));
        assertEquals("Mensaje enviado. ¡Gracias!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void contactRefusesAnEmptyEmailOrTextAndGivesTheButtonBack() {
        // With no user the email is empty, and each send with a missing field is refused with its
        // own message.
        ActivityMain activity = start(null);
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.help, 0));
        idle();
        List<EditText> edits = edits(fragment(activity).getView());
        assertEquals("", edits.get(1).getText().toString());
        edits.get(2).setText("Hola");
        sendRefused(activity, "Escribe un correo electrónico válido");

        edits.get(1).setText("ana@example.com");
        edits.get(2).setText("");
        sendRefused(activity, "Escribe tu mensaje");
        assertTrue(server.mails().isEmpty());
        // Neither refusal mailed anything or left the contact page.
        assertTrue(fragment(activity) instanceof FragmentContact);
    }

    private void sendRefused(ActivityMain activity, String message) {
        final View send = fragment(activity).getView().findViewById(R.id.send);
        // The button must be disabled at once on click, before any idle, and enabled again only
        // after the refusal arrives. The toast is checked after that.
        send.performClick();
        assertFalse(send.isEnabled());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return send.isEnabled();
            }
        });
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static List<EditText> edits(View view) {
        // Collects EditTexts depth-first in child order, so the indexes follow the form's layout
        // order.
        List<EditText> edits = new ArrayList<>();
        if (view instanceof EditText)
            edits.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                edits.addAll(edits(((ViewGroup) view).getChildAt(i)));
        return edits;
    }

    // --- homepage, Stop Sida, coming soon

    @Test
    public void homepageListsTheServersAdvertsAndATapOpensTheLink() {
        final ActivityMain activity = start(null);
        // No update dialog appears, since no newer version was set on the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        clickDrawer(activity, 0);
        assertTrue(fragment(activity) instanceof FragmentHomepage);
        final ListView list = (ListView) fragment(activity).getView().findViewById(R.id.items);
        // Waits until the adapter holds both adverts and the list has created both rows.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2 && list.getChildCount() == 2;
            }
        });
        List<String> row = texts(list.getChildAt(0));
        // The first text is a date containing 15 and 2024, followed by the advertiser's nick.
        assertTrue(row.get(0), row.get(0).matches(".*15.*2024, @tienda"));
        assertEquals("Fiesta de verano", row.get(1));
        assertEquals("Sábado en la terraza, entrada libre", row.get(2));
        final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.image);
        // The advert image loads asynchronously.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });

        // A tap opens the advert through ACTION_VIEW on the API URL plus advert.php with its id.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.getString(R.string.api_url) + "advert.php?id=2", intent.getDataString());
    }

    @Test
    public void stopSidaShowsTheServersPage() {
        ActivityMain activity = startLoggedIn("lucia");
        clickDrawer(activity, 1);
        assertTrue(fragment(activity) instanceof FragmentStopSida);
        // The fragment's root view is the WebView, loaded with the API URL plus stopsida.php.
        WebView web = (WebView) fragment(activity).getView();
        assertEquals(app.getString(R.string.api_url) + "stopsida.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anOfferOfTheOwnersListShowsComingSoon() {
        final ActivityMain activity = startLoggedIn("tienda");
        // Opens the owner's offers list by URI; tapping the first offer leads to the coming-soon
        // page.
        activity.loadFeature(Uri.parse("offers_owner.php"), false, true);
        idle();
        final ListView list = (ListView) fragment(activity).getView().findViewById(R.id.offers);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        list.getChildAt(0).performClick();
        idle();
        assertTrue(fragment(activity) instanceof FragmentSoon);
        assertTrue(texts(fragment(activity).getView()).contains("Próximamente"));
    }

    // --- menus, drawer, back

    @Test
    public void shareSendsTheRecommendation() {
        ActivityMain activity = start(null);
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.share, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // The shared text is plain text containing the app's public URL.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("http://app.profiles.example"));
    }

    @Test
    public void addAccountFromTheAccountsListOpensTheLoginForm() {
        BklUser user = new BklUser();
        user.id = server.userId("lucia");
        user.nick = "lucia";
        user.thumb = new BklIcon();
        // A stored account makes start land on FragmentAccounts; its add action opens
        // FragmentLogin.
        app.BklAccounts.putAccount(user, "lucia");
        ActivityMain activity = start(null);
        assertTrue(fragment(activity) instanceof FragmentAccounts);
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.accounts_add, 0));
        idle();
        assertTrue(fragment(activity) instanceof FragmentLogin);
    }

    @Test
    public void theDrawerOpensEachEntry() {
        ActivityMain activity = startLoggedIn("lucia");
        ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(com.cyrotec.tools.R.id.items);
        // Each entry that is not a section must open a fragment whose URI equals the entry's
        // action URL, and that fragment must not be the coming-soon placeholder.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            DrawerItem item = (DrawerItem) drawer.getAdapter().getItem(i);
            if (item.is_section)
                continue;
            clickDrawer(activity, i);
            assertEquals(item.action.url, fragment(activity).getUri());
            assertFalse(item.action.label, fragment(activity) instanceof FragmentSoon);
        }
    }

    @Test
    public void backOpensTheDrawerAtTheRootAndThenCloses() {
        ActivityMain activity = start(null);
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.help, 0));
        idle();
        // From help, the first back returns to the login root with the drawer closed, the second
        // opens the drawer, and the third finishes.
        activity.onBackPressed();
        idle();
        assertTrue(fragment(activity) instanceof FragmentLogin);
        View drawer = activity.findViewById(R.id.drawer);
        android.support.v4.widget.DrawerLayout layout = (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertFalse(layout.isDrawerOpen(drawer));
        activity.onBackPressed();
        // The drawer slides in as it is drawn: let the time pass, then draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.computeScroll();
        idle();
        assertTrue(layout.isDrawerOpen(drawer));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void clickDrawer(ActivityMain activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(com.cyrotec.tools.R.id.items);
        // Builds a fresh row from the adapter instead of using a child view, so any position works
        // whether or not it is on screen. It then clicks the row's menu view.
        View row = drawer.getAdapter().getView(position, null, drawer);
        row.findViewById(com.cyrotec.tools.R.id.menu).performClick();
        idle();
    }

    // --- update offer

    @Test
    public void newerVersionOffersTheUpdateAndLaterClosesIt() {
        // The second argument is 0 here and 1 in the forced test, which sets whether the update is
        // mandatory. With 0, the negative button only closes the dialog.
        server.setClientVersion("2.0", 0);
        ActivityMain activity = start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("profiles.example 2.0", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forcedUpdateLaterClosesTheApp() {
        server.setClientVersion("2.0", 1);
        ActivityMain activity = start(null);
        // With 1, the message ends with the mandatory note, and the negative button finishes the
        // activity.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Está actualización es obligatoria."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googlePlayOpensTheMarket() {
        server.setClientVersion("2.0", 0);
        ActivityMain activity = start(null);
        // The neutral button opens the market page for the app's package and then finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=org.jalravio.profiles", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        server.setClientVersion("2.0", 0);
        final ActivityMain activity = start(null);
        // The positive button downloads the package into the app's files directory and starts the
        // installer on it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue(intent.getData().getPath().startsWith(activity.getFilesDir().getPath()));
        byte[] apk = Files.readAllBytes(new File(intent.getData().getPath()).toPath());
        // The file starts with 'P', as a ZIP archive does, and an APK is one.
        assertEquals('P', apk[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadOfAForcedUpdateSaysSoAndCloses() {
        final ActivityMain activity = start(null);
        // Builds the init data by hand with force_update 1 and an apk URL on the API server that
        // the test expects to fail. It posts that data on the default EventBus under
        // application_update, which shows the update dialog without the server.
        EpiInit.DataInit init = new EpiInit.DataInit();
        init.client = new BklClient();
        init.client.version = "2.0";
        init.client.force_update = 1;
        init.client.url = app.getString(R.string.api_url) + "app/none.apk";
        EventBus.getDefault().post(new BdbBusMessage("application_update", null, init));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failed download of a mandatory update shows a toast and finishes the activity.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("No se ha podido descargar el packete de instalación.", ShadowToast.getTextOfLatestToast());
    }
}
