/*
 * Base for the Robolectric tests. Before each test it clears the static instance field of the
 * app's singletons, selects the app type and points SettingsManager.webService at a newly started
 * WebServiceStub. After each test it waits for queued background work and then stops the server.
 * launch starts BaseActivity the way the launcher does, and the other helpers move the paused main
 * looper's clock, poll for conditions that background threads make true, switch connectivity and
 * read the visible texts of a view tree.
 */
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import background.SettingsManager;
import stub.WebServiceStub;
import tools.Enumerators.AppType;
import ui.Activities.BaseActivity;

/**
 * Runs the stand-in web service for each test and starts the app as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public abstract class AppTestBase {

    protected WebServiceStub server;
    protected BaseActivity activity;

    @Before
    public void startServer() throws Exception {
        // The app's singletons outlive a test's application: start each test with new ones.
        for (String name : new String[] { "tools.Session.SessionManager", "tools.Session.PasswordRecovery",
                "ui.Dialogs.CustomDialog", "ui.Dialogs.CustomProgressDialog", "ui.Popovers.PopoverSort",
                "ui.Popovers.PopoverTextSize", "background.FavouriteManager" }) {
            // Each listed class must declare a static field named instance; a missing class or
            // field makes every test fail here.
            java.lang.reflect.Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            // A null receiver is accepted because the field is static. The getters then build new
            // instances on first use.
            field.set(null, null);
        }
        SettingsManager.appType = AppType.AppTypeGM;
        // The server starts before its url is copied, and both happen before any test calls
        // launch, so the app's first request already reaches it.
        server = WebServiceStub.start();
        SettingsManager.webService = server.url();
    }

    @After
    public void stopServer() {
        // Requests still under way finish here, not in the next test's application.
        drain();
        server.stop();
    }

    /** Waits until the requests under way (they run one after another) are answered; their callbacks wait for the looper. */
    protected void drain() {
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time in order, so this count-down runs only
        // after every task queued before it has ended.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // If 30 seconds pass, await returns false and drain simply returns.
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The requests of that name the service has received, oldest first. */
    protected List<JSONObject> sent(String request) {
        // optString yields an empty string for a record without a request field, so such records
        // never match a non-empty name.
        return server.requests().stream().filter(r -> r.optString("request").equals(request)).collect(Collectors.toList());
    }

    protected BaseActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), BaseActivity.class.getName());
        // setup takes the activity through create, start and resume. The stored activity field is
        // what the other helpers and the subclasses read.
        activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        // The 600 ms let delayed posts queued during start-up run before the test looks at the
        // screen.
        idle(600);
        return activity;
    }

    /** Lets the main looper run for the given time of the app's clock. */
    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (background requests run on real threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // At most 1000 rounds, each 10 ms on the app clock plus 10 ms of real sleep, so roughly
        // ten seconds of each pass before the test fails. The condition is first checked after one
        // round, not before.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline to ConnectivityManager; online means a connected
        // Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The texts of the shown TextViews below the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are collected,
        // and empty texts are skipped. The walk is depth-first, so a parent's text comes before
        // its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}
