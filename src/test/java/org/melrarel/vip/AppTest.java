package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.melrarel.vip.storage.StoragePaths;
import org.melrarel.vip.util.Tools;
import org.melrarel.vip.view.activities.LoginActivity;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import portal.PortalStub;

/**
 * A test of the app as a user's device runs it: storage and overlay permission granted, this
 * device's id set, and the portal stand-in with its data as the data file gives it.
 */
@RunWith(PortalTestRunner.class)
public abstract class AppTest {

    protected static final String THIS_DEVICE = "c0ffee00d15ea5e5";

    protected final PortalStub portal = PortalStub.shared();
    protected Application app;

    @Before
    public void startAsUser() {
        portal.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, THIS_DEVICE);
        Tools.userData = null;
        Tools.userLoaded = false;
        Tools.games.clear();
        Tools.installedApps.clear();
        Tools.setScanning(false);
        File storage = new File(StoragePaths.EXTERNAL_STORAGE_PATH); // read once, as on a device
        Tools.deleteRecursively(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowStatFs.registerStats(storage, 1_000_000, 500_000, 500_000);
        pause(); // the device has been up for more than the click guards' second
    }

    /** Stops Glide, which holds this test's application, once this test's answers are in. */
    @After
    public void finish() {
        settle();
        Glide.tearDown();
    }

    /** Runs the main looper until the answers under way have arrived, so that none lands in the next test. */
    protected static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 5_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
    }

    /** Runs the main looper until the supplier gives a value, for at most ten seconds. */
    protected static <T> T await(String what, Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            sleep();
        }
        fail("Timed out waiting for " + what);
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets more than a second pass, as between two taps that the click guards accept. */
    protected static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The next activity the app started, once it has started one. */
    protected Intent nextActivity() {
        return await("an activity to start", () -> shadowOf(app).getNextStartedActivity());
    }

    protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Signs in on the login screen and opens the screen the app opens next. */
    protected MainNavigationActivity signIn(String user, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.edUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edPassword)).setText(password);
        pause();
        login.findViewById(R.id.button_LogIn).performClick();
        Intent next = nextActivity();
        assertEquals(MainNavigationActivity.class.getName(), next.getComponent().getClassName());
        MainNavigationActivity main = launch(MainNavigationActivity.class, next);
        assertNotNull(Tools.getUserData());
        return main;
    }

    /** Opens the menu entry and gives the names of the games it lists, once the list is in. */
    protected List<String> openScreen(MainNavigationActivity main, int screen) {
        shadowOf(main).clickMenuItem(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(screen), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = main.findViewById(R.id.recyclerViewGames);
        await("the list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0
                || main.findViewById(R.id.emptyViewGames).getVisibility() == View.VISIBLE);
        return names(list);
    }

    protected static List<String> names(RecyclerView list) {
        layOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) row.findViewById(R.id.gameNameTextView)).getText().toString());
        }
        return names;
    }

    /** The app's preferences file, the one that holds all its settings. */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
    }

    /** The text the activity's TextView shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays the list out tall enough for every row to be bound. */
    protected static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
    }
}
