/*
 * Drives the sign-in screens of ActivityMain through the server object the base class provides.
 * Each test starts the activity and types into form boxes in layout order, then clicks a button or
 * posts a named message on the EventBus. Server replies and mails arrive asynchronously, so the
 * test polls with waitUntil until the connection or the server's store shows the result. It then
 * idles the main looper and checks the fragment shown, the drawer name, the latest dialog or the
 * latest toast.
 */
package org.jalravio.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.gapps.Gcm;
import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalravio.profiles.objects.BklAccount;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/**
 * The sign-in jobs: log in, log out, the stored accounts, register, activate, remind and the
 * notification that logs another stored account in.
 */
public class SignInTest extends HostTest {

    @Test
    public void loginStoresTheAccountShowsTheNickRegistersPushAndOpensTheCascade() {
        // No account is stored yet, so the login form opens first and fill targets its nick and
        // password boxes in that order.
        ActivityMain activity = start(null);
        // The nick doubles as the password for these users, the same rule the login helper relies
        // on.
        fill(activity, "lucia", "lucia");
        click(activity, R.id.login);
        waitUntilLogged("lucia");

        // One login stores exactly one account, keyed by the id the server gave the nick, and
        // keeps the typed password.
        assertEquals(1, app.BklAccounts.size());
        assertEquals("lucia", app.BklAccounts.getAccount(server.userId("lucia")).password);
        assertEquals("@lucia", drawerName(activity));
        // The push id must exist by the time login completes, and the server's user record must
        // carry that same id, which shows it was uploaded.
        assertNotNull(Gcm.get().getRegistrationId());
        assertEquals(Gcm.get().getRegistrationId(), user("lucia").pushId);
        assertTrue(fragment(activity) instanceof FragmentCascade);
    }

    @Test
    public void loginRefusalsShowTheServerMessageAndEnableTheButtonAgain() {
        ActivityMain activity = start(null);
        // A wrong password and an empty password are each refused; neither may log in or store an
        // account.
        assertRefused(activity, R.id.login, "La contraseña no es correcta", "lucia", "nope");
        assertRefused(activity, R.id.login, "Escribe tu nick y tu contraseña", "lucia", "");
        assertFalse(BklConnection.get().isLogged());
        assertEquals(0, app.BklAccounts.size());
    }

    @Test
    public void logoutEndsTheSessionAndGoesToTheAccounts() {
        ActivityMain activity = startLoggedIn("lucia");
        // Clicking menu_bottom while logged in must end the session; the wait is needed because
        // the logout goes to the server first.
        activity.findViewById(R.id.menu_bottom).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !BklConnection.get().isLogged();
            }
        });
        idle();
        // Logout must also remove the server-side session, not only the local logged-in state.
        assertTrue(server.store().sessions.isEmpty());
        assertEquals("desconectado", drawerName(activity));
        assertTrue(fragment(activity) instanceof FragmentAccounts);
    }

    @Test
    public void anEndedSessionSendsTheAppBackToTheAccounts() {
        ActivityMain activity = startLoggedIn("lucia");
        // With every server session dropped, the next authenticated call, here a push
        // registration, fails, and that failure alone must log the app out.
        server.store().sessions.clear();
        post("api_push_register");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !BklConnection.get().isLogged();
            }
        });
        idle();
        assertEquals("desconectado", drawerName(activity));
        assertTrue(fragment(activity) instanceof FragmentAccounts);
    }

    @Test
    public void accountsTapLogsInAndTheMenuActivatesRemindsAndRemoves() {
        ActivityMain activity = start(null);
        // Two accounts are stored, marcos first; the test relies on row 0 being marcos and row 1
        // being lucia.
        login("marcos");
        login("lucia");
        // Logging out over the bus keeps both stored accounts, so the accounts list appears rather
        // than the login form.
        post("api_logout");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !BklConnection.get().isLogged();
            }
        });
        idle();
        assertTrue(fragment(activity) instanceof FragmentAccounts);

        row(activity, 0).performClick();
        waitUntilLogged("marcos");
        assertTrue(fragment(activity) instanceof FragmentCascade);

        // The accounts list is reopened before each menu action, because each action replaces the
        // fragment.
        activity.loadFeature(Uri.parse("accounts.php"), true, false);
        idle();
        // Row 1 is lucia, and entry 3 of its menu sends the password mail, as the assertions below
        // show.
        menu(activity, 1, 3);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.mails().size() == 1;
            }
        });
        idle();
        assertEquals("lucia@example.com", server.mails().get(0).to);
        assertEquals("Te hemos enviado un correo con tu contraseña.", alertMessage());

        activity.loadFeature(Uri.parse("accounts.php"), true, false);
        idle();
        menu(activity, 1, 1);
        idle();
        assertTrue(fragment(activity) instanceof FragmentActivate);
        assertEquals("lucia", edits(fragment(activity).getView()).get(0).getText().toString());

        activity.loadFeature(Uri.parse("accounts.php"), true, false);
        idle();
        menu(activity, 1, 2);
        // The first removal is cancelled with the negative button and must keep both accounts; the
        // second is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, app.BklAccounts.size());
        menu(activity, 1, 2);
        assertEquals("¿Quitar cuenta?", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, app.BklAccounts.size());
        assertNull(app.BklAccounts.getAccount(server.userId("lucia")));
        // The list view itself must drop the row, not only the stored accounts.
        assertEquals(1, ((ListView) fragment(activity).getView().findViewById(R.id.accounts)).getChildCount());
    }

    @Test
    public void registerActivateAndLogin() {
        ActivityMain activity = start(null);
        click(activity, R.id.register);
        idle();
        // nick and email take text, on the e-mail keyboard
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                edits(fragment(activity).getView()).get(0).getInputType());
        // The registration form takes nick, password and e-mail as its first three boxes.
        fill(activity, "nuevo", "secreto", "nuevo@example.com");
        // Field 3 of the form is the date field; this picks 20 April 1990.
        pickDate(activity, 3, 1990, 4, 20);
        click(activity, R.id.register);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.mails().size() == 1;
            }
        });
        idle();
        // The code is read from the server after the mail is sent; the server clears it once
        // activation succeeds, which the wait below polls for.
        String code = server.activationCode("nuevo");
        assertEquals("Te hemos enviado un correo con el código para activar tu cuenta.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(fragment(activity) instanceof FragmentActivate);
        assertEquals("nuevo", edits(fragment(activity).getView()).get(0).getText().toString());
        // Picks a code that must differ from the real one: 0000, or 1111 when the real code is
        // 0000.
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertRefused(activity, R.id.activate, "El código de activación no es correcto", "nuevo", wrong);
        fill(activity, "nuevo", code);
        click(activity, R.id.activate);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.activationCode("nuevo") == null;
            }
        });
        idle();
        // A successful activation lands on the login form, where the new account logs in with its
        // chosen password.
        assertTrue(fragment(activity) instanceof FragmentLogin);

        fill(activity, "nuevo", "secreto");
        click(activity, R.id.login);
        waitUntilLogged("nuevo");
    }

    @Test
    public void registerRefusesATakenNickAndAnEmptyField() {
        ActivityMain activity = start(null);
        click(activity, R.id.register);
        idle();
        // A taken nick and an empty password are each refused before any mail is sent.
        assertRefused(activity, R.id.register, "Ese nick ya está en uso", "lucia", "secreto", "otra@example.com");
        assertRefused(activity, R.id.register, "Rellena todos los campos", "nuevo", "", "otra@example.com");
        assertTrue(server.mails().isEmpty());
    }

    @Test
    public void remindMailsThePasswordAndRefusesAnUnknownEmail() {
        ActivityMain activity = start(null);
        click(activity, R.id.remind);
        idle();
        // The remind form's only box is the e-mail; an unknown address is refused first, then a
        // known one is mailed and the app returns to the login form.
        assertRefused(activity, R.id.send, "No existe ninguna cuenta con ese correo electrónico", "nadie@example.com");
        fill(activity, "marcos@example.com");
        click(activity, R.id.send);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.mails().size() == 1;
            }
        });
        idle();
        assertEquals("marcos@example.com", server.mails().get(0).to);
        assertEquals("Te hemos enviado un correo con tu contraseña.", alertMessage());
        assertTrue(fragment(activity) instanceof FragmentLogin);
    }

    @Test
    public void notificationTapLogsTheOtherStoredAccountIn() {
        ActivityMain activity = start(null);
        login("marcos");
        login("lucia");
        // Builds the broadcast a push delivers, addressed through login_id to marcos while lucia
        // is logged in; message is JSON whose from is lucia's id.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("login_id", server.userId("marcos"))
                .putExtra("message", "{\"from\":\"" + server.userId("lucia") + "\",\"text\":\"hola\"}");
        // Calling onReceive directly posts a notification; its content intent is what a tap would
        // deliver.
        new ReceiverApi().onReceive(app, push);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unwraps the intent saved in the first posted notification's PendingIntent.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        // Pause, new intent, resume is the order Android uses to hand a new intent to a running
        // activity; on this path the activity must switch from lucia to marcos.
        system.callActivityOnPause(activity);
        system.callActivityOnNewIntent(activity, tap);
        system.callActivityOnResume(activity);
        waitUntilLogged("marcos");
        assertEquals("@marcos", drawerName(activity));
        assertTrue(fragment(activity) instanceof FragmentCascade);
    }

    // >> helpers

    private Store.User user(String nick) {
        return server.store().users.get(server.userId(nick));
    }

    private static void post(String name, Object... args) {
        EventBus.getDefault().post(new BdbBusMessage(name, null, args));
    }

    /**
     * Logs in without the form, using the nick as the password, and blocks until the connection
     * reports that user's id.
     */
    private void login(String nick) {
        BklAccount account = new BklAccount();
        account.nick = nick;
        account.password = nick;
        post("api_login", account);
        waitUntilLogged(nick);
    }

    private void waitUntilLogged(final String nick) {
        // The id is resolved once, before polling; comparing it with the connection's current user
        // id means an earlier login under another nick does not satisfy the wait.
        final String id = server.userId(nick);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return id.equals(BklConnection.get().getUserID());
            }
        });
        // The cascade opens next and waits for its location upload; a test ending before that
        // would leave its task spinning.
        idle();
    }

    private static String drawerName(ActivityMain activity) {
        return ((TextView) activity.findViewById(R.id.username)).getText().toString();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(ActivityMain activity, int id) {
        fragment(activity).getView().findViewById(id).performClick();
    }

    /** Fills the form's text boxes in order, as a user types them. */
    private static void fill(ActivityMain activity, String... values) {
        // Boxes beyond the given values keep their text; more values than boxes throws
        // IndexOutOfBoundsException.
        List<EditText> edits = edits(fragment(activity).getView());
        for (int i = 0; i < values.length; i++)
            edits.get(i).setText(values[i]);
    }

    /**
     * Walks depth-first with each parent before its children, so the list follows layout order,
     * which fill and every index 0 check depend on.
     */
    private static List<EditText> edits(View view) {
        List<EditText> edits = new ArrayList<>();
        if (view instanceof EditText)
            edits.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                edits.addAll(edits(((ViewGroup) view).getChildAt(i)));
        return edits;
    }

    /** Taps the form's field at that position and picks the date in the dialog it opens. */
    private static void pickDate(ActivityMain activity, int field, int year, int month, int day) {
        ((ViewGroup) fragment(activity).getView().findViewById(R.id.form)).getChildAt(field).performClick();
        // The click must have opened a DatePickerDialog, or this cast throws.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so month 4 is passed as 3.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the date reaches the form before the next click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Submits the form with those values: the server's message shows and the button works again. */
    private static void assertRefused(ActivityMain activity, final int button, String message, String... values) {
        // Clears earlier toasts, so the latest toast checked below comes from this submission.
        ShadowToast.reset();
        fill(activity, values);
        final View view = fragment(activity).getView().findViewById(button);
        view.performClick();
        // The button must disable itself as soon as it is clicked and enable again only once the
        // server has answered; the wait polls for that.
        assertFalse(view.isEnabled());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.isEnabled();
            }
        });
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static View row(ActivityMain activity, int position) {
        // Idles first so the list has laid out its rows; getChildAt counts only the rows that are
        // laid out and returns null past them.
        idle();
        return ((ListView) fragment(activity).getView().findViewById(R.id.accounts)).getChildAt(position);
    }

    /** Opens the menu of the account row and picks the entry. */
    private static void menu(ActivityMain activity, int position, int entry) {
        row(activity, position).findViewById(R.id.menu).performClick();
        // clickOnItem picks by index in the dialog's item list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }
}
