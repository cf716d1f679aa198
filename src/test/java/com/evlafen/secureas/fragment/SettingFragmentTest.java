/*
 * Opens the settings tab on a connected app and checks the switches and times read from the host's
 * starting values. It then writes the siren switch and both times through the wheel dialog. The
 * wheel is moved by touch events, so the test takes whatever value the drag lands on and checks
 * that the host and the label agree with it.
 */
package com.evlafen.secureas.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.activity.MainActivity;
import com.evlafen.secureas.widget.wheelview.WheelView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The settings tab reads the host's alarm settings as a chain and writes them back. */
public class SettingFragmentTest extends AppTest {

    private View openSettings() {
        ActivityController<MainActivity> main = connectedMain("");
        click(main.get(), R.id.main_setting_layout);
        return main.get().getWindow().getDecorView();
    }

    /** Drags the wheel up by about the given number of rows, as a finger does; gives the row picked. */
    private static int scrollWheel(View root, int rows) {
        WheelView wheel = root.findViewById(R.id.dialog_time_wheelView);
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        // One row is taken as a third of the wheel's height, and the drag moves a quarter row per
        // event. For example, 3 rows gives 12 moves totalling three rows.
        float step = wheel.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= rows * 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * step / 4, 0));
        }
        // The up event comes two seconds after the down, long after the last move, so the gesture
        // ends slowly rather than as a quick flick.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - rows * step, 0));
        idle();
        // A value of 0 would mean the drag never moved the wheel.
        assertTrue(wheel.getValue() > 0);
        return wheel.getValue();
    }

    @Test
    public void readsSettingsAndWritesSwitchesAndTimes() {
        View root = openSettings();
        assertTrue(((CompoundButton) root.findViewById(R.id.setting_volume_switch)).isChecked());
        // These values match the host's starting volume 1, delay 15, internal alarm 1, siren 0 and
        // duration 60.
        assertEquals("15s", shown(root, R.id.setting_alarm_delay_txt));
        assertTrue(((CompoundButton) root.findViewById(R.id.setting_internal_alarm_switch)).isChecked());
        assertFalse(((CompoundButton) root.findViewById(R.id.setting_external_siren_switch)).isChecked());
        assertEquals("60s", shown(root, R.id.setting_alarm_duration_txt));

        click(root, R.id.setting_external_siren_switch);
        assertEquals("1", host.siren);

        click(root, R.id.setting_alarm_delay_layout);
        View sheet = dialog().getWindow().getDecorView();
        assertEquals(text(R.string.alarm_delay), shown(sheet, R.id.dialog_time_title_txt));
        int seconds = scrollWheel(sheet, 3);
        click(sheet, R.id.dialog_time_done_txt);
        assertEquals(String.valueOf(seconds), host.delay);
        assertEquals(seconds + "s", shown(root, R.id.setting_alarm_delay_txt));

        click(root, R.id.setting_alarm_duration_layout);
        sheet = dialog().getWindow().getDecorView();
        int steps = scrollWheel(sheet, 2);
        click(sheet, R.id.dialog_time_done_txt);
        // The duration wheel counts steps of 30 seconds, so a pick of 2 is stored and shown as 60.
        assertEquals(String.valueOf(steps * 30), host.duration);
        assertEquals(steps * 30 + "s", shown(root, R.id.setting_alarm_duration_txt));
    }
}
