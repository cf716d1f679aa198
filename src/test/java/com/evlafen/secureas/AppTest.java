package com.evlafen.secureas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlafen.secureas.activity.AddAlarmHostActivity;
import com.evlafen.secureas.activity.MainActivity;

import com.evlafen.secureas.db.DBHandler;
import com.evlafen.secureas.db.DBHelper;
import com.evlafen.secureas.model.User;
import com.evlafen.secureas.stubs.AlarmHost;
import com.evlafen.secureas.tool.BleHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Robolectric set-up shared by the tests: a fresh database and alarm host each test, the
 * permissions the intro asks for allowed, and the moves a user makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ASApplication app;
    protected AlarmHost host;

    @Before
    public void setUpApp() throws Exception {
        // The app's singletons outlive Robolectric's application; each test starts without them.
        for (Class<?> c : new Class<?>[] {DBHandler.class, DBHelper.class, BleHandler.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = (ASApplication) RuntimeEnvironment.getApplication();
        host = AlarmHost.get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, running what falls due. */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Opens the screen that the given one started, which goes behind it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> expected) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        from.pause();
        return open(expected, intent);
    }

    /** The finished screen's result goes back to the one behind it, which comes to the front. */
    protected static void back(ActivityController<?> closed, ActivityController<?> behind) {
        Activity activity = closed.get();
        assertTrue(activity.isFinishing());
        closed.pause();
        shadowOf(behind.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        behind.resume();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the newest v7 AlertDialog. */
    protected static void clickDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    protected static void clickDialogItem(int position) {
        clickRow(((AlertDialog) dialog()).getListView(), position);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int resId) {
        return app.getString(resId);
    }

    protected static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A host bound earlier: saved in SQLite, tapped in the host list, its main screen connected. */
    protected ActivityController<MainActivity> connectedMain(String phone) {
        DBHandler.getInstance(app).addUser(new User(phone, AlarmHost.ADDRESS, host.pin));
        ActivityController<AddAlarmHostActivity> hosts = open(AddAlarmHostActivity.class, null);
        clickRow((ListView) hosts.get().findViewById(R.id.add_alarm_host_listView), 0);
        ActivityController<MainActivity> main = next(hosts, MainActivity.class);
        pass(1500);
        return main;
    }
}
