/*
 * Works on the host list, whose rows come from hosts added through DBHandler. A long press opens a
 * menu whose first item renames a host and whose second deletes it. The add button starts the
 * phone screen. With Bluetooth off, tapping a row shows a dialog, which closes once a state-change
 * broadcast reports Bluetooth on.
 */
package com.evlafen.secureas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.R;
import com.evlafen.secureas.db.DBHandler;
import com.evlafen.secureas.model.User;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The host list shows the saved hosts, renames and deletes them, and asks for Bluetooth. */
public class AddAlarmHostActivityTest extends AppTest {

    private ListView list(ActivityController<AddAlarmHostActivity> hosts) {
        return (ListView) hosts.get().findViewById(R.id.add_alarm_host_listView);
    }

    private void longPress(ListView list, int position) {
        // Calls the listener directly with the row's view, using the position as the id, as the
        // ListView would on a long press.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void listsRenamesAndDeletesHosts() {
        DBHandler.getInstance(app).addUser(new User("5550101", "00:11:22:33:44:01", "1234"));
        DBHandler.getInstance(app).addUser(new User("", "00:11:22:33:44:02", "1234"));
        ActivityController<AddAlarmHostActivity> hosts = open(AddAlarmHostActivity.class, null);
        assertEquals(text(R.string.no_sim_card), shown(list(hosts).getChildAt(0), R.id.user_item_txt));

        longPress(list(hosts), 1);
        // The first menu item opens the rename dialog with its name field.
        clickDialogItem(0);
        ((EditText) dialog().findViewById(R.id.dialog_edit_name_edtTxt)).setText("Garage");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle();
        // The new name lands both in the database row at index 1 and in the list row at position
        // 1.
        assertEquals("Garage", DBHandler.getInstance(app).getUsers().get(1).getName());
        assertEquals("Garage", shown(list(hosts).getChildAt(1), R.id.user_item_txt));

        longPress(list(hosts), 0);
        // The second menu item deletes the host with no further prompt, so the table and the
        // adapter both drop to one entry.
        clickDialogItem(1);
        assertEquals(1, DBHandler.getInstance(app).getUsers().size());
        assertEquals(1, list(hosts).getAdapter().getCount());

        click(hosts.get(), R.id.add_alarm_host_btn);
        assertEquals(SettingPhoneActivity.class.getName(),
                shadowOf(hosts.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffShowsDialogInsteadOfOpeningHost() {
        DBHandler.getInstance(app).addUser(new User("", "00:11:22:33:44:01", "1234"));
        // The shadow adapter now reports Bluetooth off, so tapping a row shows a dialog instead of
        // starting a screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        ActivityController<AddAlarmHostActivity> hosts = open(AddAlarmHostActivity.class, null);
        clickRow(list(hosts), 0);
        assertTrue(dialog().isShowing());
        assertEquals(null, shadowOf(hosts.get()).getNextStartedActivity());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Changing the shadow state sends no broadcast, so the test sends ACTION_STATE_CHANGED
        // itself with STATE_ON as the extra.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(!dialog().isShowing());
        assertEquals(text(R.string.ble_on), toast());
    }
}
