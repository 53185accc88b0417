package org.jalravio.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.jalravio.profiles.objects.BklIcon;
import org.jalravio.profiles.objects.BklUser;
import org.junit.Test;

/**
 * The start job: the app waits for its service, the push id, a location fix and the server's init,
 * then shows the login form or the stored accounts.
 */
public class StartTest extends HostTest {

    @Test
    public void freshInstallShowsTheTranslatedLoginFormAndTheDrawer() {
        ActivityMain activity = start(null);
        assertTrue(fragment(activity) instanceof FragmentLogin);
        List<String> texts = texts(fragment(activity).getView());
        assertTrue(texts.toString(), texts.contains("Contraseña"));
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
        app.BklAccounts.putAccount(user, "lucia");
        ActivityMain activity = start(null);
        assertTrue(fragment(activity) instanceof FragmentAccounts);
        assertTrue(texts(fragment(activity).getView()).toString(), texts(fragment(activity).getView()).contains("@lucia"));
    }

    @Test
    public void featureIsTheLastPathSegment() {
        assertEquals("profiles_cascade.php", app.uriToFeature(Uri.parse("profiles_cascade.php?login_id=3")));
        assertEquals("login.php", app.uriToFeature(Uri.parse("http://127.0.0.1/a/login.php")));
        assertEquals("index.php", app.uriToFeature(Uri.EMPTY));
    }

    @Test
    public void urlsAreRelativeToTheSiteAndCarryTheSession() {
        String root = app.getString(R.string.api_url);
        assertEquals(root + "api.php?__home=1", BklConnection.get().apiUrl("__home=1"));
        assertEquals(root + "img/a.png", BklConnection.get().absUrl("img/a.png"));
        assertEquals("http://x.example/a.png", BklConnection.get().absUrl("http://x.example/a.png"));

        startLoggedIn("lucia");
        String url = BklConnection.get().apiUrl("__my=1");
        assertTrue(url, url.startsWith(root + "api.php?__my=1&session="));
    }

    @Test
    public void featuresNeedingALoginRedirectToLoginOrAccounts() {
        ActivityMain activity = start(null);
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
}
