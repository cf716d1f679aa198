/*
 * Both tests open a settings screen from a connected main screen and compare its rows with the
 * stub host's phone tables. Each table entry pairs a flag string with a number. The flag is read
 * into the call and text check boxes and written back from them on save.
 */
package com.evlafen.secureas.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The alarm and system phone lists are read into their rows and saved back. */
public class NotificationActivityTest extends AppTest {

    private <T extends Activity> T openFromSettings(int layout, Class<T> screen) {
        ActivityController<MainActivity> main = connectedMain("");
        click(main.get(), R.id.main_setting_layout);
        click(main.get(), layout);
        return next(main, screen).get();
    }

    private static boolean checked(View root, int id) {
        return ((CheckBox) root.findViewById(id)).isChecked();
    }

    @Test
    public void alarmPhonesFillRowsAndSaveCallAndTextChoices() {
        // The third alarm entry is set before the screen opens, so the screen must read it from
        // the host.
        host.alarmPhones[2] = new String[] {"2", "5550333"};
        Activity screen = openFromSettings(R.id.setting_notification_alarm_layout, NotificationAlarmActivity.class);
        View root = screen.getWindow().getDecorView();
        assertEquals("5550101", shown(root, R.id.notification_alarm_phone_edtTxt0));
        assertTrue(checked(root, R.id.notification_alarm_call_checkBox0) && checked(root, R.id.notification_alarm_text_checkBox0));
        assertEquals("5550333", shown(root, R.id.notification_alarm_phone_edtTxt2));
        assertFalse(checked(root, R.id.notification_alarm_call_checkBox2));
        assertTrue(checked(root, R.id.notification_alarm_text_checkBox2));
        // Row 1 has no phone yet, so its call box starts disabled.
        assertFalse(root.findViewById(R.id.notification_alarm_call_checkBox1).isEnabled());

        type(screen, R.id.notification_alarm_phone_edtTxt1, "5550222");
        // Once a number is typed the call box can be clicked, and saving stores flag "2" with that
        // number.
        click(root, R.id.notification_alarm_call_checkBox1);
        click(root, R.id.notification_alarm_done_btn);

        // Rows left alone keep their flags, and an empty row is saved as "0" with an empty number.
        assertArrayEquals(new String[] {"3", "5550101"}, host.alarmPhones[0]);
        assertArrayEquals(new String[] {"2", "5550222"}, host.alarmPhones[1]);
        assertArrayEquals(new String[] {"2", "5550333"}, host.alarmPhones[2]);
        assertArrayEquals(new String[] {"0", ""}, host.alarmPhones[3]);
        assertEquals(text(R.string.operation_success), toast());
        // A successful save shows the success toast and closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void systemPhonesFillRowsAndSaveModeAndUpsChoices() {
        Activity screen = openFromSettings(R.id.setting_notification_system_layout, NotificationSystemActivity.class);
        View root = screen.getWindow().getDecorView();
        assertEquals("5550102", shown(root, R.id.notification_system_phone_edtTxt0));
        assertTrue(checked(root, R.id.notification_system_call_checkBox0));
        assertFalse(checked(root, R.id.notification_system_text_checkBox0));

        type(screen, R.id.notification_system_phone_edtTxt1, "5550222");
        click(root, R.id.notification_system_call_checkBox1);
        click(root, R.id.notification_system_done_btn);

        assertArrayEquals(new String[] {"2", "5550102"}, host.systemPhones[0]);
        assertArrayEquals(new String[] {"1", "5550222"}, host.systemPhones[1]);
        // The system table has at least five entries; the untouched one at index 4 is saved as "0"
        // with an empty number.
        assertArrayEquals(new String[] {"0", ""}, host.systemPhones[4]);
        assertEquals(text(R.string.operation_success), toast());
    }
}
