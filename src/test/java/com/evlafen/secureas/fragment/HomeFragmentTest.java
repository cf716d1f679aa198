/*
 * Sets each mode and the LED from the home tab and checks the host's state and the buttons' on/off
 * text after each step. It then changes the host's mode behind the app and expects a refresh to
 * show the change.
 */
package com.evlafen.secureas.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.activity.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The home tab shows and sets the host's mode and status LED. */
public class HomeFragmentTest extends AppTest {

    @Test
    public void setsModeAndLedAndRefreshes() {
        // This is set before connecting, so the tab's first read already shows the LED on.
        host.led = true;
        ActivityController<MainActivity> main = connectedMain("");
        View root = main.get().getWindow().getDecorView();
        assertEquals(text(R.string.on), shown(root, R.id.home_status_led_btn));

        click(root, R.id.home_armed_mode_btn);
        assertEquals(2, host.mode);
        assertEquals(text(R.string.on), shown(root, R.id.home_armed_mode_btn));
        assertEquals(text(R.string.off), shown(root, R.id.home_disarmed_mode_btn));
        click(root, R.id.home_at_home_mode_btn);
        assertEquals(1, host.mode);
        assertEquals(text(R.string.on), shown(root, R.id.home_at_home_mode_btn));
        click(root, R.id.home_disarmed_mode_btn);
        assertEquals(0, host.mode);

        click(root, R.id.home_status_led_btn);
        assertEquals(false, host.led);
        assertEquals(text(R.string.off), shown(root, R.id.home_status_led_btn));

        // The mode is changed on the host only, so the armed button turns on only if onRefresh
        // reads it back; idle lets the reply arrive.
        host.mode = 2;
        ((HomeFragment) main.get().getSupportFragmentManager().findFragmentByTag("homeFragment")).onRefresh();
        idle();
        assertEquals(text(R.string.on), shown(root, R.id.home_armed_mode_btn));
    }
}
