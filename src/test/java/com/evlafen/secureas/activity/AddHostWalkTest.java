/*
 * Walks the screens in order through AppTest's controller helpers, with the stub AlarmHost
 * answering over the simulated link. The second test checks the phone screen's empty-input check
 * and the scan timeout.
 */
package com.evlafen.secureas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import android.content.DialogInterface;
import android.widget.ListView;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.db.DBHandler;
import com.evlafen.secureas.model.User;
import com.evlafen.secureas.stubs.AlarmHost;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Add a host (phone, scan, pick, connect), bind it with its PIN, reach its main screen. */
public class AddHostWalkTest extends AppTest {

    @Test
    public void addAndBindHostReachesConnectedMainScreen() {
        ActivityController<AddAlarmHostActivity> hosts = open(AddAlarmHostActivity.class, null);
        click(hosts.get(), R.id.add_alarm_host_btn);
        ActivityController<SettingPhoneActivity> phone = next(hosts, SettingPhoneActivity.class);

        type(phone.get(), R.id.setting_phone_edtTxt, "5550199");
        click(phone.get(), R.id.setting_phone_done_btn);
        // The scan dialog lists the stub host as its only device.
        ListView devices = (ListView) dialog().findViewById(R.id.dialog_device_list_listView);
        assertEquals(1, devices.getAdapter().getCount());
        clickRow(devices, 0);
        // 1500 ms of looper time lets the connection finish before the toast is read.
        pass(1500);
        assertEquals(text(R.string.connect_success), toast());

        ActivityController<ChangePinActivity> pin = next(phone, ChangePinActivity.class);
        type(pin.get(), R.id.change_pin_old_edtTxt, "1234");
        type(pin.get(), R.id.change_pin_new_edtTxt, "5678");
        type(pin.get(), R.id.change_pin_confirm_edtTxt, "5678");
        click(pin.get(), R.id.change_pin_next_btn);
        // Confirming the dialog sends the new PIN. Afterwards the stub holds "5678" and exactly
        // one host row is saved with the typed phone, the stub's address and that PIN.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("5678", host.pin);
        List<User> users = DBHandler.getInstance(app).getUsers();
        assertEquals(1, users.size());
        assertEquals("5550199", users.get(0).getPhone());
        assertEquals(AlarmHost.ADDRESS, users.get(0).getMac());
        assertEquals("5678", users.get(0).getPin());

        // Closing the PIN screen and then the phone screen hands each result back in turn, leaving
        // the host list in front to open the main screen.
        back(pin, phone);
        back(phone, hosts);
        ActivityController<MainActivity> main = next(hosts, MainActivity.class);
        // The connection made while adding the host carries over to the main screen.
        assertTrue(app.isConnect());
        assertEquals(text(R.string.on), shown(main.get().getWindow().getDecorView(), R.id.home_disarmed_mode_btn));
        assertEquals(text(R.string.off), shown(main.get().getWindow().getDecorView(), R.id.home_status_led_btn));

        // Goes through the settings tab and security settings to the phone editor; the new number
        // replaces the phone in the only saved row.
        click(main.get(), R.id.main_setting_layout);
        click(main.get(), R.id.setting_security_settings_layout);
        ActivityController<SecuritySettingActivity> security = next(main, SecuritySettingActivity.class);
        click(security.get(), R.id.security_setting_phone_layout);
        EditPhoneActivity edit = next(security, EditPhoneActivity.class).get();
        type(edit, R.id.edit_phone_edtTxt, "5550888");
        click(edit, R.id.edit_phone_done_btn);
        assertEquals("5550888", DBHandler.getInstance(app).getUsers().get(0).getPhone());
    }

    @Test
    public void emptyPhoneIsRefusedAndSkipScansForFiveSeconds() {
        SettingPhoneActivity phone = open(SettingPhoneActivity.class, null).get();
        click(phone, R.id.setting_phone_done_btn);
        assertEquals(text(R.string.phone_empty), toast());
        // The empty phone stops the flow before any scan dialog appears.
        assertNull(dialog());

        click(phone, R.id.setting_phone_skip_btn);
        assertTrue(dialog().isShowing());
        // One LE scan callback is registered while the dialog shows. After 5000 ms it is gone, so
        // the scan stops by itself.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        pass(5000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
