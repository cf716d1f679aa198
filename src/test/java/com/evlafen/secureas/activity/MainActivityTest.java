/*
 * Each test reaches a connected main screen through connectedMain(). The phone given there decides
 * whether the BT/SMS bar is shown. In SMS mode a command leaves as an ACTION_SENDTO intent instead
 * of over Bluetooth, so the stub host's mode stays unchanged.
 */
package com.evlafen.secureas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.User;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The main screen's connection, tabs and BT/SMS toggle, and SMS mode. */
public class MainActivityTest extends AppTest {

    @Test
    public void connectsAndSwitchesTabs() {
        ActivityController<MainActivity> main = connectedMain("");
        View root = main.get().getWindow().getDecorView();
        assertEquals(text(R.string.connect_success), toast());
        assertFalse(dialog().isShowing());
        // With an empty phone the BT/SMS bar is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.main_api_layout).getVisibility());
        assertEquals(text(R.string.main_home), shown(root, R.id.main_title_txt));

        click(root, R.id.main_device_layout);
        assertEquals(text(R.string.main_devices), shown(root, R.id.main_title_txt));
        assertTrue(root.findViewById(R.id.device_listView).isShown());
        assertFalse(root.findViewById(R.id.home_armed_mode_btn).isShown());
        click(root, R.id.main_setting_layout);
        assertEquals(text(R.string.main_settings), shown(root, R.id.main_title_txt));
        assertTrue(root.findViewById(R.id.setting_volume_switch).isShown());
    }

    @Test
    public void smsModeSendsCommandAsTextMessage() {
        ActivityController<MainActivity> main = connectedMain("5550199");
        View root = main.get().getWindow().getDecorView();
        // A saved phone makes the bar visible.
        assertEquals(View.VISIBLE, root.findViewById(R.id.main_api_layout).getVisibility());
        click(root, R.id.main_sms_txt);
        click(root, R.id.home_armed_mode_btn);

        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550199", sms.getDataString());
        // The body is the PIN, the command code and its value, then a newline: "1234" + "+A" +
        // "2". The stub's mode stays 0 because nothing went over Bluetooth.
        assertEquals("1234+A2\n", sms.getStringExtra("sms_body"));
        assertEquals(0, host.mode);

        click(root, R.id.main_bt_txt);
        click(root, R.id.home_armed_mode_btn);
        // Back in Bluetooth mode the same button reaches the stub, whose mode becomes 2.
        assertEquals(2, host.mode);
    }

    @Test
    public void smsModeWithoutPhoneSendsNothing() {
        // Calls the application directly with a user whose phone is null; no SMS intent is
        // started.
        app.setCurrentUser(new User(null, "00:11:22:33:44:55", "1234"));
        app.requestAPI(new API("+A", "2"), APIMode.SMS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
