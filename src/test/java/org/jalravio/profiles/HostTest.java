package org.jalravio.profiles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jalravio.profiles.objects.BklAccount;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/**
 * The host's part for every test: a fresh process (bus, session, server state), what a phone
 * supplies (Play Services installed, a location fix, the declared service started), and ways to
 * start the app and wait for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    private static ActivityController<? extends ActivityBase> sLast;
    private static ActivityController<ActivityProfile> sProfile;

    protected StubServer server;
    protected App app;

    @Before
    public void setUpHost() throws Exception {
        if (sLast != null) {
            // Stopping cancels the start-up tasks of the last test's activity.
            try { sLast.pause().stop().destroy(); } catch (Exception e) { }
            sLast = null;
        }
        // AsyncTasks run one at a time, as on a phone; each test gets its own queue, so a task
        // still waiting from the last test holds up nothing here.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                return thread;
            }
        }));
        sProfile = null;
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(BklConnection.class, "singleton");
        server = StubServer.get();
        server.reset();
        app = (App) RuntimeEnvironment.getApplication();

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionName = "8.4.0";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1e7b5d4068");

        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ServiceApi.class, service).create();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Launches ActivityMain, with the given data uri or none, and waits until the splash is gone.
     */
    protected ActivityMain start(Uri data) {
        Intent intent = new Intent(app, ActivityMain.class).setData(data);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, intent);
        sLast = controller;
        final ActivityMain activity = controller.setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.splash).getVisibility() == View.GONE;
            }
        });
        idle();
        return activity;
    }

    /**
     * Starts the app and logs the user in through the api_login message that the login form posts.
     */
    protected ActivityMain startLoggedIn(String nick) {
        ActivityMain activity = start(null);
        BklAccount account = new BklAccount();
        account.nick = nick;
        account.password = nick;
        EventBus.getDefault().post(new com.cyrotec.tools.objects.BdbBusMessage("api_login", null, account));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BklConnection.get().isLogged();
            }
        });
        idle();
        return activity;
    }

    /**
     * Runs the main looper, where the http replies and the tasks' results arrive, until the
     * condition holds.
     */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets pending requests finish: runs the main looper for a moment.
     */
    protected static void idle() {
        final long end = System.currentTimeMillis() + 600;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts shown in a view tree, in order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown())
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected static FragmentBase fragment(ActivityBase activity) {
        return (FragmentBase) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * The activity last started leaves the foreground and comes back (a window over it, then gone).
     */
    protected static void pauseAndResume() {
        pauseAndResume(() -> { });
    }

    /** The same, with what happens while it is away. */
    protected static void pauseAndResume(Runnable away) {
        sLast.pause();
        away.run();
        sLast.resume();
    }

    /**
     * Opens another user's profile (profile.php?user_id=…) over the running app, as a cascade cell does.
     */
    protected ActivityProfile openProfile(String userId) {
        // The profile opened before goes to the background, as on a phone, so only the new one
        // answers its fragments.
        if (sProfile != null)
            sProfile.pause().stop();
        Intent intent = new Intent(app, ActivityProfile.class).setData(Uri.parse("profile.php?user_id=" + userId));
        sProfile = Robolectric.buildActivity(ActivityProfile.class, intent);
        ActivityProfile activity = sProfile.setup().get();
        idle();
        return activity;
    }
}
