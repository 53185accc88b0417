/*
 * Checks what the app shows on start, how it builds API URLs and how it routes features that need
 * a login. The last test stops the base class's server and binds a plain HttpServer on the same
 * port. That server gives every API call a fixed reply, first one carrying only a top-level error
 * and then an empty body. The test counts what reaches the handler and what is toasted.
 */
package org.jalravio.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jalravio.profiles.api.*;
import org.jalravio.profiles.objects.BklAccount;
import org.jalravio.profiles.objects.BklIcon;
import org.jalravio.profiles.objects.BklLogin;
import org.jalravio.profiles.objects.BklUser;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start job: the app waits for its service, the push id, a location fix and the server's init,
 * then shows the login form or the stored accounts.
 */
public class StartTest extends HostTest {

    @Test
    public void freshInstallShowsTheTranslatedLoginFormAndTheDrawer() {
        // On a fresh install nothing is stored, so the login form shows.
        ActivityMain activity = start(null);
        assertTrue(fragment(activity) instanceof FragmentLogin);
        List<String> texts = texts(fragment(activity).getView());
        assertTrue(texts.toString(), texts.contains("Contraseña"));
        // Fails on any text containing ##, which the test treats as a string left untranslated.
        for (String text : texts)
            assertFalse(text, text.contains("##"));

        ListView drawer = (ListView) activity.findViewById(com.cyrotec.tools.R.id.items);
        assertEquals(14, drawer.getAdapter().getCount());
        assertEquals("desconectado", ((TextView) activity.findViewById(com.cyrotec.tools.R.id.username)).getText().toString());
    }

    @Test
    public void storedAccountShowsTheAccountsList() {
        BklUser user = new BklUser();
        user.id = server.userId("lucia");
        user.nick = "lucia";
        user.thumb = new BklIcon();
        // An account stored before start routes the app to the accounts list instead of the login
        // form; the nick is shown with a leading @.
        app.BklAccounts.putAccount(user, "lucia");
        ActivityMain activity = start(null);
        assertTrue(fragment(activity) instanceof FragmentAccounts);
        assertTrue(texts(fragment(activity).getView()).toString(), texts(fragment(activity).getView()).contains("@lucia"));
    }

    @Test
    public void featureIsTheLastPathSegment() {
        // The feature is the last path segment without the query; an empty URI falls back to
        // index.php.
        assertEquals("profiles_cascade.php", app.uriToFeature(Uri.parse("profiles_cascade.php?login_id=3")));
        assertEquals("login.php", app.uriToFeature(Uri.parse("http://127.0.0.1/a/login.php")));
        assertEquals("index.php", app.uriToFeature(Uri.EMPTY));
    }

    @Test
    public void urlsAreRelativeToTheSiteAndCarryTheSession() {
        String root = app.getString(R.string.api_url);
        // Relative paths resolve against api_url and absolute URLs pass through unchanged; before
        // login, no session parameter is added.
        assertEquals(root + "api.php?__home=1", BklConnection.get().apiUrl("__home=1"));
        assertEquals(root + "img/a.png", BklConnection.get().absUrl("img/a.png"));
        assertEquals("http://x.example/a.png", BklConnection.get().absUrl("http://x.example/a.png"));

        startLoggedIn("lucia");
        String url = BklConnection.get().apiUrl("__my=1");
        // Once logged in, the session is appended after the caller's query, joined with &.
        assertTrue(url, url.startsWith(root + "api.php?__my=1&session="));
    }

    @Test
    public void featuresNeedingALoginRedirectToLoginOrAccounts() {
        ActivityMain activity = start(null);
        // my_profile.php needs a login: with nothing stored it shows the login form and
        // contact.php opens as asked, but once an account is stored the same request shows the
        // accounts list.
        activity.loadFeature(Uri.parse("my_profile.php"), false, true);
        idle();
        assertTrue(fragment(activity) instanceof FragmentLogin);

        activity.loadFeature(Uri.parse("contact.php"), false, true);
        idle();
        assertTrue(fragment(activity) instanceof FragmentContact);

        BklUser user = new BklUser();
        user.id = "1";
        user.nick = "admin";
        app.BklAccounts.putAccount(user, "admin");
        activity.loadFeature(Uri.parse("my_profile.php"), false, true);
        idle();
        assertTrue(fragment(activity) instanceof FragmentAccounts);
    }

    /**
     * Every call: a reply with only the top-level error reaches its handler as that error, and an
     * empty reply is shown as an invalid one.
     */
    @Test
    public void aReplyWithoutItsSectionIsAnErrorAndAnEmptyOneInvalid() throws Exception {
        // A one-element array lets the handler lambda read the body the loop swaps in.
        final String[] reply = {"{\"error\":1,\"errmsg\":\"Servidor en mantenimiento\"}"};
        server.stop();
        // Binds the port of the stopped server, so the app's calls reach this handler without any
        // change.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServer.DEFAULT_PORT), 0);
        other.createContext("/", ex -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 as no body and a positive length as a fixed-length body, so an
            // empty reply is sent as -1.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        try {
            final List<String> errors = new ArrayList<>();
            EpiHandler handler = new EpiHandler() {
                public void onLogin(BklLogin login) { }
                public void onSuccess(Object data) { errors.add("success"); }
                public void onError(int no, String content) { errors.add(no + " " + content); }
            };
            List<Class<?>> calls = Arrays.asList(EpiActivate.class, EpiAlbumsAdd.class, EpiAlbumsList.class,
                    EpiAlbumsSave.class, EpiAttach.class, EpiContact.class, EpiFieldsList.class, EpiFieldsSave.class,
                    EpiHomepage.class, EpiImglevel.class, EpiInit.class, EpiLocationsGeo.class, EpiLogin.class,
                    EpiLogout.class, EpiMembership.class, EpiMessages.class, EpiOfferUser.class, EpiOffersOwner.class,
                    EpiProfile.class, EpiPush.class, EpiRedeem.class, EpiRegister.class, EpiRemind.class, EpiSend.class,
                    EpiSmiley.class, EpiThreads.class, EpiUsers.class);
            // The first pass uses the error-only reply, the second the empty body.
            for (String body : new String[]{reply[0], ""}) {
                reply[0] = body;
                for (Class<?> call : calls)
                    call.getMethod("Run", Object[].class, EpiHandler.class).invoke(null,
                            call == EpiLogin.class ? new Object[]{new BklAccount()} : new Object[4], handler);
                // With 27 calls, pass one waits until errors plus toasts reach 27; pass two waits
                // until they reach 54, the empty replies adding 27 toasts.
                waitUntil(() -> errors.size() + ShadowToast.shownToastCount() == (body.isEmpty() ? 2 : 1) * calls.size());
            }
            // errors holds exactly one entry per call, all from the first pass, so an empty reply
            // reaches neither onError nor onSuccess.
            assertEquals(Collections.nCopies(calls.size(), "1 Servidor en mantenimiento"), errors);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Respuesta no válida del servidor"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            other.stop(0);
        }
    }
}
